package jp.co.evbelio.globalchat.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.stream.Stream;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.utils.LanguageManager;

/**
 * Another user's profile dialog, my profile (header, topic grids, block list) and editing my
 * profile, each from the drawer's Profile item.
 */
public class ProfileTest extends AppTestBase {

    /**
     * My profile after a restart, when the app knows the user only by stored name and token: the header
     * and the tabs wait for getMe, then the joined and posted grids come from its _links paths, with
     * the remaining-time ticker and the create-topic cell.
     */
    @Test
    public void myProfileShowsHeaderAndTopicGrids() throws Exception {
        JsonObject lenaTopic = partnerTopic();
        User me = signUp("Kenta", "JP", 1);
        api("PUT", "topics/" + lenaTopic.get("id").getAsLong(), me.getAccessToken(), "{\"comment_num\":1}");
        api("POST", "topics", me.getAccessToken(),
                "{\"title\":\"Ramen night\",\"body\":\"Who likes ramen?\",\"category_id\":3,\"language\":\"en\"}");
        // As after a restart: the user is rebuilt from the stored name and token, without an id.
        forgetLoadedUser();

        MyProfileActivity a = openProfile();
        View header = a.findViewById(R.id.profile_header);
        waitFor("the header", () -> "Kenta".equals(text(header, R.id.profile_name)));
        assertEquals("Japan", text(header, R.id.profile_country_text));
        waitFor("joined topics", () -> texts(a.findViewById(R.id.container)).contains("BIKE TOURS IN BERLIN"));

        // The remaining time is rewritten every second.
        TextView time = (TextView) a.findViewById(R.id.grid_left_time);
        assertEquals(a.getString(R.string.topic_active), time.getText().toString());
        time.setText("");
        waitFor("the deadline ticker", () -> time.getText().length() > 0);
        assertEquals(a.getString(R.string.topic_active), time.getText().toString());

        a.findViewById(R.id.profile_topics_posted).performClick();
        waitFor("posted topics", () -> texts(a.findViewById(R.id.container)).contains("RAMEN NIGHT"));
        assertFalse(texts(a.findViewById(R.id.container)).contains("BIKE TOURS IN BERLIN"));

        // The cell after the last topic creates a topic.
        assertEquals(View.VISIBLE, a.findViewById(R.id.grid_right_create_text).getVisibility());
        a.findViewById(R.id.grid_right_click_area).performClick();
        settle(300);
        Fragment post = a.getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
        assertTrue(post instanceof PostTopicFragment);
    }

    /**
     * My profile while the server fails: Posted tapped after the first list failed still lists the
     * posted topics once the server is back; after a restart, with getMe failing, the header and the
     * tabs show what is stored. And a profile screen saved before getMe answered comes back with
     * the fetched user and the edit button.
     */
    @Test
    public void myProfileWhileTheServerFailsOrAnswersLate() throws Exception {
        User me = signUp("Kenta", "JP", 1);
        api("POST", "topics", me.getAccessToken(),
                "{\"title\":\"Ramen night\",\"body\":\"Who likes ramen?\",\"category_id\":3,\"language\":\"en\"}");
        admin("status", "{\"status\":503}");
        MyProfileActivity a = openProfile();
        admin("status", "{\"status\":200}");
        a.findViewById(R.id.profile_topics_posted).performClick();
        waitFor("posted topics", () -> texts(a.findViewById(R.id.container)).contains("RAMEN NIGHT"));

        forgetLoadedUser();
        admin("status", "{\"status\":503}");
        MyProfileActivity b = openProfile();
        settle(500);
        assertEquals(b.getString(R.string.common_unknown), text(b.findViewById(R.id.profile_header), R.id.profile_name));
        admin("status", "{\"status\":200}");

        // The screen is saved before getMe answers, and comes back in a new process.
        Intent intent = new Intent(a, MyProfileActivity.class).putExtra("extra_menu_key", 1);
        Parcel parcel = Parcel.obtain();
        beforeAnswers(() -> {
            ActivityController<MyProfileActivity> old = Robolectric.buildActivity(MyProfileActivity.class, intent).setup();
            Bundle saved = new Bundle();
            old.pause().saveInstanceState(saved).stop().get().finish();
            saved.writeToParcel(parcel, 0);
            return old.destroy();
        });
        settle(500);
        forgetLoadedUser();
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(User.class.getClassLoader());
        View header = Robolectric.buildActivity(MyProfileActivity.class, intent).setup(restored).get().findViewById(R.id.profile_header);
        waitFor("the fetched user", () -> "Kenta".equals(text(header, R.id.profile_name)));
        assertEquals(View.VISIBLE, header.findViewById(R.id.profile_edit).getVisibility());
    }

    /** My profile saved before its first layout, when the tabs' page and its topics switch are not built yet. */
    @Test
    public void myProfileSavedBeforeItsFirstLayout() {
        signUp("Kenta", "JP", 1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class).putExtra("extra_menu_key", 1);
        Robolectric.buildActivity(MyProfileActivity.class, intent).create().start().resume().pause()
                .saveInstanceState(new Bundle());
    }

    @Test
    public void myFlagShowsUnderATurkishDeviceLocale() {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            signUp("Kenta", "IN", 1);
            MyProfileActivity a = openProfile();
            assertEquals(R.drawable.flag_in, shadowOf(((android.widget.ImageView) a.findViewById(R.id.profile_flag))
                    .getDrawable()).getCreatedFromResId());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** Header settings → block list shows the users the current user muted. */
    @Test
    public void settingsOpenTheBlockList() throws Exception {
        JsonObject lena = partnerTopic().getAsJsonObject("user");
        signUp("Kenta", "JP", 1);
        await(ApiClient.getInstance(RuntimeEnvironment.getApplication()).mute(lena.get("id").getAsLong()));

        MyProfileActivity a = openProfile();
        a.findViewById(R.id.profile_settings).performClick();
        android.support.v7.app.AlertDialog menu = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, 0, 0);
        BlockListActivity list = startNext(BlockListActivity.class);
        waitFor("the blocked user", () -> texts(list.findViewById(R.id.container)).contains("Lena"));
        assertFalse(texts(list.findViewById(R.id.container)).contains("Kenta"));

        list.findViewById(R.id.user_click_area).performClick();
        UserProfileActivity profile = startNext(UserProfileActivity.class);
        waitFor("her profile", () -> texts(profile.getWindow().getDecorView()).contains("Berlin, bikes and bread"));
        assertTrue(texts(profile.getWindow().getDecorView()).contains("Lena"));
    }

    /** A muted poster's topic opens their profile; Report sends a report, Message opens the private chat. */
    @Test
    public void profileDialogShowsTheUserAndOffersReportAndMessage() throws Exception {
        JsonObject lenaTopic = partnerTopic();
        long lenaId = lenaTopic.getAsJsonObject("user").get("id").getAsLong();
        User me = signUp("Kenta", "JP", 1);
        api("PUT", "topics/" + lenaTopic.get("id").getAsLong(), me.getAccessToken(), "{\"comment_num\":1}");
        await(ApiClient.getInstance(RuntimeEnvironment.getApplication()).mute(lenaId));

        MyProfileActivity a = openProfile();
        String blocked = a.getString(R.string.topic_list_blocking).toUpperCase();
        waitFor("the muted topic", () -> texts(a.findViewById(R.id.container)).contains(blocked));
        a.findViewById(R.id.grid_left_click_area).performClick();
        settle(300);
        Dialog profile = ShadowDialog.getLatestDialog();
        View pv = profile.getWindow().getDecorView();
        assertEquals("Lena", text(pv, R.id.profile_name));
        assertEquals("Germany", text(pv, R.id.profile_country_text));
        assertTrue(texts(pv).contains("Berlin, bikes and bread"));
        assertEquals(R.drawable.flag_de, shadowOf(((android.widget.ImageView) pv.findViewById(R.id.profile_flag))
                .getDrawable()).getCreatedFromResId());
        assertEquals("1\nTopics\n", texts(pv.findViewById(R.id.profile_strip)));
        assertEquals(View.GONE, pv.findViewById(R.id.profile_edit).getVisibility());

        pv.findViewById(R.id.profile_report).performClick();
        settle(300);
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        report.findViewById(R.id.report_spam).performClick();
        waitFor("the report", () -> a.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));

        pv.findViewById(R.id.profile_message).performClick();
        waitFor("the private chat", () -> !profile.isShowing());
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(lenaId, ((User) chat.getParcelableExtra("extra_messageable")).getId());
    }

    /** Closed before its private chat room is made, the profile popup opens no chat and shows no error. */
    @Test
    public void profileDialogClosedBeforeItsChatRoomIsMadeOpensNoChat() throws Exception {
        MyProfileActivity a = tapMutedTopic();
        View pv = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        pv.findViewById(R.id.profile_message).performClick();
        pv.findViewById(R.id.background).performClick();
        executePending(a.getSupportFragmentManager());
        settle(500);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** A report answered after the screen turned (its dialog rebuilt) still says it was sent. */
    @Test
    public void reportAnsweredAfterTheScreenTurnedSaysSent() throws Exception {
        MyProfileActivity a = tapMutedTopic();
        ShadowDialog.getLatestDialog().findViewById(R.id.profile_report).performClick();
        settle(300);
        View report = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        beforeAnswers(() -> {
            report.findViewById(R.id.report_spam).performClick();
            a.recreate();
            return null;
        });
        waitFor("the report", () -> a.getString(R.string.report_sent).equals(ShadowToast.getTextOfLatestToast()));
        settle(300);
    }

    /** A new photo is uploaded, updateMe saves the form and the profile header shows the result. */
    @Test
    public void editProfileUploadsPhotoAndRefreshesHeader() throws Exception {
        User me = signUp("Kenta", "JP", 1);
        MyProfileActivity a = openProfile();
        EditProfileFragment edit = openEdit(a);
        pickPhoto(a, edit);
        ((EditText) a.findViewById(R.id.edit_profile_nickname)).setText("Kenji");
        ((EditText) a.findViewById(R.id.edit_profile_comment)).setText("Ramen and rivers");
        a.findViewById(R.id.edit_profile_save).performClick();

        waitFor("the refreshed header", () -> "Kenji".equals(text(a.findViewById(R.id.profile_header), R.id.profile_name)));
        assertTrue(texts(a.findViewById(R.id.profile_header)).contains("Ramen and rivers"));
        JsonObject saved = api("GET", "me", me.getAccessToken(), null);
        assertEquals("Kenji", saved.get("nickname").getAsString());
        String imageUrl = saved.get("image_url").getAsString();
        assertTrue(imageUrl, imageUrl.startsWith("http://localhost:18080/images/user_profile/"));
        HttpURLConnection image = (HttpURLConnection) new URL(imageUrl).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
    }

    /** Profile edit rules: the length limits cut and tell; no photo, then a bad nickname, stop the save with a message. */
    @Test
    public void editProfileLimitsAndChecks() throws Exception {
        User me = signUp("Kenta", "JP", 1);
        MyProfileActivity a = openProfile();
        EditProfileFragment edit = openEdit(a);
        EditText nickname = (EditText) a.findViewById(R.id.edit_profile_nickname);
        EditText comment = (EditText) a.findViewById(R.id.edit_profile_comment);
        String overLimit = a.getString(R.string.common_error_input_over);

        nickname.setText("abcdefghijklmnopqrstuvwxyz");
        assertEquals("abcdefghijklmnopqrstuvwx", nickname.getText().toString());
        assertEquals(overLimit, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        comment.setText(new String(new char[300]).replace('\0', 'c'));
        assertEquals(255, comment.getText().length());
        assertEquals(overLimit, ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.edit_profile_save).performClick();
        assertEquals(a.getString(R.string.edit_profile_error_image), ShadowToast.getTextOfLatestToast());

        pickPhoto(a, edit);
        assertEquals("the picked photo's streams are closed", 0, openFiles("photo.jpg"));
        nickname.setText("Ken-ji");
        a.findViewById(R.id.edit_profile_save).performClick();
        assertEquals(a.getString(R.string.edit_profile_error_nickname), ShadowToast.getTextOfLatestToast());
        settle(500);
        assertEquals("Kenta", api("GET", "me", me.getAccessToken(), null).get("nickname").getAsString());

        // Once the photo is up, a form closed before its save answers still saves.
        nickname.setText("Kenji");
        a.findViewById(R.id.edit_profile_save).performClick();
        waitFor("the save", () -> "Kenji".equals(User.currentUser(a).getNickname()));
        comment.setText("Ramen");
        beforeAnswers(() -> {
            a.findViewById(R.id.edit_profile_save).performClick();
            return a.getSupportFragmentManager().popBackStackImmediate();
        });
        waitFor("the second save", () -> "Ramen".equals(User.currentUser(a).getComment()));
        settle(300);

        // A save answered after Home was pressed (the state saved) lands too.
        openEdit(a);
        ((EditText) a.findViewById(R.id.edit_profile_comment)).setText("Udon");
        beforeAnswers(() -> {
            a.findViewById(R.id.edit_profile_save).performClick();
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(a, new Bundle());
            return null;
        });
        waitFor("the save after Home", () -> "Udon".equals(User.currentUser(a).getComment()));
        settle(300);
    }

    /** Profile edit rules: sex can be picked only while unknown, and a changed country is saved only once confirmed. */
    @Test
    public void editProfileSexWhileUnknownAndCountryConfirm() throws Exception {
        User me = signUp("Kenta", "JP", 0);
        MyProfileActivity a = openProfile();
        EditProfileFragment edit = openEdit(a);
        pickPhoto(a, edit);
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_profile_sex).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.edit_profile_sex_text).getVisibility());

        pick(edit, a.findViewById(R.id.edit_profile_sex), "SELECT_SEX", 1);
        assertEquals(a.getString(R.string.common_sex_male), text(a.getWindow().getDecorView(), R.id.edit_profile_sex));
        pick(edit, a.findViewById(R.id.edit_profile_country), "SELECT_LANGUAGE",
                LanguageManager.sharedManager().getCountryCodes().indexOf("DE"));
        assertEquals("Germany", text(a.getWindow().getDecorView(), R.id.edit_profile_country));

        // Both changed: only the country is asked about. No keeps everything as it was.
        a.findViewById(R.id.edit_profile_save).performClick();
        settle(200);
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains(a.getString(R.string.edit_profile_alert_country)));
        confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        settle(500);
        assertEquals("JP", api("GET", "me", me.getAccessToken(), null).get("country_code").getAsString());

        a.findViewById(R.id.edit_profile_save).performClick();
        settle(200);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor("the saved profile", () -> "Germany".equals(text(a.findViewById(R.id.profile_header), R.id.profile_country_text)));
        JsonObject saved = api("GET", "me", me.getAccessToken(), null);
        assertEquals("DE", saved.get("country_code").getAsString());
        assertEquals(1, saved.get("sex").getAsInt());
        // Once known, sex is shown as text and can no longer be picked.
        assertEquals(View.GONE, a.findViewById(R.id.edit_profile_sex).getVisibility());
        assertEquals(a.getString(R.string.common_sex_male), text(a.getWindow().getDecorView(), R.id.edit_profile_sex_text));
        // The country can be changed only once: it is now shown as text, without the picker.
        assertEquals(View.GONE, a.findViewById(R.id.edit_profile_country).getVisibility());
        assertEquals("Germany", text(a.getWindow().getDecorView(), R.id.edit_profile_country_text));
    }

    /** Opens the main screen, then the drawer's Profile item. */
    private static MyProfileActivity openProfile() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menu_profile, 0);
        MyProfileActivity a = startNext(MyProfileActivity.class);
        settle(300);
        return a;
    }

    /** My profile, where Lena's topic is muted and so opens her profile popup, tapped. */
    private static MyProfileActivity tapMutedTopic() throws Exception {
        JsonObject lenaTopic = partnerTopic();
        User me = signUp("Kenta", "JP", 1);
        api("PUT", "topics/" + lenaTopic.get("id").getAsLong(), me.getAccessToken(), "{\"comment_num\":1}");
        await(ApiClient.getInstance(RuntimeEnvironment.getApplication()).mute(lenaTopic.getAsJsonObject("user").get("id").getAsLong()));
        MyProfileActivity a = openProfile();
        String blocked = a.getString(R.string.topic_list_blocking).toUpperCase();
        waitFor("the muted topic", () -> texts(a.findViewById(R.id.container)).contains(blocked));
        a.findViewById(R.id.grid_left_click_area).performClick();
        settle(300);
        return a;
    }

    /** Runs the pending fragment transactions at once, as a later frame would, in every manager. */
    private static void executePending(android.support.v4.app.FragmentManager fm) {
        fm.executePendingTransactions();
        for (Fragment f : fm.getFragments()) {
            if (f != null && f.isAdded()) executePending(f.getChildFragmentManager());
        }
    }

    private static EditProfileFragment openEdit(MyProfileActivity a) {
        a.findViewById(R.id.profile_edit).performClick();
        settle(300);
        return (EditProfileFragment) a.getSupportFragmentManager().findFragmentById(R.id.fullscreen_container);
    }

    /** Taps the photo, chooses the library and returns a JPEG written to the cache dir. */
    private static void pickPhoto(Activity a, EditProfileFragment edit) throws Exception {
        a.findViewById(R.id.edit_profile_image).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Object before = ((android.widget.ImageView) a.findViewById(R.id.edit_profile_image)).getDrawable();
        answerPicker(a);
        waitFor("the picked photo", () -> ((android.widget.ImageView) a.findViewById(R.id.edit_profile_image)).getDrawable() != before);
    }

    /** Focuses a picker field and chooses the entry at index. */
    private static void pick(EditProfileFragment edit, View field, String tag, int index) {
        field.requestFocus();
        settle(300);
        Fragment picker = edit.getChildFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, picker);
        ((NumberPicker) picker.getView().findViewById(R.id.picker_left)).setValue(index);
        picker.getView().findViewById(R.id.button_done).performClick();
        settle(800);
    }

    /**
     * Another user, "Lena" from Germany, with a Kii account, who posted one topic; answers the topic
     * with its poster and, under "token", Lena's access token. Also used by SettingsTest.
     */
    static JsonObject partnerTopic() {
        String token = new OtherUser("Lena", "DE", ",\"sex\":2,\"comment\":\"Berlin, bikes and bread\"").withKii().token;
        JsonObject topic = api("POST", "topics", token, "{\"title\":\"Bike tours in Berlin\",\"body\":\"Join a ride\","
                + "\"category_id\":2,\"language\":\"en\",\"resource_url\":\"http://localhost:18080/images/topics/kyoto.jpg\"}");
        topic.addProperty("token", token);
        return topic;
    }

    /** One call to the stub API as the token's user; fails the test on an error status. */
    static JsonObject api(String method, String path, String token, String json) {
        return json(method, "api/" + path, token, json).getAsJsonObject();
    }

    /** Subscribes to an ApiClient call and waits for its answer. */
    static void await(rx.Observable<?> call) {
        final boolean[] done = new boolean[1];
        call.subscribe(r -> done[0] = true, e -> {
            throw new AssertionError(e);
        });
        waitFor("the API call", () -> done[0]);
    }

    /** How many of this process's open files are the named file. */
    private static long openFiles(String name) throws IOException {
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).toString().endsWith(name);
                } catch (IOException e) {
                    return false;
                }
            }).count();
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
