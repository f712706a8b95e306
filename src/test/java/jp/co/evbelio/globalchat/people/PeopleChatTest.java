/*
 * Tests People, private chat, the Message list and push handling, with the app user on one side
 * and Person helpers playing partners on the other. A Person signs up over HTTP. withKii gives
 * them a Kii account whose private_chat_topic pushes are installed on this device's registration
 * id. Each action a Person takes in Kii logs in as them and then calls backToMe, so the Kii
 * session returns to the app user before the app runs again. App-side helpers reach the visible
 * People grid, open chats, read rows and notifications, and wrap asynchronous Rx, Kii and HTTP
 * calls so the test waits for their results.
 */
package jp.co.evbelio.globalchat.people;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kii.cloud.storage.Kii;
import com.kii.cloud.storage.KiiGroup;
import com.kii.cloud.storage.KiiObject;
import com.kii.cloud.storage.KiiPushMessage;
import com.kii.cloud.storage.KiiTopic;
import com.kii.cloud.storage.KiiUser;
import com.kii.cloud.storage.callback.KiiGroupCallBack;
import com.kii.cloud.storage.callback.KiiObjectCallBack;
import com.kii.cloud.storage.callback.KiiPushCallBack;
import com.kii.cloud.storage.callback.KiiQueryCallBack;
import com.kii.cloud.storage.callback.KiiTopicCallBack;
import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.kii.cloud.storage.exception.app.AppException;
import com.kii.cloud.storage.query.KiiQuery;
import com.kii.cloud.storage.query.KiiQueryResult;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Consumer;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.SplashActivity;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.notification.NotificationDialogFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observable;

/**
 * People, private chat, the Message list and push receive. The app
 * user is this install; each partner is a second person signed up over HTTP with a Kii account of
 * their own, driven through the Kii stand-in as their phone would be. This JVM has one device, so
 * pushes meant for a partner's phone arrive here too and are read as theirs.
 */
public class PeopleChatTest extends AppTestBase {

    @Test
    public void peopleGridShowsEveryoneElseNewestLoginFirstPageByPage() throws Exception {
        // The third sign-up argument is the sex value; Person passes it on the same way.
        signUp("Alice", "JP", 2);
        // Signed up in order, so p19 has the newest login of the twenty.
        for (int i = 0; i < 20; i++) {
            new Person("p" + i, "US", 1);
        }
        Person mallory = new Person("Mallory", "US", 1);
        // The muted person signs up last, so they have the newest login of all and would lead page
        // 1 if not filtered.
        await(ApiClient.getInstance(app()).mute(mallory.id));
        // The controller is kept so the activity can be driven through pause, stop and destroy at
        // the end.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The tab strip's labels are read as newline-joined text.
        assertEquals("New members\nRecently online\n", texts(main.findViewById(R.id.strip)));
        waitFor("the first page", () -> grid(main) != null);
        RecyclerView grid = grid(main);
        // Page 1 holds the 20 latest logins; Mallory is left out of it, Alice is on page 2.
        List<String> page1 = names(grid);
        // The page of 20 newest logins is the muted person plus p19 down to p1; dropping the muted
        // one leaves 19, starting at p19.
        assertEquals(19, page1.size());
        assertEquals("p19", page1.get(0));
        assertFalse(page1.contains("Mallory"));
        // Scrolling to the last row is what asks for the next page.
        grid.scrollToPosition(page1.size() - 1);
        // 26 = the 19 from page 1, plus p0 and the six seeded users on page 2; the app user's own
        // row is never in the list.
        waitFor("the second page", () -> names(grid).size() == 26);
        assertEquals(Arrays.asList("p1", "p0", "Yui", "Haruka", "Minjun", "Lucas", "Mike", "Camille"),
                names(grid).subList(18, 26));
        // leaving the screen releases its drawables and detaches the pull-to-refresh layouts
        controller.pause().stop().destroy();
    }

    @Test
    public void searchConditionsAreSavedShownAndApplied() throws Exception {
        // The app user is female (2) in Japan; the conditions below pick female and Japan.
        signUp("Alice", "JP", 2);
        new Person("Mika", "JP", 2);
        new Person("Ken", "JP", 1);
        // One candidate matches both conditions, one fails on sex and one on country; only the
        // first, plus a seeded match, should remain.
        new Person("Fiona", "US", 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView footer = main.findViewById(R.id.search_params_button);
        assertEquals("Set search conditions", footer.getText().toString());
        footer.performClick();
        // settle lets the panel's transaction and layout run before its views are used.
        settle(100);
        main.findViewById(R.id.sex_female).performClick();
        main.findViewById(R.id.region_select).performClick();
        // Focusing the region field opens the region picker as a child fragment tagged
        // "SELECT_REGION".
        main.findViewById(R.id.select_region_edit_text).requestFocus();
        settle(100);
        Fragment params = main.getSupportFragmentManager().findFragmentByTag(PeopleSearchParametersFragment.class.getName());
        View picker = params.getChildFragmentManager().findFragmentByTag("SELECT_REGION").getView();
        ((NumberPicker) picker.findViewById(R.id.picker_left)).setValue(LanguageManager.sharedManager().getCountryCodes().indexOf("JP"));
        // The left picker was set to Japan's index in the country list, so Done writes "Japan"
        // into the field.
        picker.findViewById(R.id.button_done).performClick();
        settle(500);
        assertEquals("Japan", ((EditText) main.findViewById(R.id.select_region_edit_text)).getText().toString());
        main.findViewById(R.id.search_button).performClick();
        settle(100);
        // The footer label switches once conditions are applied.
        assertEquals("Search conditions are on", footer.getText().toString());
        // The exact list and its order are checked, so extra or misordered people fail the test.
        waitFor("the filtered list", () -> grid(main) != null && names(grid(main)).equals(Arrays.asList("Mika", "Haruka")));
        footer.performClick();
        settle(100);
        // Reopening the panel shows the saved region, proving the conditions were stored and not
        // only applied.
        assertEquals("Japan", ((EditText) main.findViewById(R.id.select_region_edit_text)).getText().toString());
    }

    @Test
    public void searchConditionsOpenOnADeviceWithoutACountry() throws Exception {
        // The default locale is JVM-wide, so it is saved and restored in finally to keep later
        // tests unaffected.
        Locale device = Locale.getDefault();
        // A language-only locale has no country part.
        Locale.setDefault(new Locale("sw"));
        try {
            signUp("Alice", "JP", 2);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            main.findViewById(R.id.search_params_button).performClick();
            settle(100);
            // With no device country, the region field opens empty and does not fail.
            assertEquals("", ((EditText) main.findViewById(R.id.select_region_edit_text)).getText().toString());
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void tappingAPersonOpensAPrivateChatWithThem() throws Exception {
        User me = signUp("Alice", "JP", 2);
        // someone who never opened a chat has no Kii account to add to a room yet
        new Person("Dan", "GB", 1);
        // The tap tries to open a private room with someone who has no Kii user.
        tapInPeople("Dan");
        // Opening fails with the generic network error toast.
        waitFor("the error message", () -> app().getString(R.string.common_network_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // peek leaves the intent queue untouched, and null means no chat activity was started.
        assertNull(shadowOf(app()).peekNextStartedActivity());
        Person bob = new Person("Bob", "US", 1).withKii();
        // Person signs up with time_zone -5, so the chat header shows the partner's local time in
        // GMT-05:00.
        SimpleDateFormat bobsClock = new SimpleDateFormat("HH:mm", Locale.US);
        bobsClock.setTimeZone(TimeZone.getTimeZone("GMT-05:00"));
        // Read before opening, so a minute rollover during the test still matches one of the two
        // readings.
        String before = bobsClock.format(new Date());
        UserChatActivity chat = openChatFromPeople("Bob");
        String[] header = texts(chat.findViewById(R.id.appbar)).split("\n");
        assertEquals(Arrays.asList("United States", "Hi from Bob", "Bob", "♂"),
                Arrays.asList(header[0], header[2], header[4], header[5]));
        assertTrue(header[1], header[1].equals(before) || header[1].equals(bobsClock.format(new Date())));
        // Opening the chat must have stored this device's Kii user URI on the app user's server
        // record.
        assertTrue(api("GET", "users/" + me.getUsername(), bob.token, null).contains("\"kii_user_uri\":\"" + KiiUser.getCurrentUser().toUri() + "\""));
        // Exactly one room of the pair's name exists in the partner's groups.
        assertEquals(1, bob.rooms(bob.roomName(me)).size());
    }

    @Test
    public void aRoomThePartnerStartedIsFoundNotDuplicated() throws Exception {
        User me = signUp("Alice", "JP", 2);
        new Person("Carol", "GB", 2).withKii();
        // A room with a different partner already exists, so finding the room must go by its name.
        openChatFromPeople("Carol").finish();
        Person bob = new Person("Bob", "US", 1).withKii();
        // The partner creates the room and writes first, before the app opens the chat.
        bob.startsRoomWith(me).says("are you there?");
        UserChatActivity chat = openChatFromPeople("Bob");
        waitFor("Bob's message", () -> shows(chat, "are you there?"));
        // Opening the chat reused the partner's room and did not create a second one.
        assertEquals(1, bob.rooms(bob.roomName(me)).size());
    }

    @Test
    public void partnersChatBothWaysAndStampsUnlockAfterThreeReplies() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person bob = new Person("Bob", "US", 1).withKii();
        UserChatActivity chat = openChatFromPeople("Bob");
        View stampButton = chat.findViewById(R.id.message_stamp_button);
        send(chat, "hello bob");
        waitFor("my message", () -> shows(chat, "hello bob"));
        // The push for the partner's phone arrives on this device and shows as "<nickname>:
        // <text>".
        waitFor("Bob's phone to ring", () -> "Alice: hello bob".equals(lastNotice()));
        // The partner's room holds the message, read from Kii as the partner.
        assertEquals(Arrays.asList("hello bob"), bob.reads(me));
        // The server also records a private-message notice (notify_type 1) for the partner.
        waitFor("the private-message notice", () -> bob.call("GET", "notifications", null).contains("\"notify_type\":1"));
        bob.says("hi alice").says("how are you?");
        waitFor("Bob's replies", () -> shows(chat, "how are you?"));
        // After two replies the stamp button is still hidden.
        assertEquals(View.GONE, stampButton.getVisibility());
        bob.says("fine");
        // Newlines on both sides make the match a whole line, so "fine" inside another message
        // does not count.
        waitFor("the third reply", () -> shows(chat, "\nfine\n"));
        assertEquals("Bob: fine", lastNotice());
        // The third reply unlocks both the stamp and image buttons.
        assertEquals(View.VISIBLE, stampButton.getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.message_image_button).getVisibility());
        stampButton.performClick();
        RecyclerView stamps = chat.findViewById(R.id.select_stamp_recycler_view);
        waitFor("the stamps", () -> stamps.getChildCount() > 0);
        // The first stamp cell sends the stamp with id 1, which the partner reads as "stamp [1]".
        stamps.getChildAt(0).findViewById(R.id.select_stamp_image1).performClick();
        waitFor("Bob to get the stamp", () -> bob.reads(me).size() == 2);
        assertEquals("stamp [1]", bob.reads(me).get(1));
        assertEquals("Alice sent a stamp.", lastNotice());
        bob.sendsStamp(999); // a stamp of a newer version than this app
        waitFor("Bob's stamp", () -> shows(chat, "#6 "));
    }

    @Test
    public void translationModeSendsPickedWordsAndShowsTheirsTranslated() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person bob = new Person("Bob", "JP", 1).withKii();
        UserChatActivity chat = openChatFromPeople("Bob");
        // The translate menu item switches the input to translation mode.
        shadowOf(chat).clickMenuItem(R.id.action_translate);
        settle(100);
        assertEquals("You are using automatic translation.", ((TextView) chat.findViewById(R.id.messages_alert_header)).getText().toString());
        // In this mode the plain send button is hidden; the picked-words pane has its own send
        // button.
        assertEquals(View.GONE, chat.findViewById(R.id.chat_send_button).getVisibility());
        ((EditText) chat.findViewById(R.id.message_edit)).setText("hello");
        TextView preview = chat.findViewById(R.id.select_word_preview_text);
        waitFor("the picked word", () -> preview.getText().toString().equals("hello"));
        chat.findViewById(R.id.select_word_send_button).performClick();
        // The partner reads the text with its word ids, here "hello" with id 1.
        waitFor("Bob to get the words", () -> bob.reads(me).equals(Arrays.asList("hello [1]")));
        // Sent with a word id and no language, as post() does for word messages.
        bob.saysWords("ありがとう", 2);
        // The partner's words show in the app user's view under the partner's name, in English.
        waitFor("Bob's words in English", () -> shows(chat, "Bob\nthank you\n"));
    }

    @Test
    public void blockUnblockAndReportThePartner() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person bob = new Person("Bob", "US", 1).withKii();
        UserChatActivity chat = openChatFromPeople("Bob");
        bob.says("buy my stuff");
        waitFor("Bob's message", () -> shows(chat, "buy my stuff"));
        // The info menu offers Report and Block; index 1 taps Block.
        assertEquals(Arrays.asList("Report", "Block"), infoMenu(chat, 1));
        waitFor("the block", () -> shows(chat, "This message is from a user you blocked."));
        // The block is stored on the server as the partner's id in the app user's muting_ids.
        assertTrue(bob.call("GET", "users/" + me.getUsername(), null).contains("\"muting_ids\":[\"" + bob.id + "\"]"));
        // The same menu position now offers Unblock, and tapping it restores the message.
        assertEquals(Arrays.asList("Report", "Unblock"), infoMenu(chat, 1));
        waitFor("the unblock", () -> shows(chat, "buy my stuff"));
        assertTrue(bob.call("GET", "users/" + me.getUsername(), null).contains("\"muting_ids\":[]"));
        // Index 0 is Report, which opens the report dialog.
        infoMenu(chat, 0);
        settle(100);
        // Looked up by the report dialog's class name as its tag.
        Fragment report = chat.getSupportFragmentManager().findFragmentByTag("jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment");
        report.getView().findViewById(R.id.report_spam).performClick();
        waitFor("the report", () -> "Thank you. Your report has been sent.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void noPushReachesAPartnerWhoTurnedItOffOrBlockedMe() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person carol = new Person("Carol", "GB", 2).withKii();
        // This partner turns off private-message notices (notify_type 1) on the server.
        carol.call("PUT", "notification_settings", "{\"notify_type\":1,\"enabled\":false}");
        Person dave = new Person("Dave", "US", 1).withKii();
        // This partner mutes the app user.
        dave.call("POST", "users/" + me.getId() + "/mute", null);
        for (String name : new String[]{"Carol", "Dave"}) {
            UserChatActivity chat = openChatFromPeople(name);
            send(chat, "hi " + name);
            waitFor("my message", () -> shows(chat, "hi " + name));
            // Time is given for a push to arrive, so the null check means none came rather than
            // not yet.
            settle(300);
            assertNull(lastNotice());
            chat.finish();
        }
        // Turning notices off still lets the message through; only the push is withheld.
        assertEquals(Arrays.asList("hi Carol"), carol.reads(me));
    }

    @Test
    public void messageListShowsEachRoomsLatestMessageAndMutualFollowers() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person bob = new Person("Bob", "US", 1).withKii();
        Person carol = new Person("Carol", "GB", 2);
        // Following in both directions makes the pair mutual followers; this partner has no Kii
        // account and so no room.
        carol.call("POST", "users/" + me.getId() + "/follow", null);
        await(ApiClient.getInstance(app()).follow(carol.id));
        await(ApiClient.getInstance(app()).mute(new Person("Mallory", "US", 1).id));
        UserChatActivity chat = openChatFromPeople("Bob");
        send(chat, "hello bob");
        bob.says("see you");
        waitFor("Bob's reply", () -> shows(chat, "see you"));
        chat.finish();
        // A restart: the stored user has only its name and token until the main screen loads the rest.
        forgetLoadedUser();
        // Splash is built fresh after the stored user was reduced to name and token.
        Robolectric.buildActivity(SplashActivity.class).setup();
        // One second of main-looper time lets the splash hand off to the main screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor("the main screen", () -> shadowOf(app()).peekNextStartedActivity() != null);
        MainActivity main = startNext(MainActivity.class);
        waitFor("people", () -> grid(main) != null);
        assertTrue(names(grid(main)).contains("Bob"));
        assertFalse(names(grid(main)).contains("Mallory"));
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menu_message, 0);
        MainActivity messageList = startNext(MainActivity.class);
        RecyclerView list = messageList.findViewById(R.id.private_chat_recycler_view);
        waitFor("the partners", () -> list.getChildCount() == 2);
        // Bob's row has a yyyy/MM/dd HH:mm time and his last message; Carol's row has only her
        // name, since she has no room.
        assertTrue(texts(list), texts(list).matches("Bob\n\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d\nsee you\nCarol\n"));
        list.getChildAt(0).findViewById(R.id.click_area).performClick();
        waitFor("the chat", () -> shadowOf(app()).peekNextStartedActivity() != null);
        assertEquals("Bob", ((TextView) startNext(UserChatActivity.class).findViewById(R.id.toolbar_title)).getText().toString());

        // Tapping Carol, then People before her room is tried: the singleTop main screen swaps the list out.
        list.getChildAt(1).findViewById(R.id.click_area).performClick();
        ((NavigationView) messageList.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menu_people, 0);
        // The intent started by the People item is delivered to the existing message-list activity
        // as a new intent, as with singleTop.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
                .callActivityOnNewIntent(messageList, shadowOf(app()).getNextStartedActivity());
        // Pending transactions are run so the swap to People happens before the check.
        messageList.getSupportFragmentManager().executePendingTransactions();
        settle(500);
        // The queued chat start for Carol was dropped, so no activity waits to be started.
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    @Test
    public void userAndDirectPushesPostANotificationThatOpensMainActivity() throws Exception {
        User me = signUp("Alice", "JP", 2);
        Person bob = new Person("Bob", "US", 1).withKii();
        // The partner posts a private-message notice to the app user on the server.
        bob.call("POST", "notifications", "{\"notify_type\":1,\"target_user_id\":" + me.getId() + "}");
        openChatFromPeople("Bob");
        KiiPushMessage.Data data = new KiiPushMessage.Data();
        data.put("message", "New stamps are here!");
        // A broadcast to the English topic reaches this device as a notification titled with the
        // app name.
        Kii.topic("push_all_topic_en").sendMessage(KiiPushMessage.buildWith(data).build(), new KiiTopicCallBack() {});
        waitFor("the announcement", () -> "New stamps are here!".equals(lastNotice()));
        assertEquals("Global Chat", lastNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent open = shadowOf(lastNotification().contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The default is true, so reading false proves the announcement's intent sets the extra to
        // false explicitly.
        assertFalse(open.getBooleanExtra(MainActivity.EXTRA_OPEN_NOTIFICATION_KEY, true));
        Bundle direct = new Bundle();
        direct.putString("message", "Maintenance tonight");
        // A direct message to this device's own registration id reaches the push handler without
        // Kii.
        GoogleCloudMessaging.send(GoogleCloudMessaging.getInstance(app()).register(), direct);
        waitFor("the direct push", () -> "Maintenance tonight".equals(lastNotice()));
        Intent tapped = shadowOf(lastNotification().contentIntent).getSavedIntent();
        // A direct push's intent asks the main screen to open the notification dialog.
        assertTrue(tapped.getBooleanExtra(MainActivity.EXTRA_OPEN_NOTIFICATION_KEY, false));
        bob.call("POST", "users/" + me.getId() + "/follow", null);
        await(ApiClient.getInstance(app()).follow(bob.id));
        await(ApiClient.getInstance(app()).mute(new Person("Mallory", "US", 1).id));
        // tapped after the system ended the app, it opens the notification dialog over People
        forgetLoadedUser();
        // Built from the tapped intent, so MainActivity starts as it would from the notification.
        MainActivity main = beforeAnswers(() -> Robolectric.buildActivity(MainActivity.class, tapped).setup().get());
        waitFor("the notification dialog", () -> main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof NotificationDialogFragment));
        waitFor("people", () -> grid(main) != null && names(grid(main)).contains("Bob"));
        assertFalse(names(grid(main)).contains("Mallory"));
        ((NavigationView) main.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(R.id.menu_message, 0);
        RecyclerView list = startNext(MainActivity.class).findViewById(R.id.private_chat_recycler_view);
        // Only the mutual follower is listed; the muted person is not.
        waitFor("the mutual follower", () -> texts(list).equals("Bob\n"));
    }

    // ---- the app user's side

    private UserChatActivity openChatFromPeople(String nickname) {
        tapInPeople(nickname);
        // peek waits without removing the intent; startNext then builds the chat from it.
        waitFor("the chat to open", () -> shadowOf(app()).peekNextStartedActivity() != null);
        UserChatActivity chat = startNext(UserChatActivity.class);
        // A short settle lets the chat load its room before callers use it.
        settle(200);
        return chat;
    }

    /** Opens People and taps the person's cell. */
    private static void tapInPeople(String nickname) {
        // Each tap builds a new MainActivity, so People is always freshly loaded.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("people", () -> grid(main) != null && grid(main).getChildCount() > 0);
        RecyclerView grid = grid(main);
        // The person's adapter position comes from their index in the name list, and their view
        // holder is clicked.
        grid.findViewHolderForAdapterPosition(names(grid).indexOf(nickname)).itemView.performClick();
    }

    /** The grid of the People tab shown, once it has its first page. */
    private static RecyclerView grid(MainActivity main) {
        Fragment people = main.getSupportFragmentManager().findFragmentByTag(PeopleFragment.class.getName());
        for (Fragment page : people.getChildFragmentManager().getFragments()) {
            // Only the page that is visible and has a view counts, since the pager may keep other
            // pages around.
            if (page instanceof PeopleUserGridFragment && page.getUserVisibleHint() && page.getView() != null) {
                RecyclerView grid = page.getView().findViewById(R.id.list);
                // Returns null until an adapter is set, which callers treat as the first page not
                // yet loaded.
                return grid.getAdapter() != null ? grid : null;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<String> names(RecyclerView grid) {
        List<String> names = new ArrayList<>();
        // Names come from the adapter's items, not from views, so rows off screen are included.
        for (User u : ((ListAdapter<User>) grid.getAdapter()).getItems()) {
            names.add(u.getNickname());
        }
        return names;
    }

    /** Whether the chat, scrolled to its latest message, shows the text. */
    private static boolean shows(UserChatActivity chat, String text) {
        RecyclerView messages = chat.findViewById(R.id.messages_container);
        // Scrolling first makes the newest row laid out, so its text can be read.
        if (messages.getAdapter() != null && messages.getAdapter().getItemCount() > 0) {
            messages.scrollToPosition(messages.getAdapter().getItemCount() - 1);
        }
        return texts(messages).contains(text);
    }

    private static void send(UserChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.message_edit)).setText(text);
        chat.findViewById(R.id.chat_send_button).performClick();
    }

    /** Opens the chat's info menu, taps the item at index and returns the items it offered. */
    private static List<String> infoMenu(UserChatActivity chat, int index) {
        shadowOf(chat).clickMenuItem(R.id.action_info);
        settle(100);
        // The info menu appears as the latest AlertDialog, whose ListView holds the items.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            texts.add(items.getAdapter().getItem(i).toString());
        }
        // The item view is taken from the adapter so the click runs as a tap on that row.
        items.performItemClick(items.getAdapter().getView(index, null, items), index, index);
        return texts;
    }

    private static Notification lastNotification() {
        // Notifications are kept in posting order, so the last one is the newest.
        List<Notification> all = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String lastNotice() {
        Notification n = lastNotification();
        // Null when nothing was posted, which lets callers compare with equals or assert null.
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static <T> T await(Observable<T> o) {
        // Returns the first emitted item and does not wait for completion.
        List<T> r = new ArrayList<>();
        o.subscribe(r::add, e -> { throw new AssertionError(e); });
        waitFor("the call", () -> !r.isEmpty());
        return r.get(0);
    }

    // ---- the other person

    /** Someone else, signed up over HTTP; withKii also subscribes them to their private_chat_topic from this device. */
    private static final class Person extends OtherUser {
        /**
         * Their private room, set when they start it or found on their first post.
         */
        KiiGroup room;

        Person(String nickname, String country, int sex) {
            // Extra sign-up JSON: sex, a "Hi from <nickname>" comment and a time zone of -5, which
            // the chat header shows.
            super(nickname, country, ",\"sex\":" + sex + ",\"comment\":\"Hi from " + nickname + "\",\"time_zone\":-5");
        }

        @Override
        public Person withKii() {
            super.withKii();
            // The Kii session is switched to this person for the setup below.
            logIn();
            KiiTopic topic = kii.topicOfThisUser("private_chat_topic");
            topic.save(new KiiTopicCallBack() {});
            // They create their private_chat_topic and subscribe to it.
            kii.pushSubscription().subscribe(topic, new KiiPushCallBack() {});
            try {
                // Installs push for this person on this device's registration id, so their pushes
                // are delivered here.
                KiiUser.pushInstallation().install(GoogleCloudMessaging.getInstance(app()).register());
            } catch (AppException e) {
                throw new AssertionError(e);
            }
            // Switches the Kii session back to the app user before the app runs again.
            backToMe();
            return this;
        }

        /** The private room's name: both usernames, sorted, joined by "_". */
        String roomName(User other) {
            // Example: usernames "bob" and "alice" give "alice_bob", whichever of the two calls
            // it.
            return username.compareTo(other.getUsername()) < 0 ? username + "_" + other.getUsername() : other.getUsername() + "_" + username;
        }

        /** Creates the private room on their phone, as ChatClient.createPrivateChatRoom does. */
        Person startsRoomWith(User other) {
            logIn();
            room = KiiGroup.createWithName(roomName(other));
            // The app user is added by the Kii URI on their server record, so their chat must have
            // been opened once.
            room.addUser(KiiUser.createByUri(Uri.parse(other.getKii_user_uri())));
            room.save(new KiiGroupCallBack() {});
            backToMe();
            return this;
        }

        Person says(String text) {
            // Plain text: no word ids and type 0, so post() marks it as English.
            return post(text, null, 0);
        }

        Person saysWords(String text, int wordId) {
            // Text with a single word id and type 0.
            return post(text, new JSONArray(Arrays.asList(wordId)), 0);
        }

        Person sendsStamp(int stampId) {
            // A stamp has empty text, type 1 and the stamp id as its only resource id.
            return post("", new JSONArray(Arrays.asList(stampId)), 1);
        }

        /** Writes in the room with the app user as ChatClient.sendObject does, then pushes to their topic. */
        private Person post(String text, JSONArray wordIds, int type) {
            User me = User.currentUser(app());
            if (room == null) {
                // On the first post without a started room, the room is found by name; it must
                // already exist.
                room = rooms(roomName(me)).get(0);
            }
            logIn();
            KiiObject o = room.bucket("private_chat_room").object();
            o.set("message", text);
            o.set("message_type", type);
            // Word ids and the language field are exclusive: a message carries one or the other.
            if (wordIds != null) {
                o.set("resource_ids", wordIds);
            } else {
                o.set("language", "en");
            }
            o.set("username", username);
            o.set("nickname", nickname);
            o.set("country_code", country);
            o.set("is_available", true);
            o.save(new KiiObjectCallBack() {});
            KiiPushMessage.Data data = new KiiPushMessage.Data();
            // The push text is "<nickname>: <text>", as lastNotice reads it.
            data.put("message", nickname + ": " + text);
            // Sent to the app user's private_chat_topic, leaving out the sender, scope, topic id
            // and time fields.
            KiiUser.createByUri(Uri.parse(me.getKii_user_uri())).topicOfThisUser("private_chat_topic").sendMessage(
                    KiiPushMessage.buildWith(data).sendSender(false).sendObjectScope(false).sendTopicId(false)
                            .sendWhen(false).build(), new KiiTopicCallBack() {});
            backToMe();
            return this;
        }

        /** Their groups of that name. */
        List<KiiGroup> rooms(String name) {
            logIn();
            // Queries the groups this person belongs to while logged in as them.
            List<KiiGroup> groups = kii(done -> KiiUser.getCurrentUser().memberOfGroups(new KiiUserCallBack() {
                @Override
                public void onMemberOfGroupsCompleted(int token, KiiUser user, List<KiiGroup> groups, Exception e) {
                    done.accept(groups);
                }
            }));
            backToMe();
            // Filtered by name after switching back; several rooms of one name would all be kept.
            groups.removeIf(g -> !g.getGroupName().equals(name));
            return groups;
        }

        /** What they read from the app user in their room: text (with its word ids) or "stamp [id]". */
        List<String> reads(User other) {
            // The room is the first group of the pair's name.
            KiiGroup group = rooms(roomName(other)).get(0);
            logIn();
            KiiQuery query = new KiiQuery();
            // Sorted by creation time so the list follows the order in which messages were sent.
            query.sortByAsc("_created");
            List<KiiObject> all = kii(done -> group.bucket("private_chat_room").query(new KiiQueryCallBack<KiiObject>() {
                @Override
                public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                    done.accept(result.getResult());
                }
            }, query));
            backToMe();
            List<String> texts = new ArrayList<>();
            for (KiiObject o : all) {
                // Resource ids as JSON text, e.g. "[1]", or null when the message has none.
                String ids = o.has("resource_ids") ? o.getJSONArray("resource_ids", null).toString() : null;
                // Their own messages are skipped, so only what the app user wrote is returned.
                if (!o.getString("username").equals(username)) {
                    // Example: text "hello" with ids [1] gives "hello [1]"; a type-1 message with
                    // [1] gives "stamp [1]".
                    texts.add(o.getInt("message_type") == 1 ? "stamp " + ids : o.getString("message") + (ids != null ? " " + ids : ""));
                }
            }
            return texts;
        }

        String call(String method, String path, String json) {
            // Calls the API with this person's token.
            return api(method, path, token, json);
        }

        private void logIn() {
            // Logs Kii in as this person with the fixed password "pw".
            KiiUser.logIn(new KiiUserCallBack() {}, username, "pw");
        }
    }

    /** Runs a Kii call and waits for the value its callback hands on. */
    private static <T> T kii(Consumer<Consumer<T>> call) {
        List<T> result = new ArrayList<>();
        // The callback hands its value to the list, and the wait ends once the list has something.
        call.accept(result::add);
        waitFor("Kii", () -> !result.isEmpty());
        return result.get(0);
    }

    /** One call to the stub API as the token's user, which must succeed; answers its body. */
    private static String api(String method, String path, String token, String json) {
        // The answer starts with the status; for example "200 {...}" passes the 2xx check and
        // substring(4) leaves "{...}".
        String answer = http(method, "api/" + path, token, json);
        assertTrue(method + " " + path + ": " + answer, answer.startsWith("2"));
        return answer.substring(4);
    }
}
