/*
 * Robolectric tests that drive the app's screens against a test API, reached through ProfileTest's
 * api helper, and check the views, started intents, analytics hits and server state that result.
 * Each test signs up a fresh user, seeds server data such as settings, topics, notifications or a
 * forced status code with api or admin calls, and then opens a screen, mostly through drawer.
 * Drawer builds a main screen, fires a drawer menu item and builds the activity that item started.
 * Results that arrive asynchronously are awaited with waitFor or settle before asserting. The
 * helpers at the end read state back: switches from the list, the server and the stored user, read
 * marks as R/U strings, and coach mark texts in order.
 */
package jp.co.evbelio.globalchat.users;

import static jp.co.evbelio.globalchat.users.ProfileTest.api;
import static jp.co.evbelio.globalchat.users.ProfileTest.await;
import static jp.co.evbelio.globalchat.users.ProfileTest.partnerTopic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialV2Manager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.settings.NotificationSetting;
import jp.co.evbelio.globalchat.settings.SettingsWebviewFragment;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.word_request.WordRequestActivity;

import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView;

/**
 * Settings, FAQ and EULA pages, notifications, word request, the server's status answers and
 * coach marks, each from the drawer or the screen where the user meets it.
 */
public class SettingsTest extends AppTestBase {

    /** The language is chosen from a list; each notification switch is saved for its type. */
    @Test
    public void settingsChangeLanguageAndNotificationSwitches() throws Exception {
        User me = signUp("Kenta", "JP", 1);
        // Turns the third notification type off on the server before the app loads the user, so
        // the third switch starts unchecked.
        api("PUT", "notification_settings", me.getAccessToken(), "{\"notify_type\":3,\"enabled\":false}");
        // Waits for the app to fetch the user, so the settings screen is built from the changed
        // settings.
        await(ApiClient.getInstance(RuntimeEnvironment.getApplication()).getMe());
        MainActivity a = drawer(R.id.menu_setting, MainActivity.class);
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // The switches start from the user's settings.
        assertEquals(Arrays.asList(true, true, false), checks(list));

        // Position 0 is the language row, and tapping it opens a dialog of languages.
        list.performItemClick(null, 0, 0);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the second language, which the assertion below expects to show as Japanese.
        languages.getListView().performItemClick(null, 1, 1);
        // The tap posts the dismissal to the dialog's window, which Robolectric does not attach.
        languages.dismiss();
        // Gives the list time to redraw the language row before its text is read.
        settle(200);
        assertTrue(texts(list).contains("Language\n日本語\n"));

        // Positions 1 and 3 are the first and third switches, so toggling both turns [true, true,
        // false] into [false, true, true].
        list.performItemClick(null, 1, 1);
        list.performItemClick(null, 3, 3);
        // Saving the switches is asynchronous, so the server is polled until it holds the new
        // values.
        waitFor("the saved switches", () -> settings(me.getAccessToken()).equals(Arrays.asList(false, true, true)));
        assertEquals(Arrays.asList(false, true, true), checks(list));
        // The app's stored user is updated separately and is awaited on its own.
        waitFor("the user's settings", () -> userSettings().equals(Arrays.asList(false, true, true)));
    }

    /** FAQ and EULA open the resource host's pages; mailto leaves for a mail app, other hosts for the browser. */
    @Test
    public void faqAndEulaPagesAndTheirLinks() {
        User me = signUp("Kenta", "JP", 1);
        MainActivity a = drawer(R.id.menu_setting, MainActivity.class);
        ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, 4, 4);
        settle(200);
        WebView web = webView(a);
        assertEquals("https://res.chatapp.example/faq.html", shadowOf(web).getLastLoadedUrl());

        // The WebViewClient is called directly with each URL, and its return value tells whether
        // the app took the link away from the WebView.
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        Application app = RuntimeEnvironment.getApplication();
        // A page on the resource host returns false, so it loads inside the WebView and no
        // activity is started.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://res.chatapp.example/contact.html"));
        assertNull(shadowOf(app).getNextStartedActivity());
        // A mailto link returns true and starts ACTION_SENDTO, with the mail subject and a body
        // that includes the user's name.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:support@chatapp.example"));
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@chatapp.example", mail.getDataString());
        assertEquals(a.getString(R.string.settings_mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID: " + me.getUsername()));
        // A link to any other host returns true and hands off to a viewer through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/help"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.com/help", browser.getDataString());

        // Back returns to the settings list, which is looked up again because the container held
        // the web page.
        a.onBackPressed();
        settle(200);
        ((ListView) a.findViewById(android.R.id.list)).performItemClick(null, 5, 5);
        settle(200);
        // Position 5 of the same list opens the EULA page.
        assertEquals("https://res.chatapp.example/eula.html", shadowOf(webView(a)).getLastLoadedUrl());
    }

    /** The badge counts the notifications; the bell lists them; type 2 opens the topic, type 1 the private chat. */
    @Test
    public void notificationsBadgeDialogAndItems() throws Exception {
        // Creates a partner who has a topic; the returned object carries the partner's token, the
        // topic id and the partner user.
        JsonObject lenaTopic = partnerTopic();
        String lena = lenaTopic.get("token").getAsString();
        User me = signUp("Kenta", "JP", 1);
        // The user's own topic, which becomes the target of the type 2 notification.
        long myTopic = api("POST", "topics", me.getAccessToken(),
                "{\"title\":\"Ramen night\",\"body\":\"Who likes ramen?\",\"category_id\":3,\"language\":\"en\"}").get("id").getAsLong();
        // Three notifications from the partner: type 1 with no topic, type 2 on the user's topic
        // and type 3 on the partner's topic.
        notify(lena, me, 1, null);
        notify(lena, me, 2, myTopic);
        notify(lena, me, 3, lenaTopic.get("id").getAsLong());

        MainActivity a = drawer(R.id.menu_message, MainActivity.class);
        TextView badge = (TextView) a.findViewById(R.id.badge);
        // The badge shows the count of unread notifications, which arrives asynchronously.
        waitFor("the badge", () -> "3".equals(badge.getText().toString()));

        ((View) badge.getParent()).performClick();
        settle(200);
        // The bell opens a dialog, and its decor view holds the notification list.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Rows come newest first, so the type 3 notification shows as a reply, type 2 as a post on
        // the user's own topic, and type 1 as a private message prefixed with the sender's name.
        assertEquals(a.getString(R.string.notification_reply) + "\n" + a.getString(R.string.notification_own_topic)
                + "\nLena " + a.getString(R.string.notification_private_message) + "\n", texts(dialog.findViewById(R.id.notification_list)));
        // Opening the list hides the badge.
        assertEquals(View.GONE, badge.getVisibility());

        ((ListView) dialog.findViewById(R.id.notification_list)).performItemClick(null, 1, 1);
        // Row 1 is the type 2 notification; it starts ChatActivity with the user's topic as
        // extra_messageable.
        Intent topic = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), topic.getComponent().getClassName());
        assertEquals(myTopic, ((Topic) topic.getParcelableExtra("extra_messageable")).getId());

        ((View) badge.getParent()).performClick();
        settle(200);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((ListView) dialog.findViewById(R.id.notification_list)).performItemClick(null, 2, 2);
        // The private chat is started asynchronously, so the test waits for the intent before
        // reading it.
        waitFor("the private chat", () -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat carries the partner user as extra_messageable.
        assertEquals(lenaTopic.getAsJsonObject("user").get("id").getAsLong(), ((User) chat.getParcelableExtra("extra_messageable")).getId());
    }

    /** A tapped notification is kept as read by its whole id: ids 1 and 2 are not read by reading 12, nor 1 skipped. */
    @Test
    public void readNotificationsAreKeptByWholeId() throws Exception {
        JsonObject lenaTopic = partnerTopic();
        String lena = lenaTopic.get("token").getAsString();
        long lenaId = lenaTopic.getAsJsonObject("user").get("id").getAsLong();
        User me = signUp("Kenta", "JP", 1);
        // Ids are given out in order on a fresh server: ids 1 and 2 go to the user, 3 to 11 to the
        // partner, and 12 to the user.
        notify(lena, me, 1, null);
        notify(lena, me, 1, null);
        for (int i = 3; i < 12; i++) { // ids 3 to 11 go to Lena herself
            api("POST", "notifications", lena, "{\"notify_type\":1,\"target_user_id\":" + lenaId + "}");
        }
        notify(lena, me, 1, null);

        MainActivity a = drawer(R.id.menu_message, MainActivity.class);
        // Only the three notifications sent to the user count toward the badge.
        waitFor("the badge", () -> "3".equals(((TextView) a.findViewById(R.id.badge)).getText().toString()));
        assertEquals("UUU", readRows(a, -1)); // rows: ids 12, 2, 1; R read, U unread
        // Tapping row 0 (id 12) marks only that row read, so reading id 12 marks neither id 1 nor
        // id 2.
        assertEquals("RUU", readRows(a, 0));
        // Tapping row 2 (id 1) marks it read and leaves id 2 unread between the two read rows.
        assertEquals("RUR", readRows(a, 2));
    }

    /** Opens the bell's list, taps the row at position (none when -1) and answers the rows' read states from a new list. */
    private static String readRows(MainActivity a, int position) {
        // The badge's parent view is the bell that opens the notification dialog.
        View bell = (View) a.findViewById(R.id.badge).getParent();
        if (position >= 0) {
            bell.performClick();
            settle(200);
            ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.notification_list)).performItemClick(null, position, position);
            settle(300);
        }
        // The list is reopened so the rows show the stored read state, not the state of the dialog
        // that was tapped.
        bell.performClick();
        settle(200);
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.notification_list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row's background is read as a ColorDrawable; white counts as read and any other
            // color as unread.
            int color = ((android.graphics.drawable.ColorDrawable) list.getChildAt(i).getBackground()).getColor();
            rows.append(color == android.graphics.Color.WHITE ? 'R' : 'U');
        }
        // Tapping the dialog's background closes it, so the next call starts with no dialog open.
        ShadowDialog.getLatestDialog().findViewById(R.id.background).performClick();
        settle(200);
        return rows.toString();
    }

    /** Once the list has been opened, the badge counts only the notifications that came after. */
    @Test
    public void badgeCountsOnlyNotificationsSinceLastRead() throws Exception {
        String lena = partnerTopic().get("token").getAsString();
        User me = signUp("Kenta", "JP", 1);
        notify(lena, me, 1, null);
        notify(lena, me, 1, null);
        // Waits a little over a second after the notifications, so they fall in an earlier second
        // than the read time stored when the list is opened.
        settle(1100); // the last read time is kept to the second, and the same second counts as unread
        MainActivity a = drawer(R.id.menu_message, MainActivity.class);
        waitFor("the badge", () -> "2".equals(((TextView) a.findViewById(R.id.badge)).getText().toString()));
        ((View) a.findViewById(R.id.badge).getParent()).performClick();
        // Opening the list stores the read time; the wait that follows puts the next notification
        // in a later second.
        settle(1100);

        MainActivity again = drawer(R.id.menu_message, MainActivity.class);
        // The hidden badge is checked after a fixed wait, because waitFor can only wait for
        // something to appear.
        settle(1000);
        assertEquals(View.GONE, again.findViewById(R.id.badge).getVisibility());

        notify(lena, me, 1, null);
        // A fresh main screen counts only the notification sent after the stored read time, so the
        // badge reads 1.
        MainActivity later = drawer(R.id.menu_message, MainActivity.class);
        waitFor("the new badge", () -> "1".equals(((TextView) later.findViewById(R.id.badge)).getText().toString()));
    }

    /** The typed word goes out as an analytics event and the screen answers with a reply and "received". */
    @Test
    public void wordRequestSendsEventAndAnswers() {
        signUp("Kenta", "JP", 1);
        WordRequestActivity a = drawer(R.id.menu_word_request, WordRequestActivity.class);
        ListView messages = (ListView) a.findViewById(R.id.messages_container);
        // Before anything is sent, the list holds the two description messages.
        assertEquals(a.getString(R.string.word_request_desc_1) + "\n" + a.getString(R.string.word_request_desc_2) + "\n", texts(messages));
        TextView edit = (TextView) a.findViewById(R.id.message_edit);
        View send = a.findViewById(R.id.chat_send_button);
        edit.setText("good morning");
        // The send button is enabled once the edit field has text.
        assertTrue(send.isEnabled());
        send.performClick();
        settle(200);

        // Reads the tracker's latest hit; &ec, &ea and &el are the Analytics keys for event
        // category, action and label.
        Map<String, String> hit = tracker().getHits().get(tracker().getHits().size() - 1);
        assertEquals("WordRequestSend", hit.get("&ec"));
        assertEquals("request_en", hit.get("&ea"));
        assertEquals("good morning", hit.get("&el"));
        // The rows are then the two descriptions, the sent word, one of five replies, and the
        // "received" message.
        String[] shown = texts(messages).split("\n");
        assertEquals("good morning", shown[2]);
        assertTrue(shown[3], Arrays.asList(a.getString(R.string.word_request_reply_1), a.getString(R.string.word_request_reply_2),
                a.getString(R.string.word_request_reply_3), a.getString(R.string.word_request_reply_4),
                a.getString(R.string.word_request_reply_5)).contains(shown[3]));
        assertEquals(a.getString(R.string.word_request_received), shown[4]);
        // After sending, the field is cleared and the send button disabled again.
        assertEquals("", edit.getText().toString());
        assertFalse(send.isEnabled());
    }

    /** A 409 from the API shows "update required", opens the store link on OK and finishes. */
    @Test
    public void updateRequiredOpensTheStoreAndFinishes() throws Exception {
        signUp("Kenta", "JP", 1);
        // Makes the test server answer API calls with status 409.
        admin("status", "{\"status\":409}");
        // This screen's failing calls start a new main screen for the finish status instead of
        // showing the dialog themselves.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the finish request", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // Builds the main screen that was started for the 409, and it shows the "update required"
        // dialog.
        MainActivity a = startNext(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.common_update_required), shadowOf(dialog).getMessage().toString());
        // OK opens the store URL from resources and then finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(a.getString(R.string.google_play_url), store.getDataString());
        assertTrue(a.isFinishing());
    }

    /** A 503 shows the maintenance message once however many calls fail, and OK only finishes. */
    @Test
    public void maintenanceShowsOneMessageAndFinishes() throws Exception {
        signUp("Kenta", "JP", 1);
        admin("status", "{\"status\":503}");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Gives every call time to fail before the started intents are counted.
        settle(2000);
        List<Intent> finishes = new ArrayList<>();
        // Drains all started intents and keeps only those that carry the finish status extra.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.hasExtra(MainActivity.EXTRA_FINISH_STATUS_KEY)) {
                finishes.add(i);
            }
        }
        // Many calls fail, but only one finish intent is started.
        assertEquals(1, finishes.size());
        // Builds the main screen from that intent, and it shows the maintenance message.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, finishes.get(0)).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.common_maintenance_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(100);
        // For maintenance, OK starts nothing and only finishes.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.isFinishing());
    }

    /** The Topics coach marks run through their three steps once; the next visit shows none. */
    @Test
    public void topicsCoachMarksRunOnce() {
        signUp("Kenta", "JP", 1);
        MainActivity a = drawer(R.id.menu_top, MainActivity.class);
        // The three Topics coach marks appear in this order: globe button, new topic, language.
        assertEquals(Arrays.asList(a.getString(R.string.tutorial_globe_button), a.getString(R.string.tutorial_new_topic),
                a.getString(R.string.tutorial_language)), stepThrough(a));
        // Finishing the steps is stored, so the next screen reads it and shows no marks.
        assertTrue(TutorialV2Manager.TutorialV2.isFinish(a, TutorialV2Manager.TutorialV2.TOPICS));

        MainActivity again = drawer(R.id.menu_top, MainActivity.class);
        assertEquals(new ArrayList<String>(), stepThrough(again));
    }

    /** The private chat coach marks run once, on the first chat opened from People. */
    @Test
    public void privateChatCoachMarksRunOnce() throws Exception {
        // The partner is created so People has someone to tap.
        partnerTopic();
        signUp("Kenta", "JP", 1);
        // The main screen is built without a drawer action and is used here as the People list.
        MainActivity people = Robolectric.buildActivity(MainActivity.class).setup().get();
        UserChatActivity chat = openChatWithLena(people);
        assertEquals(Arrays.asList(chat.getString(R.string.tutorial_user_info), chat.getString(R.string.tutorial_auto_translate),
                chat.getString(R.string.tutorial_user_block)), stepThrough(chat));
        assertTrue(TutorialV2Manager.TutorialV2.isFinish(chat, TutorialV2Manager.TutorialV2.USER_CHAT));

        // A second chat opened from the same People list shows no coach marks.
        assertEquals(new ArrayList<String>(), stepThrough(openChatWithLena(people)));
    }

    /**
     * Opens the drawer item on a new main screen and returns the screen it starts, which gets its
     * answers once it is up.
     */
    private static <T extends MainActivity> T drawer(int item, Class<T> type) {
        // The menu action runs inside beforeAnswers, and the started activity is built there with
        // startNext.
        T a = beforeAnswers(() -> {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
            return startNext(type);
        });
        // Lets the new screen receive its answers before the test reads it.
        settle(300);
        return a;
    }

    /** Taps the first person on People (the newest member other than the user: Lena). */
    private static UserChatActivity openChatWithLena(MainActivity people) {
        // Waits until a shown RecyclerView with rows exists under the container.
        waitFor("People", () -> grid(people.findViewById(R.id.container)) != null);
        // Adapter position 0 is the first person in the list.
        grid(people.findViewById(R.id.container)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // The chat is started asynchronously, so the test waits for the intent before building it.
        waitFor("the private chat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return startNext(UserChatActivity.class);
    }

    /** The texts of the coach marks shown over the screen, tapping each away in turn. */
    private static List<String> stepThrough(android.app.Activity a) {
        // Idles the main looper so that coach marks shown after a delay are attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        List<String> steps = new ArrayList<>();
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // Each click dismisses the current mark and lets the next one attach; the loop ends when
        // no mark remains.
        for (View mark; (mark = mark(decor)) != null; ) {
            // Keeps only the first text line of each mark.
            steps.add(texts(mark).split("\n")[0]);
            mark.performClick();
            settle(50);
        }
        return steps;
    }

    /**
     * Returns the first MaterialShowcaseView among the decor view's direct children, or null;
     * deeper views are not searched.
     */
    private static View mark(ViewGroup decor) {
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof MaterialShowcaseView) {
                return decor.getChildAt(i);
            }
        }
        return null;
    }

    /** The shown list of people, once it has rows. */
    private static RecyclerView grid(View root) {
        // Depth-first search for the first RecyclerView that is shown and has rows; it returns
        // null until one does, which is what waitFor checks.
        if (root instanceof RecyclerView && root.isShown() && ((RecyclerView) root).getChildCount() > 0) {
            return (RecyclerView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView found = grid(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Reads the switches of settings rows 1 to 3, since row 0 is the language; child index matches
     * position only while the list is not scrolled.
     */
    private static List<Boolean> checks(ListView list) {
        List<Boolean> on = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            on.add(((android.widget.Checkable) list.getChildAt(i).findViewById(android.R.id.checkbox)).isChecked());
        }
        return on;
    }

    /** The three notification switches as the server keeps them. */
    private static List<Boolean> settings(String token) {
        List<Boolean> on = new ArrayList<>();
        try {
            // Reads the user from the server and lists each setting's is_on in the order the
            // server returns them.
            api("GET", "me", token, null).getAsJsonArray("notification_settings")
                    .forEach(x -> on.add(x.getAsJsonObject().get("is_on").getAsBoolean()));
        } catch (Exception e) {
            // Turns the checked exception into an AssertionError so the method can be used inside
            // a waitFor lambda.
            throw new AssertionError(e);
        }
        return on;
    }

    /** The three notification switches as the app's user keeps them. */
    private static List<Boolean> userSettings() {
        List<Boolean> on = new ArrayList<>();
        // Reads the switches from the user that the app has stored, not from the server.
        for (NotificationSetting x : User.currentUser(RuntimeEnvironment.getApplication()).getNotification_settings()) {
            on.add(x.is_on());
        }
        return on;
    }

    private static WebView webView(MainActivity a) {
        Fragment page = a.getSupportFragmentManager().findFragmentById(R.id.container);
        // Fails with the fragment's description when the container holds anything other than the
        // settings web page.
        assertTrue(String.valueOf(page), page instanceof SettingsWebviewFragment);
        return (WebView) page.getView().findViewById(R.id.web_view);
    }

    /** Lena notifies the user as the app does for a message (type 1) or a topic post (2, 3). */
    private static void notify(String token, User to, int type, Long topicId) throws Exception {
        // topic_id is added only for topic notifications; a null topicId leaves it out of the
        // body.
        api("POST", "notifications", token, "{\"notify_type\":" + type + ",\"target_user_id\":" + to.getId()
                + (topicId != null ? ",\"topic_id\":" + topicId : "") + "}");
    }

    private static Tracker tracker() {
        // The application class's static tracker, whose recorded hits the word request test reads.
        return jp.co.evbelio.globalchat.Application.tracker;
    }
}
