/*
 * Drives the topic chat screen through its media paths: stamps, library and camera photos, image
 * search, YouTube movies, the share footer and the three kinds of report. Each test seeds Mike's
 * room through the base class, opens ChatActivity, clicks its views and then checks three things.
 * These are the rows on screen, what Kii holds for the room through room(), and analytics events
 * through hit(). Loading and sending run asynchronously, so every step that starts work is
 * followed by settle or waitFor before anything is asserted. The helpers at the end resolve stamp
 * numbers and shown drawables to resource ids so rows can be compared by resource.
 */
package jp.co.evbelio.globalchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.google.android.youtube.player.YouTubePlayerSupportFragment;
import com.google.gson.JsonObject;
import com.kii.cloud.storage.KiiObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.player.YouTubePlayerDialogFragment;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.dialog.report.ReportDialogFragment;

/** Topic chat: stamps, photos, image search, YouTube, sharing and reports. */
public class TopicChatMediaTest extends TopicChatTestBase {

    /** Opens Mike's English topic after Mike has said the lines. */
    private ChatActivity openMikesTopic(String... lines) throws Exception {
        // The topic is created in English, and each line becomes one Kii message in Mike's room
        // before the screen opens.
        meetMike("Me", "Mike", "en");
        for (String line : lines) {
            mike.say(topicId, line);
        }
        // openTopic waits for exactly lines.length rows, so with no lines it returns once the room
        // shows zero rows.
        return openTopic(lines.length);
    }

    @Test
    public void sendsAStampFromTheSecondOfFourTabsOfTwenty() throws Exception {
        ChatActivity chat = openMikesTopic();
        chat.findViewById(R.id.message_stamp_button).performClick();
        View panel = chat.findViewById(R.id.select_stamp_container);
        assertEquals(View.VISIBLE, panel.getVisibility());
        RecyclerView stamps = panel.findViewById(R.id.select_stamp_recycler_view);
        int[] tabs = {R.id.select_stamp_tab_button1, R.id.select_stamp_tab_button2, R.id.select_stamp_tab_button3, R.id.select_stamp_tab_button4};
        // Visits all four tabs and then goes back to index 1, so the second tab is the one showing
        // when the stamp is picked below.
        for (int tab : new int[] {0, 1, 2, 3, 1}) {
            panel.findViewById(tabs[tab]).performClick();
            // Rows hold four stamps (image1 to image4), so position 4 is the fifth and last row of
            // a tab's twenty. Its image4 is the tab's last stamp.
            stamps.scrollToPosition(4);
            settle(100);
            View lastRow = stamps.getChildAt(stamps.getChildCount() - 1);
            // For tab index t the stamps run from 20t+1 to 20t+20. For example, tab 2 must end
            // with stamp 60 and start with stamp 41.
            assertEquals(stamp(20 * tab + 20), drawable(lastRow.findViewById(R.id.select_stamp_image4)));
            stamps.scrollToPosition(0);
            settle(100);
            assertEquals(stamp(20 * tab + 1), drawable(stamps.getChildAt(0).findViewById(R.id.select_stamp_image1)));
        }

        // With tab index 1 showing, image2 of the first row is stamp 20·1+2 = 22, the number the
        // sent message must carry.
        stamps.getChildAt(0).findViewById(R.id.select_stamp_image2).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        waitFor("the stamp", () -> rows(chat) == 1);
        assertEquals(stamp(22), drawable(row(chat, 0).findViewById(R.id.message_image)));
        KiiObject sent = room().get(0);
        // Type 1 is the stamp kind, the same value Other.sayStamp writes. resource_ids holds the
        // one stamp number as a JSON array.
        assertEquals(1, sent.getInt("message_type"));
        assertEquals("[22]", sent.getJSONArray("resource_ids", null).toString());
        assertTrue(hit("TopicChatSend", "stamp"));
    }

    @Test
    public void aRowReusedForAStampShowsTheStampNotTheOldPhotoOrAnUnknownStamp() throws Exception {
        meetMike("Me", "Mike", "en");
        mike.sayImage(topicId, "http://localhost:18080/images/topics/sushi.jpg");
        mike.sayStamp(topicId, 22);
        mike.sayStamp(topicId, 999); // a stamp from a newer version
        ChatActivity chat = openTopic(3);
        ListView list = chat.findViewById(R.id.messages_container);
        // A null convertView makes the adapter build a fresh row and start the photo load. Passing
        // that row back for position 1 imitates ListView recycling, so settle(1000) lets the slow
        // photo finish and the check proves it did not replace the stamp.
        View reused = list.getAdapter().getView(0, null, list); // the photo starts loading
        list.getAdapter().getView(1, reused, list); // the list reuses that row for the stamp
        settle(1000);
        assertEquals(stamp(22), drawable(reused.findViewById(R.id.message_image)));
        // Stamp 999 has no drawable, so the reused row must end with no image rather than keep
        // stamp 22.
        list.getAdapter().getView(2, reused, list);
        assertNull(((ImageView) reused.findViewById(R.id.message_image)).getDrawable());

        ChatActivity information = open(topic(901)); // its welcome text, stamp and picture
        ListView news = information.findViewById(R.id.messages_container);
        waitFor("the information", () -> rows(information) == 3);
        // Here the picture row (position 2) is built first and then reused for the stamp at
        // position 1, the reverse order of the check above.
        View reusedNews = news.getAdapter().getView(2, null, news);
        news.getAdapter().getView(1, reusedNews, news);
        settle(1000);
        assertEquals(stamp(3), drawable(reusedNews.findViewById(R.id.message_image)));
    }

    @Test
    public void sendsAPhotoFromTheLibraryThroughTheImageHost() throws Exception {
        ChatActivity chat = openMikesTopic();
        chat.findViewById(R.id.message_image_button).performClick();
        chat.findViewById(R.id.select_image_library_button).performClick();
        answerPicker(chat);
        waitFor("the photo", () -> rows(chat) == 1);
        KiiObject sent = room().get(0);
        // Type 2 is the image kind, matching Other.sayImage.
        assertEquals(2, sent.getInt("message_type"));
        String url = sent.getString("resource_url");
        // The URL must point into the chat image folder with a name of hex digits and dashes.
        // Fetching it proves the upload really landed and is served as JPEG.
        assertTrue(url, url.matches("http://localhost:18080/images/chat/[-0-9a-f]+\\.jpg"));
        HttpURLConnection image = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, image.getResponseCode());
        assertEquals("image/jpeg", image.getContentType());
        // The photo row shows its image container, which is also the long-press target used by
        // menu() for rows without a text bubble.
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.message_image_container).getVisibility());
        assertTrue(hit("TopicChatSend", "image"));
    }

    /** Robolectric's media scanner never calls back, so the camera branch is followed up to the scan of its photo. */
    @Test
    public void aCameraPhotoIsReadFromTheFileTheCameraWasGiven() throws Exception {
        ChatActivity chat = openMikesTopic();
        chat.findViewById(R.id.message_image_button).performClick();
        chat.findViewById(R.id.select_image_camera_button).performClick();
        // The camera button starts an activity for result whose intent wraps the capture intent
        // under EXTRA_INTENT. The capture intent names the output file the camera must write.
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Intent capture = camera.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file name is IMG_ followed by eight digits, an underscore and six digits, inside
        // Pictures/GlobalChat.
        assertTrue(output.getPath(), output.getPath().matches(".*/Pictures/GlobalChat/IMG_\\d{8}_\\d{6}\\.jpg"));

        // The result carries no data intent, so the app can only find the photo through the output
        // path it chose earlier, and that path must reach the media scanner.
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(output.getPath()));
    }

    @Test
    public void sendsAnImageFoundByImageSearch() throws Exception {
        ChatActivity chat = openMikesTopic();
        EditText query = openSearch(chat);
        query.setText("mountain");
        // Acts as the keyboard's search key on the query field.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        GridView grid = chat.findViewById(R.id.grid_view);
        waitFor("the results", () -> grid.getCount() == 3); // Mount Fuji, The Alps, Mountain trail
        // Taps the first result. The loop then waits until the preview exists and holds a drawable
        // 320 pixels wide before Decide is pressed.
        grid.performItemClick(null, 0, 0);
        waitFor("the original", () -> {
            ImageView preview = chat.findViewById(R.id.image_view);
            return preview != null && preview.getDrawable() != null && preview.getDrawable().getIntrinsicWidth() == 320;
        });
        chat.findViewById(R.id.button_decide).performClick();

        waitFor("the image", () -> rows(chat) == 1);
        // The sent URL is the first result's image.
        assertEquals("http://localhost:18080/images/search/fuji.png", room().get(0).getString("resource_url"));
        assertNull(chat.findViewById(R.id.edit_text_query)); // Decide closes the search screens
    }

    @Test
    public void sendsAYouTubeMovieAndItsBubblePlaysIt() throws Exception {
        ChatActivity chat = openMikesTopic();
        EditText query = openSearch(chat);
        query.setText("guitar");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ((TabHost) chat.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the movie tab searches the query 0.1 s after it opens
        GridView grid = chat.findViewById(R.id.grid_view);
        // texts() ends each text with a newline, so this means exactly one result title.
        waitFor("the results", () -> texts(grid).equals("Acoustic guitar basics\n"));
        grid.performItemClick(null, 0, 0);
        waitFor("the video info", () -> chat.findViewById(R.id.text_view_duration) != null
                && texts(chat.findViewById(R.id.text_view_duration)).length() > 0);
        // shown() searches child fragment managers too, which is how it finds the player fragment
        // nested in the preview.
        assertEquals("gT4rRq8pLk0", shown(chat, YouTubePlayerSupportFragment.class).getPlayer().getVideoId());
        assertEquals("Acoustic guitar basics", texts(chat.findViewById(R.id.text_view_title)).trim());
        chat.findViewById(R.id.button_decide).performClick();

        waitFor("the movie", () -> rows(chat) == 1);
        KiiObject sent = room().get(0);
        // Type 3 is the movie kind. It stores the video id plus a thumbnail URL built from that
        // id.
        assertEquals(3, sent.getInt("message_type"));
        assertEquals("gT4rRq8pLk0", sent.getString("youtube_id"));
        assertEquals("http://localhost:18080/images/youtube/gT4rRq8pLk0/maxres.jpg", sent.getString("resource_url"));
        assertEquals(View.VISIBLE, row(chat, 0).findViewById(R.id.message_play_icon).getVisibility());
        // Clicking a movie row's image opens the player dialog, and the play icon above marks such
        // rows.
        row(chat, 0).findViewById(R.id.message_image_container).performClick();
        settle(100);
        assertNotNull(shown(chat, YouTubePlayerDialogFragment.class));
    }

    @Test
    public void sharesATopicOnceItHasTwentyMessages() throws Exception {
        // Nineteen lines leave the room one short of twenty, so no share footer may exist yet.
        String[] lines = new String[19];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "line " + i;
        }
        ChatActivity chat = openMikesTopic(lines);
        ListView list = chat.findViewById(R.id.messages_container);
        assertEquals(0, list.getFooterViewsCount());
        // The twentieth message arrives by push while the screen is open. The footer must then
        // appear without reopening, and rows() subtracts footers so 20 counts messages only.
        mike.say(topicId, "line 19");
        waitFor("the share button", () -> rows(chat) == 20 && list.getFooterViewsCount() == 1);

        // Registers two text/plain ACTION_SEND handlers, so the share code finds exactly these two
        // targets.
        for (String app : new String[] {"com.facebook.katana", "jp.naver.line.android"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = app;
            info.activityInfo.name = app + ".Share";
            shadowOf(chat.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        // Scrolls to the end so the footer with share_button is attached and can be found.
        list.setSelection(list.getCount() - 1);
        settle(100);
        chat.findViewById(R.id.share_button).performClick();
        Intent chooser = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share this chat", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The first registered package becomes the chooser's main intent and the other goes into
        // EXTRA_INITIAL_INTENTS. The two get different texts: the main one just the URL, the other
        // a line of text plus the URL and a hashtag.
        Intent facebook = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals("com.facebook.katana", facebook.getPackage());
        String url = "http://localhost:18080/share/topics/" + topicId;
        assertEquals(url, facebook.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(1, others.length);
        assertEquals("Join the conversation on Global Chat!\n\n" + url + " #GlobalChat",
                ((Intent) others[0]).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reportsAMessageTheTopicAndItsUser() throws Exception {
        ChatActivity chat = openMikesTopic("Buy cheap watches");
        // The Kii _id is what the report names as target_message_id.
        String message = room().get(0).getString("_id");

        choose(row(chat, 0), "Report");
        report(chat, R.id.report_spam);
        // reportAgain files the same report as Mike, and the counts are indexed by report_type.
        // "[2,0,0]" therefore means two reports of type 0: the app's spam report and Mike's.
        assertEquals("[2,0,0]", reportAgain("{\"report_type\":0,\"target_topic_id\":" + topicId
                + ",\"target_message_id\":\"" + message + "\"}"));

        // Tapping the title opens the topic popup, whose open action leads to the report dialog
        // for the whole topic.
        chat.findViewById(R.id.toolbarTitle).performClick();
        settle(100);
        View popup = shown(chat, PopupTopicDialogFragment.class).getView();
        popup.findViewById(R.id.popup_topic_open).performClick();
        report(chat, R.id.report_unsutable);
        popup.findViewById(R.id.popup_topic_close).performClick();
        // Type 1 targets the topic alone. The spam report above is not counted here, so the counts
        // are per target.
        assertEquals("[0,2,0]", reportAgain("{\"report_type\":1,\"target_topic_id\":" + topicId + "}"));

        // The left user icon opens Mike's profile, whose report action targets the user by id as
        // type 2.
        row(chat, 0).findViewById(R.id.message_left_user_icon).performClick();
        waitFor("the profile", () -> shown(chat, UserProfileDialogFragment.class) != null);
        shown(chat, UserProfileDialogFragment.class).getView().findViewById(R.id.profile_report).performClick();
        report(chat, R.id.report_violent);
        assertEquals("[0,0,2]", reportAgain("{\"report_type\":2,\"target_user_id\":" + mike.id + "}"));
    }

    // ---- helpers

    private static EditText openSearch(ChatActivity chat) {
        chat.findViewById(R.id.message_image_button).performClick();
        chat.findViewById(R.id.select_image_search_button).performClick();
        settle(100);
        return chat.findViewById(R.id.edit_text_query);
    }

    /** Picks a reason in the report dialog and waits for the thank-you toast. */
    private static void report(ChatActivity chat, int reason) {
        settle(100);
        // Counts the toasts before the click, so the wait only passes on a toast this report
        // raised, not on one shown earlier in the test.
        int toasts = ShadowToast.shownToastCount();
        shown(chat, ReportDialogFragment.class).getView().findViewById(reason).performClick();
        waitFor("the toast", () -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Thank you. Your report has been sent.", ShadowToast.getTextOfLatestToast());
        // Lets the dialog close before the caller reports again or clicks on.
        settle(100);
    }

    /** The same report once more from Mike: the counts by reason show what the app's report was filed under. */
    private String reportAgain(String json) throws Exception {
        // Mike's token makes it a second reporter of the same target. The answer's counts array is
        // returned as its JSON text, for example "[0,2,0]".
        JsonObject answer = api("POST", "reports", mike.token, json).getAsJsonObject();
        return answer.get("report_counts_by_type").toString();
    }

    private static int stamp(int n) {
        // Two lookups: the string resource stamp_n holds a drawable name, and that name is then
        // resolved to a drawable id. stamp(22) is thus the drawable the app should show for stamp
        // 22.
        Resources res = app().getResources();
        String name = res.getString(res.getIdentifier("stamp_" + n, "string", app().getPackageName()));
        return res.getIdentifier(name, "drawable", app().getPackageName());
    }

    private static int drawable(View image) {
        // Robolectric records the resource id each drawable was made from, so an ImageView can be
        // compared with stamp(n).
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
