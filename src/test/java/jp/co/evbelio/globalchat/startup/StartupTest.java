/*
 * Robolectric tests drive the app's start-up sync of master data, the intro tutorial and profile
 * registration against a stub HTTP server, then check the masterdata Realm, shared preferences,
 * fragments and dialogs. Tests move forward in two ways: play runs the main looper until a
 * condition holds, and waitFor and await poll until background work finishes. restart clears
 * singletons and reruns Application.onCreate, which acts like a new process start. Registration
 * tests set TutorialV2Manager to REGISTRATION before building SplashActivity, then choose the
 * photo, sex and country through the same views a user touches.
 */
package jp.co.evbelio.globalchat.startup;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import io.realm.Realm;
import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.SplashActivity;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.TutorialV2Manager.State;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.MasterDataApiClient;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.WordTranslationModel;
import jp.co.evbelio.globalchat.topics.Category;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.tutorial.RegisterFragment;
import jp.co.evbelio.globalchat.tutorial.TutorialFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

/** Start-up sync, the intro tutorial, registering a profile, and the rules they rest on. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartupTest extends AppTestBase {

    // ---- start-up sync

    @Test
    public void startUpSeedsMasterDataThenSyncsItAndCancelsOldSubscriptions() throws Exception {
        // The application context is shared by the chat client, the API client and the preferences
        // read below.
        Context c = RuntimeEnvironment.getApplication();
        // A fresh install: the bundled master data, nothing from the server yet, the tutorial first.
        assertNotNull(Application.tracker);
        assertEquals(State.TUTORIAL, TutorialV2Manager.sharedInstance().currentState());
        // Category 5 and word 9001 only appear after a sync (see the waits below), so their
        // absence here shows that nothing has been fetched yet.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 17L), categoryIds(false));
        assertNull(word(9001));

        // The user registers, logs in to the chat server and joins the chat room of a topic they
        // post (a Kii push subscription, kept in preferences).
        signUp("Hana", "JP", 2);
        // await blocks until the observable completes, so login is done before the topic is posted
        // and its room subscribed.
        await(ChatClient.getInstance(c).login());
        HashMap<String, Object> post = new HashMap<>();
        post.put("title", "Hello");
        post.put("body", "First topic");
        post.put("category_id", 1);
        post.put("language", "en");
        // getResult unwraps the server's answer into the created Topic, whose chat room name
        // builds the preference key below.
        Topic topic = await(ApiClient.getInstance(c).post("topics", post, TypeToken.get(Topic.class))).getResult();
        await(ChatClient.getInstance(c).subscribeChatRoom(topic));
        SharedPreferences chat = c.getSharedPreferences("globalchat.private.chat", Context.MODE_PRIVATE);
        // The same key is polled after the restart, so the key must be built exactly as the chat
        // client stores it.
        String key = "globalchat.subscribed_chat_room." + topic.getChatRoomName();
        assertTrue(chat.contains(key));

        // The next start pulls the server's categories and words and cancels the subscription.
        restart();
        // Categories and words are fetched side by side.
        waitFor("master data sync", () -> word(9001) != null && categoryIds(false).contains(5L));
        // The comparison is on the whole list, so both the order fetchAll returns and the newly
        // synced category 5 count.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 17L), categoryIds(false));
        assertEquals("sushi/寿司", word(9001));
        assertNull("disabled words are not fetched", word(9005));
        // Cancellation happens in the background after the restart, so it is polled rather than
        // asserted at once.
        waitFor("subscription cancelled", () -> !chat.contains(key));
        // Registering before the restart leaves the tutorial finished, so the new start lands in
        // DEFAULT.
        assertEquals(State.DEFAULT, TutorialV2Manager.sharedInstance().currentState());
    }

    /**
     * The seed is changed and the stub server reset to it before the app makes any request, so the
     * first sync already sees the extra rows.
     */
    @Test
    public void masterDataSyncFollowsEveryPageAndAsksOnlyForRowsNewerThanTheBundle() throws Exception {
        // 25 more words (a second page), one word older than the bundle, and category 2 deleted.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), UTF_8));
        // The path is relative to the working directory the tests run from.
        JSONArray words = seed.getJSONArray("word_translations");
        // Ids 9101 to 9125 add 25 rows dated after the bundle; together with the seed's words they
        // fill more than one page.
        for (int id = 9101; id <= 9125; id++) {
            words.put(wordRow(id, "w" + id, "2016-04-01 00:00:00"));
        }
        // Word 9200 is dated before the bundle, so a sync that only asks for newer rows never
        // receives it.
        words.put(wordRow(9200, "old", "2015-01-01 00:00:00"));
        // Index 1 is the second category row; the assertions below expect it to be category 2.
        seed.getJSONArray("categories").getJSONObject(1).put("deleted_at", "2016-05-01T00:00:00.000Z");
        resetServerTo(seed);

        signUp("Hana", "JP", 2);
        restart();
        // Both the last added word and the deleted category must arrive before the assertions,
        // since pages and categories are fetched separately.
        waitFor("second page of words", () -> word(9125) != null && categoryIds(true).contains(2L));
        // wordRow writes the same text for every language, so English and Japanese are both w9101.
        assertEquals("w9101/w9101", word(9101));
        assertNull("rows older than the bundle are not asked for", word(9200));
        // The deleted category disappears from fetchAll and is listed only by fetchDeleted.
        assertEquals(Arrays.asList(1L, 3L, 4L, 5L, 17L), categoryIds(false));
        assertEquals(Arrays.asList(2L), categoryIds(true));

        // A later sync asks from the saved fetch time, which the server must accept.
        await(MasterDataApiClient.getInstance(RuntimeEnvironment.getApplication()).syncToServer());
        assertEquals("w9125/w9125", word(9125));
    }

    @Test
    public void failedStartUpSyncIsAskedAgainOnTheNextStart() throws Exception {
        signUp("Hana", "JP", 2);
        // The stub server is told to answer 503, which makes the start-up sync fail.
        admin("status", "{\"status\":503}");
        restart();
        // The failing sync gets time to finish, and word 9001 must still be missing afterwards.
        settle(1500);
        assertNull(word(9001));
        admin("status", "{\"status\":200}");
        // Once the server answers 200 again, the next start must fetch again, so the failed
        // attempt was not recorded as done.
        restart();
        waitFor("master data sync", () -> word(9001) != null && categoryIds(false).contains(5L));
    }

    // ---- the intro tutorial

    @Test
    public void tutorialRunsThroughItsPhasesToRegistration() {
        // setup() runs create, start and resume, so the splash's own timing begins at once.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // play advances the looper clock until the tutorial fragment is attached under its class
        // name.
        play("tutorial", () -> fragment(splash, TutorialFragment.class) != null);
        TextView next = splash.findViewById(R.id.start_button);
        assertEquals("Welcome to Global Chat", text(splash, R.id.title));
        assertEquals("Next", next.getText().toString());

        // The click starts the slide away from the welcome page, and the swipe arrives while that
        // slide is running.
        next.performClick();
        // A fling while the welcome page slides away does not skip a page.
        swipeLeft(splash.findViewById(R.id.window));
        // The first page comes to rest once its user image has faded in.
        play("first page", () -> splash.findViewById(R.id.user_image_view) != null
                && splash.findViewById(R.id.user_image_view).getAlpha() == 1f);
        // Three more seconds let any movement left from the fling finish, so the title read next
        // is the page at rest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("Talk in any language", text(splash, R.id.title));
        assertEquals("Next", next.getText().toString());
        swipeLeft(splash.findViewById(R.id.window));
        // The button text changing to Start marks the last page.
        play("second page", () -> "Start".contentEquals(next.getText()));
        assertEquals("Chat with the world", text(splash, R.id.title));
        assertTrue(texts(splash.findViewById(R.id.window)).contains("How are you?\n元気ですか？"));

        // On the last page the same button moves on to registration.
        next.performClick();
        play("registration", () -> fragment(splash, RegisterFragment.class) != null);
        assertEquals(State.REGISTRATION, TutorialV2Manager.sharedInstance().currentState());
        assertTrue(texts(splash.getWindow().getDecorView()).contains("Upload a photo"));
    }

    /** Leaving the splash before it switches, then coming back; leaving the tutorial midway. */
    @Test
    public void leavingTheSplashOrTheTutorialMidway() {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        // Pause, save state and stop behave like leaving the app while the splash is still waiting
        // to switch.
        c.pause().saveInstanceState(new Bundle()).stop();
        // The clock runs on while the activity is stopped, so any delayed switch comes due in the
        // background.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After coming back, the tutorial must still appear.
        c.restart().resume();
        play("tutorial", () -> fragment(c.get(), TutorialFragment.class) != null);

        c.get().findViewById(R.id.start_button).performClick();
        play("first page's text", () -> "Talk in any language".equals(text(c.get(), R.id.title)));
        // Destroying the activity mid-tutorial and then running five seconds of pending callbacks
        // must not throw.
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    // ---- registering a profile

    @Test
    public void registeringAProfileUploadsThePhotoAndOpensPeople() throws Exception {
        // The previous default locale is kept so the finally block can restore it for later tests.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("en")); // a device locale without a country
        try {
            SplashActivity splash = openRegistration();
            RegisterFragment register = fragment(splash, RegisterFragment.class);
            View start = splash.findViewById(R.id.start_button);
            // Start does nothing until a photo, a sex and a country are chosen.
            start.performClick();
            pickPhoto(splash);
            start.performClick();
            splash.findViewById(R.id.female_button).performClick();
            start.performClick();
            // Time is allowed for a dialog to open, yet without a country no CONFIRM dialog may
            // appear.
            settle(300);
            assertNull(dialog(register, "CONFIRM"));
            pickCountry(splash, "JP");
            start.performClick();
            play("confirm", () -> dialog(register, "CONFIRM") != null);
            assertTrue(texts(dialog(register, "CONFIRM").getWindow().getDecorView())
                    .contains("Your country and sex cannot be changed later."));
            // The positive button accepts the warning and sends the registration.
            dialog(register, "CONFIRM").getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            // The splash finishing shows that it handed over to the main screen.
            play("main screen", splash::isFinishing);
            assertEquals(State.DEFAULT, TutorialV2Manager.sharedInstance().currentState());
            MainActivity main = startNext(MainActivity.class);
            settle(1000);
            assertTrue(texts(main.findViewById(R.id.toolbar)).contains("People"));

            // The profile the server stored is fetched with the new user's access token.
            JSONObject me = new JSONObject(get("api/me", User.currentUser(main).getAccessToken()));
            assertEquals("JP", me.getString("country_code"));
            assertEquals(2, me.getInt("sex"));
            String image = me.getString("image_url");
            assertTrue(image, image.startsWith("http://localhost:18080/images/user_profile/"));
            // The host prefix is cut off to get a path for get, which reads bytes as ISO-8859-1 so
            // that each byte becomes one char and the first two can be compared as a string.
            assertTrue("a JPEG", get(image.substring("http://localhost:18080/".length()), null).startsWith("\u00ff\u00d8"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void failedRegistrationOffersARetry() throws Exception {
        SplashActivity splash = openRegistration();
        RegisterFragment register = fragment(splash, RegisterFragment.class);
        pickPhoto(splash);
        splash.findViewById(R.id.male_button).performClick();
        // The request sent after confirming is refused, which should bring up the retry dialog.
        User.currentUser(splash).setAccessToken("revoked"); // a token the server no longer accepts
        splash.findViewById(R.id.start_button).performClick();
        play("confirm", () -> dialog(register, "CONFIRM") != null);
        dialog(register, "CONFIRM").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play("retry", () -> dialog(register, "RETRY_UPDATE") != null);
        assertTrue(texts(dialog(register, "RETRY_UPDATE").getWindow().getDecorView())
                .contains("A network error occurred."));
        // A failed registration leaves the splash open and the state unchanged.
        assertFalse(splash.isFinishing());
        assertEquals(State.REGISTRATION, TutorialV2Manager.sharedInstance().currentState());

        // Pressing the retry dialog's positive button must carry registration through to the main
        // screen.
        dialog(register, "RETRY_UPDATE").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        play("main screen", splash::isFinishing);
        assertEquals(State.DEFAULT, TutorialV2Manager.sharedInstance().currentState());
    }

    /** Under a Turkish device locale, "IN" lowercases to a dotless i unless the locale is fixed. */
    @Test
    public void aPickedCountryShowsItsFlagUnderATurkishDeviceLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            SplashActivity splash = openRegistration();
            pickCountry(splash, "IN");
            // getCreatedFromResId reports which drawable resource the country button shows; it
            // must be the flag for the picked code.
            assertEquals(R.drawable.flag_in_128,
                    shadowOf(((ImageView) splash.findViewById(R.id.country_button)).getDrawable()).getCreatedFromResId());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** The user leaves once Start is confirmed, before the photo upload answers. */
    @Test
    public void leavingRegistrationWhileItsPhotoUploads() throws Exception {
        // The controller is built without setup because confirmRegistrationThen sets the state
        // first and then calls setup.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class);
        confirmRegistrationThen(c, () -> c.pause().stop().destroy());
        // After the activity is gone, any late answers must not move the state past REGISTRATION.
        settle(1500);
        assertEquals(State.REGISTRATION, TutorialV2Manager.sharedInstance().currentState());
    }

    /** Home is pressed once Start is confirmed: the answers come after the state was saved. */
    @Test
    public void registrationAnsweredAfterHomeStillOpensPeople() throws Exception {
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class);
        // Saving state before stopping behaves like Home, so the answers arrive after
        // onSaveInstanceState.
        confirmRegistrationThen(c, () -> c.pause().saveInstanceState(new Bundle()).stop());
        // A method reference is taken on the same activity, so the finish that follows the answers
        // is what ends the wait.
        play("main screen", c.get()::isFinishing);
        assertEquals(State.DEFAULT, TutorialV2Manager.sharedInstance().currentState());
    }

    // ---- helpers

    /** Fills in registration, confirms Start and takes the step before any answer comes. */
    private static void confirmRegistrationThen(ActivityController<SplashActivity> c, java.util.function.Supplier<?> step) throws Exception {
        // Setting the state before setup makes the splash open registration directly instead of
        // the tutorial.
        TutorialV2Manager.sharedInstance().setState(State.REGISTRATION);
        SplashActivity splash = c.setup().get();
        play("registration", () -> fragment(splash, RegisterFragment.class) != null);
        RegisterFragment register = fragment(splash, RegisterFragment.class);
        pickPhoto(splash);
        splash.findViewById(R.id.male_button).performClick();
        pickCountry(splash, "JP");
        splash.findViewById(R.id.start_button).performClick();
        play("confirm", () -> dialog(register, "CONFIRM") != null);
        // The confirm click and the caller's step both run inside beforeAnswers, so the step
        // happens before any server answer is handled.
        beforeAnswers(() -> {
            dialog(register, "CONFIRM").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // A short settle lets the click's work start before the step pauses or destroys the
            // activity.
            settle(300);
            return step.get();
        });
    }

    /** Another start of the app's process: new singletons, then Application.onCreate. */
    private void restart() throws Exception {
        // Singletons are cleared first so that onCreate builds new ones instead of reusing those
        // from the previous start.
        clearSingletons();
        RuntimeEnvironment.getApplication().onCreate();
    }

    private static SplashActivity openRegistration() {
        // Jumping straight to REGISTRATION skips the tutorial pages.
        TutorialV2Manager.sharedInstance().setState(State.REGISTRATION);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        play("registration", () -> fragment(splash, RegisterFragment.class) != null);
        return splash;
    }

    /** A photo from the library: the chooser, then the picker's result, a JPEG in the cache dir. */
    private static void pickPhoto(SplashActivity splash) throws Exception {
        splash.findViewById(R.id.profile_image_button).performClick();
        // The chooser is a framework AlertDialog, not the support one that the dialog helper
        // returns.
        android.app.AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("Take a photo", "Choose from library"), Arrays.asList(shadowOf(chooser).getItems()));
        // Item 1 is "Choose from library", as the assertion above confirms.
        shadowOf(chooser).clickOnItem(1);
        answerPicker(splash);
        // The label turning to Change shows that the picked photo has been accepted.
        play("photo", () -> "Change".equals(text(splash, R.id.profile_image_text)));
    }

    private static void pickCountry(SplashActivity splash, String code) {
        RegisterFragment register = fragment(splash, RegisterFragment.class);
        splash.findViewById(R.id.country_button).performClick();
        // The same check is reused further down to wait for the picker to close.
        BooleanSupplier open = () -> register.getChildFragmentManager().findFragmentByTag("SELECT_COUNTRY") != null;
        play("country picker", open);
        View picker = ((DialogFragment) register.getChildFragmentManager().findFragmentByTag("SELECT_COUNTRY")).getView();
        ((NumberPicker) picker.findViewById(R.id.picker_left))
                .setValue(LanguageManager.sharedManager().getCountryCodes().indexOf(code));
        picker.findViewById(R.id.button_done).performClick();
        play("picker closed", () -> !open.getAsBoolean());
    }

    /** The showing alert that RegisterFragment opened under the tag, or null. */
    private static AlertDialog dialog(RegisterFragment register, String tag) {
        DialogFragment f = (DialogFragment) register.getChildFragmentManager().findFragmentByTag(tag);
        // Null unless the fragment exists, has a dialog and the dialog is showing, so callers can
        // poll it with play.
        return f == null || f.getDialog() == null || !f.getDialog().isShowing() ? null : (AlertDialog) f.getDialog();
    }

    @SuppressWarnings("unchecked")
    private static <T> T fragment(SplashActivity splash, Class<T> type) {
        // Activity fragments are looked up by their class name as the tag; the cast is unchecked,
        // so a wrong type fails at the caller.
        return (T) splash.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void swipeLeft(View view) {
        // For a 1000 px wide view: down at x=800, five moves 10 ms apart to 700, 600, 500, 400 and
        // 300, then up at 200 after 60 ms.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() * 0.8f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * x / 8, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x / 4, y, 0));
    }

    /** Runs the main looper, moving its clock on (delays, animations), until the condition holds. */
    private static void play(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so a condition that never holds fails after about 15
        // seconds instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Each round moves the main looper's clock on by 50 ms and then calls settle(10), so
            // delayed posts, animations and background answers can all progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle(10);
        }
    }

    /** Subscribes and waits for completion; returns the last value. */
    @SuppressWarnings("unchecked")
    private static <T> T await(rx.Observable<T> observable) {
        // One-element arrays let the lambdas write results that the method then reads.
        Object[] last = new Object[1];
        boolean[] done = new boolean[1];
        // Errors become an AssertionError inside onError; completion sets the flag that waitFor
        // polls.
        observable.subscribe(v -> last[0] = v, e -> { throw new AssertionError(e); }, () -> done[0] = true);
        waitFor("call", () -> done[0]);
        // If the observable completes without emitting, this returns null.
        return (T) last[0];
    }

    private static List<Long> categoryIds(boolean deleted) {
        // Each call opens the masterdata Realm and closes it in finally, so polling from the test
        // thread holds no instance open.
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "masterdata");
        try {
            List<Long> ids = new ArrayList<>();
            // The flag chooses between deleted categories and live ones.
            for (Category category : deleted ? Category.fetchDeleted(realm) : Category.fetchAll(realm)) {
                ids.add(category.getId());
            }
            return ids;
        } finally {
            realm.close();
        }
    }

    /** "english/japanese" of the word with that id in the masterdata Realm, or null. */
    private static String word(int id) {
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "masterdata");
        try {
            // fetchByIds takes a JSONArray of ids, here holding just one.
            List<WordTranslationModel> words = WordTranslationModel.fetchByIds(new JSONArray().put(id), realm);
            return words.isEmpty() ? null : words.get(0).getWord_en() + "/" + words.get(0).getWord_ja();
        } finally {
            realm.close();
        }
    }

    private static JSONObject wordRow(int id, String word, String updatedAt) throws Exception {
        // The en, ja and ko columns all get the same word and kana with sort value 10.
        JSONObject row = new JSONObject().put("id", id).put("updated_at", updatedAt);
        for (String lang : new String[] {"en", "ja", "ko"}) {
            row.put("word_" + lang, word).put("kana_" + lang, word).put("sort_" + lang, 10);
        }
        return row;
    }

    /** Resets the stub server to the given seed (the next test's reset takes the usual one again). */
    private static void resetServerTo(JSONObject seed) throws Exception {
        // The seed is written to a temp file that is removed when the JVM exits.
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(UTF_8));
        // The property points the reset at this file only during the call; it is cleared
        // afterwards, so later resets use the usual seed.
        System.setProperty("stubserver.seed", file.getPath());
        try {
            admin("reset", "{}");
        } finally {
            System.clearProperty("stubserver.seed");
        }
    }

    /** GET of a path on the stub server (with a bearer token when given); the body as ISO-8859-1 text. */
    private static String get(String path, String token) throws Exception {
        // The connection goes to the same stub server the app talks to.
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:18080/" + path).openConnection();
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Any status other than 200 fails the test before the body is read.
        assertEquals(200, c.getResponseCode());
        // ISO-8859-1 turns every byte into exactly one char, so binary bodies such as images
        // survive as strings.
        return new String(c.getInputStream().readAllBytes(), ISO_8859_1);
    }
}
