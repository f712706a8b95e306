/*
 * Runs app code that no screen opens by calling its public entry points inside a live MainActivity
 * and checking views, started intents and server records. Each test signs up a user and builds a
 * fresh activity. It mounts the target through show(), or starts it from TutorialManager, a dialog
 * or a client, and polls with waitFor until asynchronous loads land. The shared application
 * context c serves string lookups, client singletons and User.currentUser, which is re-read after
 * each action. Server-side effects are read back through json and the admin endpoints, which can
 * also force error statuses.
 */
package jp.co.evbelio.globalchat.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.kii.cloud.storage.KiiObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.evbelio.a_suiro.ASuiroClient;
import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.TutorialManager;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.ChatResponse;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.EachFollowedDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.search.contents.SearchFragment;
import jp.co.evbelio.globalchat.search.contents.SearchTopicListFragment;
import jp.co.evbelio.globalchat.search.contents.SearchUserListFragment;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.topics.TopicListFragment;
import jp.co.evbelio.globalchat.topics.TopicsFragment;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.users.UserProfileActivity;
import jp.co.evbelio.globalchat.users.UserProfileTabsFragment;
import jp.co.evbelio.globalchat.users.UserRankingListFragment;

/**
 * Parts of the code that no screen opens, each called through its public entry in a
 * running activity against the stand-ins and the stub server.
 */
public class PublicCallsTest extends AppTestBase {

    /**
     * The application context, shared by every test for resource strings, client singletons and
     * reading the signed-in user.
     */
    private final Context c = RuntimeEnvironment.getApplication();

    @Test
    public void searchFindsTopicsAndUsersAndOpensThem() {
        // The third argument is passed straight to signUp; the other sign-ups here pass the same
        // value.
        signUp("Seeker", "JP", 1);
        MainActivity a = main();
        // show() mounts the fragment in the activity's container and returns once its view exists,
        // so findViewById is safe right after.
        SearchFragment search = show(a, SearchFragment.newInstance());
        EditText query = (EditText) search.getView().findViewById(R.id.edit_text_query);
        // The surrounding spaces are part of the input; the assertions below expect the padded
        // query to still match.
        query.setText(" guitar ");
        // Firing the search action on the field runs the search the way the keyboard's search key
        // would.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);

        // Result tabs are child fragments tagged with their class names, so they are found through
        // the search fragment's child manager, not the activity's.
        Fragment topics = search.getChildFragmentManager().findFragmentByTag(SearchTopicListFragment.class.getName());
        waitFor("topic results", () -> texts(topics.getView()).contains("Favourite guitar songs"));
        // Only the matching topic may appear; a non-matching one showing up would mean the query
        // was ignored.
        assertFalse(texts(topics.getView()).contains("Best sushi in Tokyo?"));
        // The first bound row is the top result; its click area opens the preview dialog inside
        // the list's own child manager.
        firstRow(topics).findViewById(R.id.topic_click_area).performClick();
        DialogFragment popup = waitForDialog(topics.getChildFragmentManager(), PopupTopicDialogFragment.class.getName());
        assertTrue(texts(popup.getDialog().getWindow().getDecorView()).contains("Favourite guitar songs"));
        popup.dismiss();

        // The users tab is created on the switch; the query runs in it once it is up.
        ((FragmentTabHost) search.getView().findViewById(android.R.id.tabhost))
                .setCurrentTabByTag(SearchUserListFragment.class.getName());
        waitFor("user results", () -> {
            Fragment users = search.getChildFragmentManager().findFragmentByTag(SearchUserListFragment.class.getName());
            return users != null && users.getView() != null && texts(users.getView()).contains("Mike");
        });
        // Looked up again outside the lambda, since the fragment only exists once the tab switch
        // has created it.
        Fragment users = search.getChildFragmentManager().findFragmentByTag(SearchUserListFragment.class.getName());
        assertFalse(texts(users.getView()).contains("Haruka"));
        firstRow(users).findViewById(R.id.user_click_area).performClick();
        // The profile dialog is added to the activity's manager, not to the search fragment's
        // child manager.
        DialogFragment profile = waitForDialog(a.getSupportFragmentManager(), UserProfileDialogFragment.class.getName());
        waitFor("profile header", () -> texts(profile.getView()).contains("Guitar and hiking"));
    }

    @Test
    public void rankingFollowsAndUnfollowsAndOpensProfile() {
        signUp("Ranker", "JP", 1);
        // Mounts the ranking on its comments tab, loaded from the given API path.
        UserRankingListFragment ranking = ranking("users/comments_ranking", UserRankingListFragment.INDEX_COMMENTS);

        // Haruka commented on five topics, more than anyone else.
        waitFor("comments ranking", () -> firstRow(ranking) != null);
        View row = firstRow(ranking);
        assertEquals("1", text(row, R.id.grid_left_ranking));
        assertEquals("Haruka", text(row, R.id.grid_left_title));
        // The expected label is built from the same format resource with a count of 5, so the test
        // does not depend on the wording.
        assertEquals(c.getString(R.string.topic_list_comments_count, 5), text(row, R.id.grid_left_comment_count));

        row.findViewById(R.id.grid_left_follow).performClick();
        // User id 2 is the top row's user; following is confirmed from the locally stored current
        // user.
        waitFor("follow", () -> User.currentUser(c).isFollowing(2));
        // The server's followers list for user 2 must now contain this user's nickname, so the
        // follow reached the server and not only local state.
        assertTrue(json("GET", "api/users/2/followers", User.currentUser(c).getAccessToken(), null).toString().contains("\"Ranker\""));

        // Haruka's three followers and now this user.
        ranking.getView().findViewById(R.id.user_ranking_followers).performClick();
        // Switching tabs reloads the list, so both the row and its new count of 4 are polled
        // together; the old row could otherwise satisfy the wait.
        waitFor("followers ranking", () -> firstRow(ranking) != null
                && c.getString(R.string.topic_list_followers_count, 4).equals(text(firstRow(ranking), R.id.grid_left_comment_count)));
        assertEquals("Haruka", text(firstRow(ranking), R.id.grid_left_title));

        // The same button on the same user now toggles back to unfollow.
        firstRow(ranking).findViewById(R.id.grid_left_follow).performClick();
        waitFor("unfollow", () -> !User.currentUser(c).isFollowing(2));
        assertFalse(json("GET", "api/users/2/followers", User.currentUser(c).getAccessToken(), null).toString().contains("\"Ranker\""));

        firstRow(ranking).findViewById(R.id.grid_left_click_area).performClick();
        // getNextStartedActivity pops the intent, so each started activity can be checked only
        // once.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Haruka", ((User) next.getParcelableExtra("user")).getNickname());
    }

    @Test
    public void rankingFollowFailureShowsErrorAndKeepsState() throws Exception {
        signUp("Ranker", "JP", 1);
        // Opened directly on the followers tab this time.
        UserRankingListFragment ranking = ranking("users/followers_ranking", UserRankingListFragment.INDEX_FOLLOWERS);
        waitFor("followers ranking", () -> firstRow(ranking) != null);
        assertEquals(c.getString(R.string.topic_list_followers_count, 3), text(firstRow(ranking), R.id.grid_left_comment_count));

        // The admin call makes the server answer 503 until it is reset, so the follow request
        // fails.
        admin("status", "{\"status\":503}");
        firstRow(ranking).findViewById(R.id.grid_left_follow).performClick();
        waitFor("error toast", () -> c.getString(R.string.common_network_error_message).equals(ShadowToast.getTextOfLatestToast()));
        // Restored before the next taps so that the retry below can succeed.
        admin("status", "{\"status\":200}");
        // A failed follow must leave the local following state unchanged.
        assertFalse(User.currentUser(c).isFollowing(2));

        // The failed request released the button, so the next tap goes through.
        firstRow(ranking).findViewById(R.id.grid_left_follow).performClick();
        waitFor("follow", () -> User.currentUser(c).isFollowing(2));
    }

    @Test
    public void greetingAMutualFollowerOpensPrivateChatWithAStamp() {
        // Kept to check that the greeting message carries this user's username.
        User me = signUp("Greeter", "JP", 1);
        // The chat client is logged in first, because the greeting is sent as a chat message.
        waitRx(ChatClient.getInstance(c).login());
        User partner = partner("Pal");
        // The partner already follows this user, so following back makes the pair mutual, which
        // the dialog's greeting needs.
        waitRx(ApiClient.getInstance(c).follow(partner.getId()));
        assertTrue(User.currentUser(c).isEachFollowing(partner.getId()));

        MainActivity a = main();
        EachFollowedDialogFragment.newInstance(partner).show(a.getSupportFragmentManager(), "each");
        // waitForDialog returns only once the dialog object exists, so its views can be read.
        DialogFragment dialog = waitForDialog(a.getSupportFragmentManager(), "each");
        assertEquals(c.getString(R.string.each_followed_text, "Pal"), text(dialog.getView(), R.id.each_followed_text));
        dialog.getView().findViewById(R.id.greet_button).performClick();

        // Either the dialog is gone or it is hidden; both mean the greet action finished.
        waitFor("private chat", () -> dialog.getDialog() == null || !dialog.getDialog().isShowing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(UserChatActivity.class.getName(), next.getComponent().getClassName());

        // The partner's group URI is set from the chat client's own lookup, so fetchChatRoom below
        // reads the same private room the app wrote to.
        partner.setKii_group_uri(ChatClient.getInstance(c).getPrivateGroupUri(partner.getChatRoomName()));
        List<KiiObject> messages = new ArrayList<>();
        // The list is cleared on each poll so that it holds only one fetch's messages when the
        // wait ends.
        waitFor("greeting stamp", () -> {
            messages.clear();
            ChatResponse r = waitRx(ChatClient.getInstance(c).fetchChatRoom(partner, (Date) null));
            messages.addAll(r.getMessages());
            return !messages.isEmpty();
        });
        assertEquals(1, messages.size());
        // Message type 1 is a stamp, as the reads helper in the people tests also treats it.
        assertEquals(1, messages.get(0).getInt("message_type"));
        long stamp = messages.get(0).getJSONArray("resource_ids", null).optLong(0);
        // Any one of three stamp ids is accepted, so the test does not fix which stamp the
        // greeting picks.
        assertTrue("stamp " + stamp, stamp == 28 || stamp == 34 || stamp == 38);
        assertEquals(me.getUsername(), messages.get(0).getString("username"));
    }

    @Test
    public void userLogIsPostedToTheAdLogWithoutAdvertisingId() {
        User me = signUp("Logger", "JP", 1);
        // The log is sent through the API client's own request queue, with the project id and the
        // user id as a string.
        ASuiroClient.postUserLog(c, ApiClient.getInstance(c).getRequestQueue(), "globalchat", Long.toString(me.getId()));

        // Both posts are awaited: the user-info post and the analytics post reporting the failed
        // id lookup.
        waitFor("user log", () -> adlog("api/log/user/info", "os") != null && adlog("api/analytics", "exception_class") != null);
        JsonObject body = adlog("api/log/user/info", "os");
        assertEquals("globalchat", body.get("project_id").getAsString());
        assertEquals(Long.toString(me.getId()), body.get("app_user_id").getAsString());
        assertEquals("android", body.get("os").getAsString());
        // Login is sent as the string "1" because a user is signed in.
        assertEquals("1", body.get("login").getAsString());
        assertEquals("1.0", body.get("app_version").getAsString());
        // No Google Play services here: the id lookup fails, is reported, and both id fields are left out.
        assertFalse(body.has("idfa"));
        assertFalse(body.has("is_limit_tracking"));
        assertEquals("com.google.android.gms.common.GooglePlayServicesNotAvailableException",
                adlog("api/analytics", "exception_class").get("exception_class").getAsString());
    }

    @Test
    public void coachMarksStepThroughPagesAndCallTheScreen() {
        signUp("Learner", "JP", 1);
        MainActivity a = main();
        DrawerLayout drawer = (DrawerLayout) a.findViewById(R.id.drawer_layout);
        // Tutorial state is stored in Settings; only a show() call for this stored state displays
        // anything.
        Settings.set(c, R.string.key_tutorial_state, TutorialManager.STATE_MENU);

        // A state other than the stored one shows nothing.
        TutorialManager.getInstance().show(a, a.getSupportFragmentManager(), null, TutorialManager.STATE_MESSAGE);
        // Idling the main looper lets any pending dialog transaction run before the absence check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag(TutorialManager.TutorialDialogFragment.class.getName()));

        // The menu page ends by opening the drawer (MainActivity.onTutorialClick, state 6).
        TutorialManager.getInstance().show(a, a.getSupportFragmentManager(), null, TutorialManager.STATE_MENU);
        tapCoachMark(a, R.string.tutorial_menu_1);
        animate(a);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        // Finishing the menu page advances the stored state to the message step.
        assertEquals(TutorialManager.STATE_MESSAGE, TutorialManager.currentState(c));

        TutorialManager.getInstance().show(a, a.getSupportFragmentManager(), null, TutorialManager.STATE_MESSAGE);
        tapCoachMark(a, R.string.tutorial_message_1);
        // While a state's pages run, another show() is ignored.
        TutorialManager.getInstance().show(a, a.getSupportFragmentManager(), null, TutorialManager.STATE_MESSAGE);
        tapCoachMark(a, R.string.tutorial_message_2);
        animate(a);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        assertEquals(TutorialManager.STATE_GLOBE1, TutorialManager.currentState(c));
        // Once the last page of a state is tapped, the manager no longer reports a tutorial as
        // showing.
        assertFalse(TutorialManager.getInstance().isShowing());
    }

    @Test
    public void coachMarkCallsItsTargetFragmentBeforeTheActivity() {
        signUp("Learner", "JP", 1);
        MainActivity a = main();
        TopicListFragment topics = show(a, TopicListFragment.newInstance(
                new TopicsFragment.TopicListModel(ListModel.VIEW_TYPE_GRID, "new", "topics")));
        // The list must hold topics before the coach mark runs, since the target fragment previews
        // the first one.
        waitFor("topics", () -> topics.getListModel().getList().size() > 0);
        Settings.set(c, R.string.key_tutorial_state, TutorialManager.STATE_TOPIC);

        // Passing the topic list as the third argument makes it the target of the coach mark's
        // click.
        TutorialManager.getInstance().show(a, a.getSupportFragmentManager(), topics, TutorialManager.STATE_TOPIC);
        tapCoachMark(a, R.string.tutorial_topic_1);
        // TopicListFragment.onTutorialClick previews its first topic.
        DialogFragment popup = waitForDialog(a.getSupportFragmentManager(), PopupTopicDialogFragment.class.getName());
        assertTrue(texts(popup.getDialog().getWindow().getDecorView())
                .contains(topics.getListModel().getList().get(0).getTranslatedTitle(c)));
        // After the topic page, the stored state moves on to the chat step.
        assertEquals(TutorialManager.STATE_CHAT, TutorialManager.currentState(c));
    }

    // ---- helpers

    private static <T extends Fragment> T show(FragmentActivity a, T fragment) {
        // Tagged with the class name so tests can find it by class; it is added to the back stack
        // so an earlier fragment in the container stays restorable.
        a.getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment, fragment.getClass().getName()).addToBackStack(null).commit();
        waitFor("fragment view", () -> fragment.getView() != null);
        return fragment;
    }

    /** The ranking as TopicPagerAdapter would page it for a user-list model. */
    private static UserRankingListFragment ranking(String path, int selectedIndex) {
        UserProfileTabsFragment.UserListModel model = new UserProfileTabsFragment.UserListModel(
                ListModel.VIEW_TYPE_GRID, "ranking", path);
        // selectedIndex chooses which ranking tab the fragment opens on.
        model.selectedIndex = selectedIndex;
        // Each call builds its own MainActivity through main().
        return show(main(), UserRankingListFragment.newInstance(model));
    }

    private static MainActivity main() {
        // setup() drives the activity through create, start and resume, so its views and fragments
        // exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View firstRow(Fragment list) {
        RecyclerView rv = (RecyclerView) list.getView().findViewById(R.id.list);
        // Returns null while the RecyclerView has no laid-out rows, which is what the ranking
        // waits poll for.
        return rv.getChildCount() == 0 ? null : rv.getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static DialogFragment waitForDialog(FragmentManager fm, String tag) {
        // Both the fragment and its Dialog must exist; a found tag with a null dialog would break
        // callers that read the window.
        waitFor(tag, () -> fm.findFragmentByTag(tag) != null && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null);
        return (DialogFragment) fm.findFragmentByTag(tag);
    }

    /** Waits for the coach-mark page with the text and taps it. */
    private void tapCoachMark(FragmentActivity a, int textId) {
        FragmentManager fm = a.getSupportFragmentManager();
        String tag = TutorialManager.TutorialDialogFragment.class.getName();
        // The page's text is part of the wait, so a tap lands on the expected page and not on the
        // page before it.
        waitFor(c.getString(textId), () -> fm.findFragmentByTag(tag) != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog() != null
                && ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().isShowing()
                && texts(((DialogFragment) fm.findFragmentByTag(tag)).getDialog().getWindow().getDecorView())
                        .contains(c.getString(textId)));
        ((DialogFragment) fm.findFragmentByTag(tag)).getDialog().findViewById(R.id.container).performClick();
    }

    /** Lets animations run: the drawer slides in draw passes (computeScroll) as the clock moves. */
    private static void animate(FragmentActivity a) {
        View decor = a.getWindow().getDecorView();
        // The bitmap matches the decor size so each draw pass covers the whole window.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty steps of 50 ms move the clock by one second, with a draw after each so the
        // drawer's scroll advances.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** Subscribes and runs the looper until the observable completes; returns its last item. */
    @SuppressWarnings("unchecked")
    private static <T> T waitRx(rx.Observable<T> observable) {
        // Slot 0 holds the latest item and slot 1 marks completion, since a completed stream may
        // emit nothing.
        Object[] result = new Object[2];
        // Any error is turned into an AssertionError inside the error handler.
        observable.subscribe(r -> result[0] = r, e -> { throw new AssertionError(e); }, () -> result[1] = true);
        waitFor("request", () -> result[1] != null);
        return (T) result[0];
    }

    /** Another registered user, with a Kii account, who follows the current one. */
    private User partner(String nickname) {
        // The other user is signed up with the country and extra JSON given, then gets a Kii
        // account.
        OtherUser other = new OtherUser(nickname, "US", "").withKii();
        // Sent with the other user's token, so it is they who follow the current user.
        json("POST", "api/users/" + User.currentUser(c).getId() + "/follow", other.token, null);
        // Reads the other user back through the app's API client, so the returned User has the
        // same fields the app would see.
        return waitRx(ApiClient.getInstance(c).get("users/" + other.username, null, TypeToken.get(User.class))).getResult();
    }

    /** The body of the first ad-log post to the path that has the key, or null. */
    private static JsonObject adlog(String path, String key) {
        // Every recorded ad-log post is scanned in order; the first that matches both path and key
        // wins.
        for (JsonElement e : json("GET", "admin/adlog", null, null).getAsJsonArray()) {
            JsonObject body = e.getAsJsonObject().getAsJsonObject("body");
            // Checking the key as well as the path tells apart several posts to the same path.
            if (e.getAsJsonObject().get("path").getAsString().equals(path) && body.has(key)) {
                return body;
            }
        }
        return null;
    }
}
