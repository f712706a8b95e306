package jp.co.evbelio.globalchat.topics;

import static jp.co.evbelio.globalchat.topics.TopicsTest.api;
import static jp.co.evbelio.globalchat.topics.TopicsTest.list;
import static jp.co.evbelio.globalchat.topics.TopicsTest.shown;
import static jp.co.evbelio.globalchat.topics.TopicsTest.tapTopic;
import static jp.co.evbelio.globalchat.topics.TopicsTest.topScreen;
import static jp.co.evbelio.globalchat.topics.TopicsTest.waitShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.kii.cloud.storage.KiiTopic;
import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.callback.KiiTopicCallBack;
import com.kii.cloud.storage.callback.KiiUserCallBack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.dialog.alert.AlertDialogFragment;
import jp.co.evbelio.globalchat.dialog.picker.PickerDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.TopicExpiredDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.TopicRemainDialogFragment;
import jp.co.evbelio.globalchat.search.ResourceSearchFragment;
import jp.co.evbelio.globalchat.search.movie.SearchMovieConfirmFragment;
import jp.co.evbelio.globalchat.search.movie.SearchMovieFragment;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

/** Posting a topic, ending a topic early and deleting an expired one. */
public class PostTopicTest extends AppTestBase {

    @Test
    public void postTopicWithLibraryPictureOpensItsChat() throws Exception {
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        View form = openForm(top);
        pickPicture(top, form);
        type(form, "Street food in Taipei", "Where do I start?");
        form.findViewById(R.id.radio_button_single_language).performClick();
        form.findViewById(R.id.edit_text_language).requestFocus();
        View picker = waitShown(top, PickerDialogFragment.class).getView();
        ((NumberPicker) picker.findViewById(R.id.picker_left)).setValue(LanguageManager.sharedManager().getLanguageNames().indexOf("日本語"));
        picker.findViewById(R.id.button_done).performClick();
        assertEquals("日本語", ((EditText) form.findViewById(R.id.edit_text_language)).getText().toString());
        // the picker covers the form until its closing animation ends
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("the picker to close", () -> shown(top, PickerDialogFragment.class) == null);
        form.findViewById(R.id.button_post).performClick();

        // chatOpened only peeks at the started intent and leaves it queued, so the posted Topic is
        // read from its "extra_messageable" parcelable before the room is started.
        Topic posted = chatOpened().getParcelableExtra("extra_messageable");
        assertEquals("ja", posted.getLanguage());
        assertTrue(posted.getResource_url(), posted.getResource_url().startsWith("http://localhost:18080/images/topic/"));
        // Fetching the picture URL without a token and getting 200 shows that the upload really
        // reached the server, not only that a URL was formed.
        assertTrue(api("GET", posted.getResource_url(), null, null).startsWith("200 "));
        ChatActivity room = startNext(ChatActivity.class);
        // the room's first messages: the picture, then the body; its owner is offered the early end
        waitFor("first messages", () -> texts(room.findViewById(R.id.messages_container)).contains("Where do I start?"));
        assertTrue(texts(room.findViewById(R.id.messages_container)).contains("#2 "));
        waitShown(room, TopicRemainDialogFragment.class);

        // now a joined topic: listed in the grid, and a tap goes straight to its chat
        MainActivity again = topScreen();
        View joined = list(again, "Joined", 1);
        // Each grid cell reads as title, a count and a status, so a new topic shows a 0 count and
        // "Active".
        assertTrue(texts(joined), texts(joined).startsWith("STREET FOOD IN TAIPEI\n0\nActive\n"));
        tapTopic(joined, "STREET FOOD IN TAIPEI");
        assertNull(shown(again, PopupTopicDialogFragment.class));
        startNext(ChatActivity.class);
    }

    @Test
    public void formOpensOnADeviceLanguageNotListed() {
        // The device locale is global to the JVM, so it is saved here and put back in finally;
        // otherwise later tests would run under sw_KE.
        Locale device = Locale.getDefault();
        Locale.setDefault(new Locale("sw", "KE"));
        try {
            signUp("Taro", "JP", 1);
            View form = openForm(topScreen());
            // Swahili is not among the app's languages, so the form falls back to the first name
            // in LanguageManager's list.
            assertEquals(LanguageManager.sharedManager().getLanguageNames().get(0),
                    ((EditText) form.findViewById(R.id.edit_text_language)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void postTopicWithYouTubeMovieFromSearch() {
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        GridView grid = searchGuitarMovies(top);
        tapMovie(grid, "Acoustic guitar basics");
        View confirm = waitShown(top, SearchMovieConfirmFragment.class).getView();
        // A non-empty duration shows the video details have arrived, so the decide button acts on
        // a filled-in confirm screen.
        waitFor("video info", () -> ((TextView) confirm.findViewById(R.id.text_view_duration)).length() > 0);
        confirm.findViewById(R.id.button_decide).performClick();
        // Lets the confirm and search fragments close before the form is looked up.
        settle(300);

        View form = waitShown(top, PostTopicFragment.class).getView();
        type(form, "Guitar lesson", "Which chord first?");
        form.findViewById(R.id.button_post).performClick();
        Topic posted = chatOpened().getParcelableExtra("extra_messageable");
        assertEquals("gT4rRq8pLk0", posted.getYoutube_id());
        assertNull("multi-language by default", posted.getLanguage());
        ChatActivity room = startNext(ChatActivity.class);
        waitFor("first messages", () -> texts(room.findViewById(R.id.messages_container)).contains("Which chord first?"));
        // A movie topic's first message shows a visible play icon in the room.
        assertEquals(View.VISIBLE, room.findViewById(R.id.messages_container).findViewById(R.id.message_play_icon).getVisibility());
    }

    @Test
    public void movieConfirmClosedBeforeItsDetailsArrive() {
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        GridView grid = searchGuitarMovies(top);
        // The tap and the cancel run inside beforeAnswers, so the confirm screen is closed before
        // its detail request is answered.
        beforeAnswers(() -> {
            tapMovie(grid, "Acoustic guitar basics");
            waitShown(top, SearchMovieConfirmFragment.class).getView().findViewById(R.id.button_cancel).performClick();
            settle(100);
            return null;
        });
        // The later settle lets that late answer arrive; the confirm must stay closed and the
        // search results must stay listed.
        settle(500);
        assertNull(shown(top, SearchMovieConfirmFragment.class));
        assertTrue(texts(shown(top, SearchMovieFragment.class).getView()).contains("Acoustic guitar basics"));
    }

    @Test
    public void formChecksShowTheirMessages() {
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        View form = openForm(top);
        // With everything empty, only the first check fails, so the toast asks for the title.
        form.findViewById(R.id.button_post).performClick();
        assertEquals("Please enter a title.", ShadowToast.getTextOfLatestToast());
        // A title with an empty body moves the failure to the description check.
        type(form, "Hello", "");
        form.findViewById(R.id.button_post).performClick();
        assertEquals("Please enter a description.", ShadowToast.getTextOfLatestToast());
        // Title and body filled but no picture or movie, so the last check fails.
        type(form, "Hello", "Anyone?");
        form.findViewById(R.id.button_post).performClick();
        assertEquals("Please add an image or a video.", ShadowToast.getTextOfLatestToast());
        settle(500);
        // After three rejected posts, no activity has been started, so no chat was opened.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void failedChatRoomSetupDeletesThePostedTopic() throws Exception {
        User me = signUp("Taro", "JP", 1);
        // Pre-creates the user's Kii chat topic so that the app's own chat room setup fails after
        // the topic has been posted.
        setupStoppedHalfWay(me);
        MainActivity top = topScreen();
        View form = openForm(top);
        pickPicture(top, form);
        type(form, "Lost topic", "It should go away.");
        form.findViewById(R.id.button_post).performClick();

        AlertDialogFragment retry = waitShown(top, AlertDialogFragment.class);
        assertEquals("RETRY_POST", retry.getTag());
        String token = me.getAccessToken();
        // The search for "Lost" returns an empty JSON array only once the app has deleted the
        // topic it posted.
        waitFor("topic deleted", () -> api("GET", "topics/search?keyword=Lost", token, null).equals("200 []"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }

    @Test
    public void failedChatRoomSetupWhoseDeleteFailsStillOffersRetry() throws Exception {
        User me = signUp("Taro", "JP", 1);
        setupStoppedHalfWay(me);
        MainActivity top = topScreen();
        View form = openForm(top);
        pickPicture(top, form);
        type(form, "Lost topic", "It should go away.");
        form.findViewById(R.id.button_post).performClick();
        // the network goes down once the topic is posted, before its delete
        String token = me.getAccessToken();
        // Polls for up to 15 seconds, running one main-looper task at a time, until the search
        // finds the posted topic; this way the server can be stopped after the post but before the
        // delete.
        long deadline = System.currentTimeMillis() + 15000;
        while (api("GET", "topics/search?keyword=Lost", token, null).equals("200 []")) {
            assertTrue("topic posted", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(10);
        }
        // Sets the server's status to 503, so the delete that follows fails, yet the retry dialog
        // must still show.
        admin("status", "{\"status\":503}");
        assertEquals("RETRY_POST", waitShown(top, AlertDialogFragment.class).getTag());
        settle(300);
        // After the failed setup and delete, the post button is enabled again so the user can
        // retry.
        assertTrue(form.findViewById(R.id.button_post).isEnabled());
    }

    @Test
    public void ownerEndsTopicEarlyThenDeletesItOnceExpired() {
        signUp("Taro", "JP", 1);
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Short one");
        params.put("body", "Closing soon.");
        params.put("category_id", 1);
        params.put("resource_url", "http://localhost:18080/images/topics/osaka.jpg");
        // The topic is created through ApiClient rather than the form, so the test starts directly
        // in its chat room.
        Topic topic = call("POST", "topics", params);

        ChatActivity room = open(topic);
        View remain = waitShown(room, TopicRemainDialogFragment.class).getView();
        remain.findViewById(R.id.close_now_button).performClick();
        AlertDialogFragment confirm = waitShown(room, AlertDialogFragment.class);
        assertTrue(texts(confirm.getDialog().getWindow().getDecorView()).startsWith("Close this topic now?\n"));
        ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the early end finishes the chat activity, and the server then reports a
        // remaining time of 0.
        waitFor("chat closed", room::isFinishing);
        Topic ended = call("GET", "topics/" + topic.getId(), null);
        assertEquals(0, ended.getRemainingTime());

        ChatActivity again = open(ended);
        // An ended topic opens with the expired popup instead of the remain popup.
        assertNull(shown(again, TopicRemainDialogFragment.class));
        View expired = waitShown(again, TopicExpiredDialogFragment.class).getView();
        // Only the fixed text and the first digits of the year are checked, so the date shown does
        // not matter.
        assertTrue(texts(expired), texts(expired).startsWith("This topic ended on 20"));
        expired.findViewById(R.id.delete_button).performClick();
        waitFor("chat closed", again::isFinishing);
        // Deleting the topic through the expired popup makes the server answer 404 for it, even
        // with the owner's token.
        assertTrue(api("GET", "topics/" + topic.getId(), User.currentUser(again).getAccessToken(), null).startsWith("404 "));
    }

    /** The owner closes each popup before its request is answered: the topic still ends, then is deleted, and the chat stays open. */
    @Test
    public void ownerClosesTheTopicPopupsBeforeTheirAnswers() {
        String token = signUp("Taro", "JP", 1).getAccessToken();
        Map<String, Object> params = new HashMap<>();
        params.put("title", "Short one");
        params.put("body", "Closing soon.");
        params.put("category_id", 1);
        Topic topic = call("POST", "topics", params);

        ChatActivity room = open(topic);
        TopicRemainDialogFragment remain = waitShown(room, TopicRemainDialogFragment.class);
        remain.getView().findViewById(R.id.close_now_button).performClick();
        AlertDialogFragment confirm = waitShown(room, AlertDialogFragment.class);
        // The confirm click and the closing of the remain popup both run inside beforeAnswers, so
        // the popup is gone before the end request is answered.
        beforeAnswers(() -> {
            ((AlertDialog) confirm.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(200);
            return closeBackdrop(room, remain);
        });
        settle(1000);
        Topic ended = call("GET", "topics/" + topic.getId(), null);
        assertEquals(0, ended.getRemainingTime());
        // The end still reaches the server, but because its popup had already closed, the room is
        // not finished.
        assertFalse(room.isFinishing());

        ChatActivity again = open(ended);
        TopicExpiredDialogFragment expired = waitShown(again, TopicExpiredDialogFragment.class);
        // The delete is tapped and its popup closed the same way, before the answer arrives.
        beforeAnswers(() -> {
            expired.getView().findViewById(R.id.delete_button).performClick();
            return closeBackdrop(again, expired);
        });
        waitFor("topic deleted", () -> api("GET", "topics/" + topic.getId(), token, null).startsWith("404 "));
        settle(1000);
        // The topic is gone on the server, yet the room stays open because its popup had already
        // closed.
        assertFalse(again.isFinishing());
    }

    // ---- helpers

    private static View openForm(MainActivity top) {
        top.findViewById(R.id.create_button).performClick();
        return waitShown(top, PostTopicFragment.class).getView();
    }

    /** The form's search, the query "guitar" on the movie tab, until its results show: their grid. */
    private static GridView searchGuitarMovies(MainActivity top) {
        openForm(top).findViewById(R.id.button_search).performClick();
        View search = waitShown(top, ResourceSearchFragment.class).getView();
        ((EditText) search.findViewById(R.id.edit_text_query)).setText("guitar");
        ((TabHost) search.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        GridView grid = waitShown(top, SearchMovieFragment.class).getView().findViewById(R.id.grid_view);
        waitFor("movies", () -> texts(grid).contains("Acoustic guitar basics"));
        return grid;
    }

    private static void tapMovie(GridView grid, String title) {
        // The grid's children are only the visible cells, so the adapter position is turned into a
        // child index by subtracting the first visible position; for example, position 5 with
        // first visible 3 is child 2.
        View cell = TopicsTest.find(grid, v -> v instanceof TextView && title.contentEquals(((TextView) v).getText()));
        int position = grid.getPositionForView(cell);
        grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
    }

    private static void type(View form, String title, String body) {
        ((EditText) form.findViewById(R.id.edit_text_title)).setText(title);
        ((EditText) form.findViewById(R.id.edit_text_desc)).setText(body);
    }

    /** Taps the popup's backdrop and lets the activity take the popup away at once. */
    private static Void closeBackdrop(ChatActivity room, android.support.v4.app.DialogFragment popup) {
        popup.getView().findViewById(R.id.background).performClick();
        // Without executePendingTransactions, removing the popup would wait in the fragment
        // manager's queue, so it could still be showing when the answer arrives.
        room.getSupportFragmentManager().executePendingTransactions();
        // Returns Void so the helper can be the result of a beforeAnswers lambda.
        return null;
    }

    /** The library button, then the picker's answer: a JPEG in the cache dir. */
    private static void pickPicture(Activity activity, View form) throws IOException {
        form.findViewById(R.id.button_gallery).performClick();
        // Takes the gallery intent off the started-activity queue, so chatOpened's later peek sees
        // the chat intent and not this one.
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        answerPicker(activity);
        // The preview holds a BitmapDrawable only once the picked JPEG has been loaded.
        waitFor("preview", () -> ((ImageView) form.findViewById(R.id.image_preview)).getDrawable() instanceof BitmapDrawable);
    }

    private static Intent chatOpened() {
        waitFor("chat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Fails if the next activity started is anything other than ChatActivity.
        assertEquals(ChatActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    private static ChatActivity open(Topic topic) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("extra_messageable", topic);
        // setup() takes the activity through create, start and resume, so its topic popups can be
        // waited for straight away.
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** A topic call through the app's own ApiClient, as the current user. */
    private static Topic call(String method, String path, Map<String, Object> params) {
        Context c = RuntimeEnvironment.getApplication();
        // A one-element array holds the answer because the lambda cannot assign a local variable;
        // waitFor then waits until it is set.
        Topic[] result = new Topic[1];
        ApiClient api = ApiClient.getInstance(c);
        (method.equals("POST") ? api.post(path, params, TypeToken.get(Topic.class)) : api.get(path, params, TypeToken.get(Topic.class)))
                .subscribe(r -> result[0] = r.getResult(), e -> { throw new AssertionError(e); });
        waitFor(method + " " + path, () -> result[0] != null);
        return result[0];
    }

    /** An earlier Kii setup of this user stopped after creating its private chat topic, so the
     * next setup fails on that topic. */
    private static void setupStoppedHalfWay(User me) {
        // One flag per Kii step; each is set only on success, so a failed step never passes its
        // waitFor.
        boolean[] done = new boolean[2];
        // The Kii user gets the same username and password as the app user, so the app's later
        // setup targets this same user.
        KiiUser kiiUser = KiiUser.createWithUsername(me.getUsername());
        kiiUser.register(new KiiUserCallBack() {
            @Override
            public void onRegisterCompleted(int token, KiiUser user, Exception e) {
                done[0] = e == null;
            }
        }, me.getPassword());
        waitFor("kii register", () -> done[0]);
        kiiUser.topicOfThisUser("private_chat_topic").save(new KiiTopicCallBack() {
            @Override
            public void onSaveCompleted(int token, KiiTopic topic, Exception e) {
                done[1] = e == null;
            }
        });
        waitFor("kii topic", () -> done[1]);
    }
}
