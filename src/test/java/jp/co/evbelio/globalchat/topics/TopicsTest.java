/*
 * Robolectric tests of the topic screens: browsing the tabs, the topic preview popup, and
 * information topics. Each test signs up, may seed topics through the stub HTTP API or rows in a
 * Realm database, and opens MainActivity on a menu. It then polls with waitFor and settle until
 * the lists fill, because loading is asynchronous, and drives clicks on views it finds by their
 * text. The helpers at the end open screens, find tab fragments and added fragments through nested
 * fragment managers, and search the view tree for a view that matches a predicate.
 */
package jp.co.evbelio.globalchat.topics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import io.realm.Realm;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.function.Predicate;

import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.Message;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.dialog.image.ImageDialogFragment;
import jp.co.evbelio.globalchat.dialog.player.YouTubePlayerDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.TopicRemainDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.settings.Settings;

/** Browsing the topic tabs, the topic preview popup, information topics. */
public class TopicsTest extends AppTestBase {

    /**
     * Username passed to token() with its password; the account it names posts the seeded topics
     * in the paging and joined-tab tests.
     */
    private static final String YUI = "37df49f7-17b8-4ad3-95f6-e0cd7da8f662";

    @Test
    public void topTabsListTopicsAndPreviewOpensChat() {
        signUp("Taro", "JP", 1);
        // The strip lists Joined first, so Popular, where the pager opens, sits at index 1.
        MainActivity top = drawer(R.id.menu_top);

        ViewPager pager = top.findViewById(R.id.pager);
        // As the expected strings show, texts() yields each visible text followed by a newline, in
        // layout order.
        assertEquals("Joined\nPopular\nNew\nChat\nTravel\nFood\nMusic\nOthers\n", texts(top.findViewById(R.id.strip)));
        assertEquals(1, pager.getCurrentItem());
        // popular: running topics by comment count, ranked, as manga panels
        View popular = list(top, "Popular", 8);
        // Passing the whole text as the assertion message prints the list's actual contents on
        // failure.
        assertTrue(texts(popular), texts(popular).startsWith(
                "BEST SUSHI IN TOKYO?\n1\nHaruka\n12 comments\nSUMMER FESTIVAL MUSIC\n2\nMinjun\n9 comments\nK리그 이야기\n3\n"));

        tapTopic(popular, "FAVOURITE GUITAR SONGS");
        PopupTopicDialogFragment popup = waitShown(top, PopupTopicDialogFragment.class);
        String shown = texts(popup.getView());
        // Each value is matched with its trailing newline, so it must be the whole text of a view
        // and not just a substring.
        for (String s : new String[]{"Favourite guitar songs", "Mike", "United States", "English", "5", "Share a song you love to play."}) {
            assertTrue(shown, shown.contains(s + "\n"));
        }
        assertEquals(View.VISIBLE, popup.getView().findViewById(R.id.popup_topic_play_icon).getVisibility());
        popup.getView().findViewById(R.id.popup_topic_image).performClick();
        // Waits for both the fragment and its player, because the player is initialised after the
        // fragment is added.
        waitFor("video", () -> shown(top, YouTubePlayerSupportFragment.class) != null
                && shown(top, YouTubePlayerSupportFragment.class).getPlayer() != null);
        assertEquals("gT4rRq8pLk0", shown(top, YouTubePlayerSupportFragment.class).getPlayer().getVideoId());
        // Tapping the background dismisses the player dialog, so the popup's open button is
        // reachable again.
        shown(top, YouTubePlayerDialogFragment.class).getView().findViewById(R.id.background).performClick();

        popup.getView().findViewById(R.id.popup_topic_open).performClick();
        // peek leaves the intent queued, so startNext can still consume it and launch the chat.
        Intent chat = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("from_feature", chat.getStringExtra("extra_event_name"));
        ChatActivity room = startNext(ChatActivity.class);
        settle(500);
        assertNull(shown(top, PopupTopicDialogFragment.class));
        // The analytics hit must match category, action and label together; a hit with only one of
        // them would not satisfy the check.
        assertTrue(Application.tracker.getHits().stream().anyMatch(h -> "TopicPageView".equals(h.get("&ec"))
                && "from_feature".equals(h.get("&ea")) && "2".equals(h.get("&el"))));
        assertTrue(texts(room.getWindow().getDecorView()).contains("Favourite guitar songs"));
        assertNull("owner actions only for the owner", shown(room, TopicRemainDialogFragment.class));

        // a topic without a video shows its picture
        tapTopic(popular, "BEST SUSHI IN TOKYO?");
        // Tapping the image of a topic without a video opens the image dialog instead of the
        // player.
        waitShown(top, PopupTopicDialogFragment.class).getView().findViewById(R.id.popup_topic_image).performClick();
        waitShown(top, ImageDialogFragment.class);
    }

    @Test
    public void categoryTabLoadsNextPageAtTheEnd() {
        String token = token(YUI, "yui-secret");
        // Posts 21 topics in category 2, the Travel tab. Only number 21, posted last and so
        // newest, omits resource_url.
        for (int i = 1; i <= 21; i++) {
            // the newest one has no picture
            api("POST", "topics", token, "{\"title\":\"Trip " + i + "\",\"body\":\"b\",\"category_id\":2"
                    + (i == 21 ? "}" : ",\"resource_url\":\"http://localhost:18080/images/topics/osaka.jpg\"}"));
        }
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        // the bundled masterdata has Sports deleted: its topics are listed under Others
        tapTab(top, "Others");
        // The list waits for at least 2 items, and the assertion pins the exact contents to those
        // two topics.
        assertEquals("K리그 이야기\nMinjun\n8 comments\nCOPA DO BRASIL\nLucas\n2 comments\n", texts(list(top, "Others", 2)));
        tapTab(top, "Travel");
        RecyclerView travel = list(top, "Travel", 20);
        assertTrue(texts(travel).startsWith("TRIP 21\n"));
        // Scrolling to the last adapter position is what triggers the load of the next page.
        travel.scrollToPosition(travel.getAdapter().getItemCount() - 1);
        // After the count reaches 23, the settle and the second assertion check that no extra page
        // is appended by a repeated load.
        waitFor("page 2", () -> items(travel) == 23);
        settle(300);
        assertEquals(23, items(travel));
        // the first new topic fills the last row of page 1, the others a new row
        assertTrue(texts(travel), texts(travel).endsWith("TRIP 1\nYui\n0 comments\n"));
        // A second scroll to the new end brings the older topics of page 2 into view.
        travel.scrollToPosition(travel.getAdapter().getItemCount() - 1);
        settle(300);
        assertTrue(texts(travel), texts(travel).contains("HIKING TRAILS\n"));

        // back at the top, a recycled row shows the placeholder for the topic without a picture
        travel.scrollToPosition(0);
        settle(500);
        // Climbs from the title to the direct child of the RecyclerView, which is the recycled row
        // itself.
        View first = find(travel, v -> v instanceof TextView && "TRIP 21".contentEquals(((TextView) v).getText()));
        View row = (View) first.getParent();
        while (row.getParent() != travel) row = (View) row.getParent();
        // assertSame compares drawable identity, so the row must hold the adapter's own
        // placeholder instance and not another image.
        assertSame(field(travel.getAdapter(), "mPlaceHolderTop"), ((ImageView) row.findViewById(R.id.manga_top_image)).getDrawable());
    }

    @Test
    public void joinedTabShowsNoOldPictureForATopicWithoutOne() {
        signUp("Taro", "JP", 1);
        String token = token(YUI, "yui-secret");
        // Realm writes must happen inside a transaction. The messages go into the message database
        // so that the app counts the topics as joined.
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "messagedata");
        realm.beginTransaction();
        for (int i = 1; i <= 16; i++) {
            // the oldest one, in the last row, has no picture
            String posted = api("POST", "topics", token, "{\"title\":\"Joined " + i + "\",\"body\":\"b\",\"category_id\":2"
                    + (i == 1 ? "}" : ",\"resource_url\":\"http://localhost:18080/images/topics/osaka.jpg\"}"));
            // Extracts the first numeric "id" after the first brace; (?s) lets the patterns span
            // newlines between the status and the body.
            String id = posted.replaceAll("(?s)[^{]*\\{\\s*\"id\"\\s*:\\s*(\\d+).*", "$1");
            // Links each message to the topic's room name. created grows with i, so Joined 1 has
            // the oldest message.
            realm.createOrUpdateObjectFromJson(Message.class, jsonObject("{\"uuid\":\"m" + i + "\",\"chat_room_name\":\"chat_room_" + id + "\",\"created\":" + i + "}"));
        }
        realm.commitTransaction();
        realm.close();
        MainActivity top = topScreen();
        tapTab(top, "Joined");
        RecyclerView joined = list(top, "Joined", 16);
        // scrolled down a row at a time, so the last row reuses a row that showed a picture
        for (int step = 0; step < 8; step++) {
            settle(300);
            // Small scrolls recycle rows one at a time; a single large jump could bind a fresh row
            // and hide stale-image reuse.
            joined.scrollBy(0, 236);
        }
        settle(500);
        View title = find(joined, v -> v instanceof TextView && "JOINED 1".contentEquals(((TextView) v).getText()));
        View row = (View) title.getParent();
        while (row.getParent() != joined) row = (View) row.getParent();
        Drawable picture = ((ImageView) row.findViewById(R.id.grid_right_image)).getDrawable();
        // Neither a Glide drawable nor a crossfade TransitionDrawable may remain, which means no
        // previously loaded picture was carried over.
        assertFalse(String.valueOf(picture), picture instanceof TransitionDrawable || picture instanceof GlideDrawable);
    }

    @Test
    public void tabsBeyondTheColoursSwitchBack() {
        // Adds categories 18 and 19 to the master data; deleted_at 0 keeps them listed as tabs.
        Realm realm = Realm.getInstance(RuntimeEnvironment.getApplication(), "masterdata");
        realm.beginTransaction();
        for (int id = 18; id <= 19; id++) {
            realm.createOrUpdateObjectFromJson(Category.class, jsonObject("{\"id\":" + id + ",\"name_en\":\"Extra " + id + "\",\"deleted_at\":0}"));
        }
        realm.commitTransaction();
        realm.close();
        signUp("Taro", "JP", 1);
        MainActivity top = topScreen();
        // ten tabs and nine colours: from the tenth tab back to the ninth
        ViewGroup tabs = (ViewGroup) ((ViewGroup) top.findViewById(R.id.strip)).getChildAt(0);
        assertEquals(10, tabs.getChildCount());
        // Taps the tenth tab, then the ninth; the pager must end on index 8, proving it switched
        // back.
        tabs.getChildAt(9).performClick();
        settle(100);
        tabs.getChildAt(8).performClick();
        settle(100);
        assertEquals(8, ((ViewPager) top.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void posterIconOpensPrivateChatWithPoster() {
        signUp("Taro", "JP", 1);
        partnerPosted("Lena", "Bike tours in Berlin");
        MainActivity top = topScreen();
        tapTopic(list(top, "New", 3), "BIKE TOURS IN BERLIN");
        waitShown(top, PopupTopicDialogFragment.class).getView().findViewById(R.id.popup_topic_user_image).performClick();
        // Opening the private chat does not happen within the click, so the test polls for the
        // started activity.
        waitFor("private chat", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        UserChatActivity chat = startNext(UserChatActivity.class);
        settle(300);
        assertTrue(texts(chat.getWindow().getDecorView()).contains("Lena\n"));
        assertNull(shown(top, PopupTopicDialogFragment.class));
    }

    @Test
    public void topicOfABlockedUserIsHiddenAndOpensTheirProfile() {
        signUp("Taro", "JP", 1);
        boolean[] done = new boolean[1];
        // The one-element array is a mutable flag the lambda can set, because captured locals must
        // be effectively final.
        ApiClient.getInstance(RuntimeEnvironment.getApplication()).mute(6).subscribe(r -> done[0] = true); // Lucas, blocked in a chat
        waitFor("block", () -> done[0]);
        MainActivity top = topScreen();
        tapTab(top, "Others");
        View others = list(top, "Others", 2);
        // The blocked poster's topic keeps its row, but its title is replaced by the blocking
        // notice.
        assertEquals("K리그 이야기\nMinjun\n8 comments\nTHIS TOPIC IS FROM A USER YOU BLOCKED.\nLucas\n2 comments\n", texts(others));
        tapTopic(others, "THIS TOPIC IS FROM A USER YOU BLOCKED.");
        assertTrue(texts(waitShown(top, UserProfileDialogFragment.class).getView()).contains("Lucas\n"));
        // A blocked topic opens the poster's profile instead of the topic popup.
        assertNull(shown(top, PopupTopicDialogFragment.class));
    }

    @Test
    public void informationTopicOpensReadOnlyChatInCurrentLanguage() {
        signUp("Taro", "JP", 1);
        Context c = RuntimeEnvironment.getApplication();
        // The stored language, not the device locale, decides the language of the information
        // chat's messages.
        Settings.set(c, R.string.key_current_language, "ja"); // chosen in Settings; titles follow the device

        MainActivity info = drawer(R.id.menu_information);
        RecyclerView list = list(info, "Information", 2);
        assertTrue(texts(list), texts(list).startsWith("NEW WORDS ADDED\n1\n"));

        tapTopic(list, "WELCOME TO GLOBALCHAT");
        waitShown(info, PopupTopicDialogFragment.class).getView().findViewById(R.id.popup_topic_open).performClick();
        ChatActivity room = startNext(ChatActivity.class);
        // Waits until a "#3 " marker appears, meaning at least three messages have rendered.
        waitFor("messages", () -> texts(room.findViewById(R.id.messages_container)).contains("#3 "));
        String shown = texts(room.findViewById(R.id.messages_container));
        assertTrue(shown, shown.startsWith("GlobalChat Team\nようこそ！トピックを選んで会話に参加しましょう。\n#1 "));
        // The hidden input area makes the information chat read-only.
        assertEquals(View.GONE, room.findViewById(R.id.message_edit_container).getVisibility());

        // the "new" tab now leaves out the information topics begun before the one read
        View fresh = list(topScreen(), "New", 8);
        assertTrue(texts(fresh).contains("NEW WORDS ADDED\n"));
        assertFalse(texts(fresh).contains("WELCOME TO GLOBALCHAT"));
    }

    // ---- helpers

    private static org.json.JSONObject jsonObject(String s) {
        try {
            // Wraps the checked JSONException in an AssertionError, so callers can build JSON
            // inline and a malformed literal still fails the test.
            return new org.json.JSONObject(s);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses, so
            // the field must be declared there.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Another user who has chatted before (a Kii account whose URI the API holds) posts a topic.
     * The app's own Kii user, logged in first, stays the current one. */
    private static void partnerPosted(String nickname, String title) {
        boolean[] done = new boolean[1];
        // Logs the app's own chat account in first, so that creating the other user's account
        // afterwards leaves the app's user current.
        ChatClient.getInstance(RuntimeEnvironment.getApplication()).login().subscribe(o -> done[0] = true);
        waitFor("kii login", () -> done[0]);
        String token = new OtherUser(nickname, "DE", "").withKii().token;
        // Category 2 puts the topic in Travel; being the newest, it also heads the New tab.
        api("POST", "topics", token, "{\"title\":\"" + title + "\",\"body\":\"Join us\",\"category_id\":2,\"language\":\"en\","
                + "\"resource_url\":\"http://localhost:18080/images/topics/kyoto.jpg\"}");
    }

    /** The People screen, then the drawer item; MainActivity is single-top, so the menu comes
     * back to it as a new intent. */
    private static MainActivity drawer(int item) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Remembers the current container fragment, so the wait below can detect when it has been
        // replaced.
        Fragment people = main.get().getSupportFragmentManager().findFragmentById(R.id.container);
        // newIntent delivers the recorded intent to the same activity instance instead of building
        // a second one.
        MainActivity a = main.newIntent(next).get();
        waitFor("menu", () -> a.getSupportFragmentManager().findFragmentById(R.id.container) != people);
        return a;
    }

    static MainActivity topScreen() {
        // Menu key 0 opens the top screen directly, without going through the drawer.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("extra_menu_key", 0);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The list of the named tab, once it holds at least n topics. */
    static RecyclerView list(FragmentActivity a, String tab, int n) {
        // The tab fragment exists only once the pager instantiates it, and its view and adapter
        // fill later, hence the null checks.
        waitFor(tab, () -> {
            TopicListFragment f = tabFragment(a, tab);
            return f != null && f.getView() != null && items(f.getView().findViewById(R.id.list)) >= n;
        });
        settle(200);
        // Looked up again after settle, because the pager may have replaced the fragment in the
        // meantime.
        return tabFragment(a, tab).getView().findViewById(R.id.list);
    }

    private static TopicListFragment tabFragment(FragmentActivity a, String tab) {
        return tabFragment(a.getSupportFragmentManager(), tab);
    }

    /**
     * Depth-first search through child managers, since pager pages live inside a parent fragment;
     * the match is by list model name, not by tab position.
     */
    private static TopicListFragment tabFragment(FragmentManager fm, String tab) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof TopicListFragment && ((TopicListFragment) f).getListModel() != null
                    && tab.equals(((TopicListFragment) f).getListModel().getName())) {
                return (TopicListFragment) f;
            }
            // getFragments may contain null entries, which are skipped here.
            TopicListFragment child = f == null ? null : tabFragment(f.getChildFragmentManager(), tab);
            if (child != null) return child;
        }
        return null;
    }

    private static int items(RecyclerView list) {
        // Counts the adapter's data items, not laid-out children, so rows off screen still count.
        return list.getAdapter() == null ? 0 : ((ListAdapter<?>) list.getAdapter()).getItems().size();
    }

    /** Taps the panel of the topic titled so (its click area lies over the panel). */
    static void tapTopic(View list, String title) {
        View v = find(list, t -> t instanceof TextView && title.contentEquals(((TextView) t).getText()));
        assertNotNull(title + " in\n" + texts(list), v);
        // Walks up the ancestors and stops at the nearest one whose subtree holds a click area,
        // which selects this panel's area before a neighbouring panel's.
        for (View p = (View) v.getParent(); ; p = (View) p.getParent()) {
            // The NO_ID check comes first, because getResourceEntryName throws for an id that is
            // not a resource.
            View area = find(p, c -> c.hasOnClickListeners() && c.getId() != View.NO_ID
                    && c.getResources().getResourceEntryName(c.getId()).endsWith("click_area"));
            if (area != null) {
                area.performClick();
                settle(100);
                return;
            }
        }
    }

    static void tapTab(FragmentActivity a, String tab) {
        View v = find(a.findViewById(R.id.strip), t -> t instanceof TextView && tab.contentEquals(((TextView) t).getText()));
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        settle(100);
    }

    static View find(View root, Predicate<View> p) {
        // Hidden subtrees are skipped entirely. The search is pre-order, so the first match in
        // layout order wins, including root itself.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (p.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), p);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The added fragment of that type anywhere in the activity, or null. */
    static <T> T shown(FragmentActivity a, Class<T> type) {
        return shown(a.getSupportFragmentManager(), type);
    }

    private static <T> T shown(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            // Skipping fragments that are not added lets a dismissed dialog read as null, which
            // the assertNull checks rely on.
            if (f == null || !f.isAdded()) continue;
            if (type.isInstance(f)) return type.cast(f);
            T child = shown(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    static <T> T waitShown(FragmentActivity a, Class<T> type) {
        waitFor(type.getSimpleName(), () -> shown(a, type) != null);
        // Looked up again after the wait rather than kept from inside the lambda.
        return shown(a, type);
    }

    static String token(String username, String password) {
        // Requesting a token needs no existing token, so null is passed.
        String body = api("POST", "access_tokens", null, "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}");
        // Pulls the access_token value out of the response; if the pattern fails to match,
        // replaceAll returns the whole body unchanged.
        return body.replaceAll("(?s).*\"access_token\"\\s*:\\s*\"([^\"]+)\".*", "$1");
    }

    /** A call to the stub API (or to a full URL) as another device would make it; returns the
     * status and the body. */
    static String api(String method, String path, String token, String json) {
        // Full URLs pass through as given; any other path is prefixed with "api/".
        return http(method, path.startsWith("http") ? path : "api/" + path, token, json);
    }
}
