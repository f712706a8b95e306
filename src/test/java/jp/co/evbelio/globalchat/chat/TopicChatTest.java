/*
 * Covers reading a topic room, sending free text and replies, sending picked words that each
 * reader sees in their own language, and the long-press menu with its reply link. Tests seed the
 * room with meetMike and Other.say, open ChatActivity with openTopic, and compare row texts built
 * by texts(), which joins each shown text with a trailing newline. Server side effects are read
 * back through the room() query and the api() calls. Several tests close the screen and open the
 * topic again to check what lasts between visits.
 */
package jp.co.evbelio.globalchat.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.kii.cloud.storage.KiiObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.settings.Settings;

/** Topic chat: reading, sending free text, word translation and the long-press menu. */
public class TopicChatTest extends TopicChatTestBase {

    @Test
    public void readsTheRoomWithNicknamesFlagsAndTimesAndRefetchesOnItsPush() throws Exception {
        // Mike's nickname is stored in the marked form that the row must turn into "American Angel
        // 1" with a US flag.
        meetMike("Me", "!US!chat nickname angel!1", "en");
        KiiObject first = mike.say(topicId, "Who plays guitar?");
        ChatActivity chat = openTopic(1);
        View row = row(chat, 0);
        // A row reads nickname, message, then the message number and its creation time formatted
        // as time() does.
        assertEquals("American Angel 1\nWho plays guitar?\n#1 " + time(first) + "\n", texts(row));
        ImageView flag = row.findViewById(R.id.message_left_user_flag);
        assertEquals(R.drawable.flag_us, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("The language of this topic is English.\n", texts(chat.findViewById(R.id.messages_alert_header)));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.message_edit_container).getVisibility());
        assertTrue(hit("TopicPageView", "opening"));

        // Posting while the screen is open tests the push path: the app must fetch the room again
        // and add row two.
        KiiObject second = mike.say(topicId, "Anyone?");
        waitFor("the pushed message", () -> rows(chat) == 2);
        assertEquals("American Angel 1\nAnyone?\n#2 " + time(second) + "\n", texts(row(chat, 1)));
    }

    @Test
    public void expiredAndInformationTopicsHaveNoInputBar() throws Exception {
        meetMike("Me", "Mike", "en");
        mike.say(topicId, "Last call");
        // Finishing the topic through the API makes it expired, which must hide the input bar and
        // be tracked as "expired".
        api("PUT", "topics/finish/" + topicId, mike.token, "{}");
        ChatActivity expired = openTopic(1);
        assertEquals(View.GONE, expired.findViewById(R.id.message_edit_container).getVisibility());
        assertTrue(hit("TopicPageView", "expired"));

        ChatActivity information = open(topic(901));
        waitFor("the information", () -> texts(information.findViewById(R.id.messages_container))
                .contains("Welcome! Pick a topic and join the talk."));
        assertEquals(View.GONE, information.findViewById(R.id.message_edit_container).getVisibility());
    }

    @Test
    public void leavingBeforeTheRoomAnswersLeavesTheNextVisitWhole() throws Exception {
        meetMike("Me", "Mike", "en");
        mike.say(topicId, "Who plays guitar?");
        // Launches from a throwaway activity, then builds the started ChatActivity and tears it
        // down at once. Any room answer that comes later lands on a destroyed screen.
        ChatActivity.launch(Robolectric.buildActivity(Activity.class).create().get(), topic(topicId));
        Robolectric.buildActivity(ChatActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
                .create().start().resume().pause().stop().destroy(); // closed before the room answered
        // Gives those late callbacks time to run before the next visit.
        settle(300);
        assertTrue(texts(row(openTopic(1), 0)).startsWith("Mike\nWho plays guitar?\n"));
    }

    @Test
    public void messagesReadBeforeStayWhenTheRoomCannotBeReached() throws Exception {
        meetMike("Me", "Mike", "en");
        mike.say(topicId, "Who plays guitar?");
        openTopic(1).finish();

        api("PUT", "me", mike.token, "{\"kii_user_uri\":\"\"}"); // the topic now names no Kii user to reach
        ChatActivity again = open(topic(topicId));
        // The room fetch fails, yet the one message from the first visit must still be listed
        // under the retry dialog.
        waitFor("the retry dialog", () -> dialogText().contains("A network error occurred"));
        assertEquals(1, rows(again));
        assertTrue(texts(row(again, 0)).startsWith("Mike\nWho plays guitar?\n"));
    }

    @Test
    public void sendsFreeTextAsAReplyThenNotifiesAndExtendsTheTopic() throws Exception {
        meetMike("Me", "Mike", "en");
        // Captures the expiry before any reply, to compare with the value after it.
        String expiry = api("GET", "topics/" + topicId, mike.token, null).getAsJsonObject().get("expiration_at").getAsString();
        KiiObject question = mike.say(topicId, "Who plays guitar?");
        settle(1000); // the reply comes a second after the post, so that a day from it is later than the expiry
        ChatActivity chat = openTopic(1);
        // Reply puts "#1 " in the field, and the text typed after it is sent as a reply to message
        // one.
        choose(row(chat, 0), "Reply");
        EditText edit = chat.findViewById(R.id.message_edit);
        assertEquals("#1 ", edit.getText().toString());
        edit.append("I do");
        chat.findViewById(R.id.chat_send_button).performClick();
        // The message shows once its read ACL is saved: that save's push makes the app fetch it.
        waitFor("my message", () -> rows(chat) == 2);
        KiiObject mine = room().get(1);
        assertEquals("Reply to #1\nI do\n#2 " + time(mine) + "\n", texts(row(chat, 1)));
        // Builds one string of six fields so a single assert shows them all. reply_uuid must be
        // the question's Kii _id.
        assertEquals(me.getUsername() + " Me JP en " + question.getString("_id") + " true", mine.getString("username") + " "
                + mine.getString("nickname") + " " + mine.getString("country_code") + " " + mine.getString("language") + " "
                + mine.getString("reply_uuid") + " " + mine.getBoolean("is_available"));

        // Mike, the owner, is told of a comment (2) and of a reply (3); the topic counts 2 and lasts a day from now.
        waitFor("the notifications", () -> notifyTypes().size() == 2);
        assertTrue(notifyTypes().containsAll(List.of(2, 3)));
        JsonObject topic = api("GET", "topics/" + topicId, mike.token, null).getAsJsonObject();
        assertEquals(2, topic.get("comment_num").getAsInt());
        // A plain string comparison, so it only proves extension as long as the API's date strings
        // sort in time order.
        assertTrue(topic.get("expiration_at").getAsString().compareTo(expiry) > 0);

        // 145 characters exceed the limit, which must raise the dialog and disable sending.
        edit.setText(new String(new char[145]).replace('\0', 'a'));
        waitFor("the limit message", () -> dialogText().contains("You have reached the maximum number of characters."));
        assertFalse(chat.findViewById(R.id.chat_send_button).isEnabled());
    }

    @Test
    public void aHashThatIsNoMessageNumberIsSentAsPlainText() throws Exception {
        meetMike("Me", "Mike", "en");
        mike.say(topicId, "Who plays guitar?");
        ChatActivity chat = openTopic(1);
        EditText edit = chat.findViewById(R.id.message_edit);
        View send = chat.findViewById(R.id.chat_send_button);
        edit.setText("#1");
        // A bare message reference with nothing after it, with or without the space, may not be
        // sent.
        assertFalse(send.isEnabled());
        edit.setText("#1 ");
        assertFalse(send.isEnabled());
        // The room has only message one, so "#7" refers to nothing and the text goes out with no
        // reply_uuid.
        edit.setText("#7 songs");
        send.performClick();
        waitFor("my message", () -> rows(chat) == 2);
        assertTrue(texts(row(chat, 1)).startsWith("#7 songs\n#2 "));
        assertNull(room().get(1).getString("reply_uuid"));
    }

    @Test
    public void withoutANicknameTheUserPostsUnderOneMadeForTheRoomAndKeepsIt() throws Exception {
        // An empty nickname for Me makes the app make one for this room on the first post.
        meetMike("", "Mike", "en");
        ChatActivity chat = openTopic(0);
        ((EditText) chat.findViewById(R.id.message_edit)).setText("Hi");
        chat.findViewById(R.id.chat_send_button).performClick();
        waitFor("my message", () -> rows(chat) == 1);
        String nickname = room().get(0).getString("nickname");
        // The made nickname carries Me's country, JP, in the same marked form Mike's uses.
        assertTrue(nickname, nickname.matches("!JP!chat nickname [a-z ]+!1"));
        chat.finish();

        ChatActivity again = openTopic(1);
        ((EditText) again.findViewById(R.id.message_edit)).setText("Again");
        again.findViewById(R.id.chat_send_button).performClick();
        waitFor("my message", () -> rows(again) == 2);
        // The second visit must reuse the nickname stored from the first, not make a new one.
        assertEquals(nickname, room().get(1).getString("nickname"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void picksWordsAndEachReaderSeesThemInTheirLanguage() throws Exception {
        // Null language opens the topic to every language. In this case the screen offers word
        // picking in place of free text, and the text send button stays gone.
        meetMike("Me", "Mike", null);
        ChatActivity chat = openTopic(0);
        assertEquals(View.GONE, chat.findViewById(R.id.chat_send_button).getVisibility());
        EditText edit = chat.findViewById(R.id.message_edit);
        View words = chat.findViewById(R.id.select_word_container);
        View preview = words.findViewById(R.id.select_word_preview_text);
        edit.setText("ね");
        waitFor("the candidates", () -> texts(words.findViewById(R.id.select_word_recycler_view)).equals("猫\n眠い\n寝る\n"));
        // Tapping a candidate adds it to the preview. Later edits keep searching, and the picked
        // words build up in order.
        tap(words, "猫");
        edit.setText("ね");
        edit.setText(""); // cleared before that search answers: its words must not come back
        settle(300);
        assertEquals("", texts(words.findViewById(R.id.select_word_recycler_view)));
        edit.setText("すし"); // a single candidate read as typed is chosen at once
        waitFor("the preview", () -> texts(preview).equals("猫 寿司\n"));
        // A backspace in the empty field removes the last picked word: "猫 寿司" goes back to "猫".
        edit.onCreateInputConnection(new EditorInfo()).deleteSurroundingText(1, 0); // backspace in the empty field
        assertEquals("猫\n", texts(preview));
        edit.setText("すし");
        waitFor("the preview", () -> texts(preview).equals("猫 寿司\n"));
        words.findViewById(R.id.select_word_send_button).performClick();
        waitFor("my message", () -> rows(chat) == 1);
        assertTrue(texts(row(chat, 0)).startsWith("猫 寿司\n#1 "));
        KiiObject sent = room().get(0);
        // Words are sent as ids together with the sender's language, which lets each reader's app
        // show them in its own language.
        assertEquals("[13,62] ja", sent.getJSONArray("resource_ids", null) + " " + sent.getString("original_language"));
        chat.finish();

        // Changing the current language and opening again must render the same ids in Korean, then
        // in English.
        Settings.set(app(), R.string.key_current_language, "ko");
        ChatActivity korean = openTopic(1);
        assertTrue(texts(row(korean, 0)).startsWith("고양이 초밥\n"));
        korean.finish();
        Settings.set(app(), R.string.key_current_language, "en");
        assertTrue(texts(row(openTopic(1), 0)).startsWith("cat sushi\n"));
    }

    @Test
    @Config(qualifiers = "ja")
    public void longPressShowsTheOriginalCopiesAndRepliesWithWordsThenTheLinkLeadsBack() throws Exception {
        meetMike("Me", "Mike", null);
        // Mike's room starts as his app made it: the topic's image, then its body.
        mike.sayImage(topicId, "http://localhost:18080/images/topics/sushi.jpg");
        KiiObject body = mike.say(topicId, "I love sushi");
        // Twelve more lines make fourteen messages. That is enough that the reply link must scroll
        // the list back to message two.
        for (int i = 0; i < 12; i++) {
            mike.say(topicId, "more " + i);
        }
        ChatActivity chat = openTopic(14);
        ListView list = chat.findViewById(R.id.messages_container);
        // Brings position 1 into view, because row() only reaches attached children.
        list.setSelection(1);
        settle(100);
        assertTrue(texts(row(chat, 1)).startsWith("Mike\nI love 寿司\n#2 "));
        // The menu must hold these five entries in this order, for a text row written by someone
        // else.
        assertEquals(List.of("Reply", "Show original", "Show all originals", "Report", "Copy"), menu(row(chat, 1)));
        choose(row(chat, 1), "Show original");
        // Show original adds the original text under the rendered one, after a blank line.
        assertTrue(texts(row(chat, 1)).startsWith("Mike\nI love 寿司\n\nI love sushi\n#2 "));
        choose(row(chat, 1), "Copy");
        assertEquals("I love 寿司\n\nI love sushi", clipboard());

        choose(row(chat, 1), "Reply");
        View words = chat.findViewById(R.id.select_word_container);
        ((EditText) chat.findViewById(R.id.message_edit)).setText("ねこ");
        // Replying with picked words puts "#2 " before them in the preview.
        waitFor("the preview", () -> texts(words.findViewById(R.id.select_word_preview_text)).equals("#2 猫\n"));
        words.findViewById(R.id.select_word_send_button).performClick();
        waitFor("my reply", () -> rows(chat) == 15);
        assertTrue(texts(row(chat, 14)).startsWith("Reply to #2\n猫\n#15 "));
        assertEquals(body.getString("_id"), room().get(14).getString("reply_uuid"));

        // Tapping "Reply to #2" scrolls to message two. It shows the back bar and makes the input
        // bar invisible, and the back button returns to the end.
        row(chat, 14).findViewById(R.id.message_reply_text).performClick();
        settle(100);
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.reply_back_container).getVisibility());
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.message_edit_container).getVisibility());
        chat.findViewById(R.id.reply_back_button).performClick();
        settle(100);
        assertEquals(14, list.getLastVisiblePosition());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.message_edit_container).getVisibility());
    }

    /** The kinds of the notifications Mike has. */
    private List<Integer> notifyTypes() {
        // Checked exceptions from api() become AssertionError, so this can be called inside
        // waitFor conditions.
        List<Integer> types = new ArrayList<>();
        try {
            for (JsonElement n : api("GET", "notifications", mike.token, null).getAsJsonArray()) {
                types.add(n.getAsJsonObject().get("notify_type").getAsInt());
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return types;
    }
}
