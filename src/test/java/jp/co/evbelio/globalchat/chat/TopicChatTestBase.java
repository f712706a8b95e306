/*
 * Holds what the topic chat tests share. meetMike must run first: it signs Me up, logs in to Kii,
 * waits for the push registration id, creates Mike and his topic, and sets me, mike and topicId.
 * The helpers after it open the chat for a topic, read the room back from Kii, find rows, menus,
 * dialogs, text views and nested fragments, and look up analytics hits. Other writes Mike's
 * messages by saving a Kii object and then its read ACL, the step whose push the app reacts to.
 */
package jp.co.evbelio.globalchat.chat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.kii.cloud.storage.KiiACL;
import com.kii.cloud.storage.KiiACLEntry;
import com.kii.cloud.storage.KiiAnyAuthenticatedUser;
import com.kii.cloud.storage.KiiBucket;
import com.kii.cloud.storage.KiiObject;
import com.kii.cloud.storage.callback.KiiACLCallBack;
import com.kii.cloud.storage.callback.KiiObjectCallBack;
import com.kii.cloud.storage.callback.KiiQueryCallBack;
import com.kii.cloud.storage.query.KiiQuery;
import com.kii.cloud.storage.query.KiiQueryResult;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.AppTestBase;
import jp.co.evbelio.globalchat.Application;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;

/**
 * Shared set-up of the topic chat tests: this app's user (Me, Japan) in Mike's topic. Mike (US) is
 * another device: an account on the stub API and in the Kii stand-in, writing his messages into
 * his room as ChatClient.sendObject does (object, then a read ACL, whose push the app gets).
 */
abstract class TopicChatTestBase extends AppTestBase {

    /**
     * These fields are set by meetMike and stay null or 0 until it runs.
     */
    User me;
    Other mike;
    long topicId;

    /** Signs up as Me, signs in to Kii as the app does, and has Mike post a topic (null language: every language). */
    void meetMike(String myNickname, String mikesNickname, String language) throws Exception {
        me = signUp(myNickname, "JP", 1);
        // The array is the flag the login callback sets, because a lambda cannot assign a local.
        boolean[] done = new boolean[1];
        // A login error becomes an AssertionError on the callback thread.
        ChatClient.getInstance(app()).login().subscribe(o -> done[0] = true, e -> { throw new AssertionError(e); });
        // Login alone is not enough: the wait also needs the push registration id stored in the
        // private preferences.
        waitFor("Kii login", () -> done[0] && app().getSharedPreferences("globalchat.private.gcm", Context.MODE_PRIVATE)
                .getString("globalchat.registration_id", null) != null);
        mike = new Other(mikesNickname, "US");
        // The language field is added only when given. For "en" the body ends
        // ,"category_id":1,"language":"en"}, and for null it ends at "category_id":1}.
        topicId = api("POST", "topics", mike.token, "{\"title\":\"Sushi songs\",\"body\":\"I love sushi\",\"category_id\":1"
                + (language == null ? "" : ",\"language\":\"" + language + "\"") + "}").getAsJsonObject().get("id").getAsLong();
    }

    /** Opens Mike's topic as the topic screens do and waits for its messages. */
    ChatActivity openTopic(int messages) {
        ChatActivity chat = open(topic(topicId));
        // Waits for exactly this count, so a room that shows more rows than expected also fails
        // the wait.
        waitFor(messages + " messages", () -> rows(chat) == messages);
        return chat;
    }

    static ChatActivity open(Topic topic) {
        // Launches from a throwaway activity with the "from_new" source, then builds the activity
        // from the intent that was started.
        ChatActivity.launch(Robolectric.buildActivity(Activity.class).create().get(), topic, "from_new");
        return startNext(ChatActivity.class);
    }

    static Topic topic(long id) {
        Topic[] t = new Topic[1];
        // Turns the asynchronous API call into a blocking one by waiting until the callback fills
        // the one-slot array.
        ApiClient.getInstance(app()).get("topics/" + id, null, TypeToken.get(Topic.class))
                .subscribe(r -> t[0] = r.getResult(), e -> { throw new AssertionError(e); });
        waitFor("topic " + id, () -> t[0] != null);
        return t[0];
    }

    /** The messages of Mike's room, oldest first, as Kii holds them. */
    List<KiiObject> room() {
        List<List<KiiObject>> found = new ArrayList<>();
        KiiQuery query = new KiiQuery();
        // Ascending creation time makes index 0 the oldest message, which is how tests reach their
        // messages by position.
        query.sortByAsc("_created");
        mike.bucket(topicId).query(new KiiQueryCallBack<KiiObject>() {
            @Override
            public void onQueryCompleted(int token, KiiQueryResult<KiiObject> result, Exception e) {
                // The query answer is added from the callback, and the wait below returns the
                // first answer that arrives.
                found.add(result.getResult());
            }
        }, query);
        waitFor("the room", () -> !found.isEmpty());
        return found.get(0);
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static int rows(ChatActivity chat) {
        ListView list = chat.findViewById(R.id.messages_container);
        // Footers such as the share button are list items too, so they are subtracted to count
        // messages only.
        return list.getCount() - list.getFooterViewsCount();
    }

    static View row(ChatActivity chat, int position) {
        ListView list = chat.findViewById(R.id.messages_container);
        // Children are numbered from the first visible item. A row that is scrolled away makes
        // this fail, so tests scroll first.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertNotNull("row " + position + " is not shown", row);
        return row;
    }

    /** The time under a bubble. */
    static String time(KiiObject message) {
        // US locale and the default time zone, to match the time text printed under each bubble.
        return new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US).format(new Date(message.getCreatedTime()));
    }

    /** Long-presses the row's bubble and returns the menu's entries. */
    static List<String> menu(View row) {
        View bubble = row.findViewById(R.id.message_background);
        (bubble.getVisibility() == View.VISIBLE ? bubble : row.findViewById(R.id.message_image_container)).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            titles.add(items.getAdapter().getItem(i).toString());
        }
        return titles;
    }

    static void choose(View row, String title) {
        // Opens the menu again through menu() to find the index, then clicks that index in the
        // same dialog.
        int i = menu(row).indexOf(title);
        assertTrue(title + " is not offered", i >= 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, i, i);
        settle(100);
    }

    static String dialogText() {
        // "" when no dialog has been shown yet, so callers can test with contains() and need no
        // null check.
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static String clipboard() {
        return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
    }

    /** Taps the shown text view under root that has exactly this text. */
    static void tap(View root, String text) {
        TextView view = find(root, text);
        assertNotNull(text + " is not shown", view);
        view.performClick();
        settle(100);
    }

    private static TextView find(View view, String text) {
        // Hidden subtrees are skipped whole. The search goes depth first and returns the first
        // exact match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return (TextView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** The fragment of this type shown anywhere in the chat, or null. */
    static <T> T shown(ChatActivity chat, Class<T> type) {
        return shown(chat.getSupportFragmentManager().getFragments(), type);
    }

    private static <T> T shown(List<Fragment> fragments, Class<T> type) {
        for (Fragment f : fragments) {
            // Goes depth first through child fragment managers, and the first fragment of the type
            // wins.
            T found = type.isInstance(f) ? type.cast(f) : shown(f.getChildFragmentManager().getFragments(), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Whether the analytics tracker got this event. */
    static boolean hit(String category, String action) {
        for (Map<String, String> hit : Application.tracker.getHits()) {
            // &ec and &ea are the keys the tracker uses for event category and action.
            if (category.equals(hit.get("&ec")) && action.equals(hit.get("&ea"))) return true;
        }
        return false;
    }

    /** Another user on another device, with a Kii account. */
    static final class Other extends OtherUser {
        Other(String nickname, String country) {
            super(nickname, country, "");
            // Gives this user a Kii account as well, which bucket() and send() need.
            withKii();
        }

        KiiBucket bucket(long topicId) {
            // One bucket per topic, named after its id.
            return kii.bucket("chat_room_" + topicId);
        }

        KiiObject say(long topicId, String text) {
            // Type 0 is text. sayImage uses 2 and sayStamp uses 1, the types the chat tests check
            // on sent messages.
            KiiObject o = message(topicId, 0);
            o.set("message", text);
            return send(o);
        }

        KiiObject sayImage(long topicId, String url) {
            KiiObject o = message(topicId, 2);
            o.set("resource_url", url);
            return send(o);
        }

        KiiObject sayStamp(long topicId, int stamp) {
            KiiObject o = message(topicId, 1);
            o.set("resource_ids", new JSONArray().put(stamp));
            return send(o);
        }

        private KiiObject message(long topicId, int type) {
            KiiObject o = bucket(topicId).object();
            o.set("message_type", type);
            o.set("username", username);
            o.set("nickname", nickname);
            o.set("country_code", country);
            o.set("is_available", true);
            return o;
        }

        private static KiiObject send(KiiObject o) {
            // Neither save is waited for, and the callbacks are empty. Tests wait for the rows
            // instead, which appear once the ACL save's push is handled.
            o.save(new KiiObjectCallBack() {});
            KiiACL acl = o.acl();
            // Any signed-in user may read the object, which lets the app's user fetch Mike's
            // message.
            acl.putACLEntry(new KiiACLEntry(KiiAnyAuthenticatedUser.create(), KiiACL.ObjectAction.READ_EXISTING_OBJECT, true));
            acl.save(new KiiACLCallBack() {});
            return o;
        }
    }

    /** A call to the stub API as another device makes it; answers the JSON. */
    static JsonElement api(String method, String path, String token, String json) {
        // Every call goes under the api/ path. Error handling is left to json().
        return json(method, "api/" + path, token, json);
    }
}
