/*
 * Lays topics out in rows of mColSize cells, so the RecyclerView counts rows rather than topics,
 * and builds the click listeners that open a topic. addItems keeps the row-based change notices in
 * step with the base class's topic list. The click path checks muting, the information flag and
 * the local chat history, then shows a profile dialog, the chat screen or a popup.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import io.realm.Realm;

import java.util.Date;
import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.chat.ChatActivity;
import jp.co.evbelio.globalchat.chat.Message;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;

/**
 * Each adapter row stands for up to mColSize topics, so mColSize must be non-zero: every row count
 * divides by it, and zero would throw ArithmeticException.
 */
public abstract class TopicListAdapter extends ListAdapter<Topic> {
    private final int mColSize;

    public TopicListAdapter(final Context c, final FragmentManager manager, int colSize) {
        super(c, manager);
        this.mColSize = colSize;
    }

    /**
     * Ceiling division of topics by columns. With mColSize 3, seven topics give 7 / 3 = 2 plus 1
     * for the leftover, so 3 rows; six give exactly 2; none give 0.
     */
    private int topicSizeToItemSize(int topicSize) {
        return topicSize % mColSize == 0 ? topicSize / mColSize : topicSize / mColSize + 1;
    }

    @Override
    public int getItemCount() {
        int topicSize = getItems().size();
        return topicSizeToItemSize(topicSize);
    }

    @Override
    public void addItems(List<Topic> items) {
        // Read before super.addItems so it gives the row where the new items begin. A partly
        // filled last row takes the first new items, so it is redrawn too.
        int lastItemCount = getItemCount();
        boolean isLastRowPartial = getItems().size() % mColSize != 0;
        super.addItems(items);
        if (isLastRowPartial) {
            // With mColSize 2 and 5 topics there are 3 rows and the last is partial. Adding 3
            // topics makes 8 topics in 4 rows, so row 2 is marked changed and one row is inserted
            // at position 3. An empty list is never partial, so it only gets the insert.
            notifyItemChanged(lastItemCount - 1);
        }
        notifyItemRangeInserted(lastItemCount, getItemCount() - lastItemCount);
    }

    public View.OnClickListener createTopicClickListener(final Context c, final Topic topic) {
        return createTopicClickListener(c, topic, null);
    }

    public View.OnClickListener createTopicClickListener(final Context c, final Topic topic, final String eventName) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(MangaListAdapter.class.getName(), "Click: " + topic.getTitle());
                // A muted topic opens its author's profile instead of the topic.
                if (topic.isMuting(c)) {
                    UserProfileDialogFragment.newViewInstance(topic.getUser()).show(getFragmentManager(), UserProfileDialogFragment.class.getName());
                } else {
                    if (topic.is_information()) {
                        // Stores this information topic's start time as the read mark that the
                        // new-topics tab later sends as information_read_at.
                        TopicsFragment.saveInformationReadAt(c.getApplicationContext(), topic.getBegin_at());
                    }

                    // The Realm is closed before the branch, because only the returned Date is
                    // used after it. A non-null date means this room already has local messages,
                    // so the chat opens directly; otherwise the popup dialog comes first, with the
                    // same event name.
                    Realm realm = Realm.getInstance(c.getApplicationContext(), Message.MESSAGEDATA_FILE_NEME);
                    Date modified = Message.getLastModified(topic.getChatRoomName(), realm);
                    realm.close();
                    if (modified != null) {
                        ChatActivity.launch(c, topic, eventName);
                    } else {
                        PopupTopicDialogFragment popupDialogFragment = PopupTopicDialogFragment.newViewInstance(topic, c, eventName);
                        popupDialogFragment.show(getFragmentManager(), PopupTopicDialogFragment.class.getName());
                    }
                }
            }
        };
    }
}
