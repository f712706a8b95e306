/*
 * Lays out topics in a RecyclerView two per row. Each row view holds a left and a right cell, and
 * row r shows items r*2 and r*2+1 of the item list that the TopicListAdapter superclass holds.
 * setTopic fills one cell with the upper-cased translated title, an image, the comment count and
 * the deadline text. It also sets a click listener that the superclass builds, and tags the time
 * view with the dates the deadline text came from. The column count of 2 goes to the superclass
 * constructor and also sizes each holder's cell array.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.Date;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.TimeFormatter;

public class GridListAdapter extends TopicListAdapter {

    private static final int COL_LEFT = 0;
    private static final int COL_RIGHT = 1;
    /**
     * Used in three places: the superclass constructor, the row-to-item arithmetic and the size of
     * ItemViewHolder's array, so all three stay in step.
     */
    private static final int COL_SIZE = 2;

    public GridListAdapter(Context c, FragmentManager fragmentManager) {
        super(c, fragmentManager, COL_SIZE);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        final Context c = viewGroup.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_topic_grid, viewGroup, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int row) {
        // Row 3 maps to item 6 on the left and item 7 on the right.
        int position = row * COL_SIZE;
        setTopic((ItemViewHolder)holder, position, COL_LEFT);
        setTopic((ItemViewHolder)holder, position, COL_RIGHT);
    }

    private void setTopic(ItemViewHolder holder, int position, int col) {
        final TopicViews topicViews = holder.topicViews[col];
        // With an odd item count, the last right cell has no item: for 7 items, row 3 on the right
        // asks for index 7, which is >= 7, so it is hidden. INVISIBLE keeps its space, so the left
        // cell keeps its width.
        if (position + col >= getItems().size()) {
            topicViews.layoutView.setVisibility(View.INVISIBLE);
            return;
        }

        // Must be reset on every bind, because a recycled holder may have had this cell hidden for
        // a shorter last row.
        topicViews.layoutView.setVisibility(View.VISIBLE);
        final Topic topic = getItems().get(position + col);

        final Context c = getContext();
        final String title = topic.getTranslatedTitle(c);
        // An empty title clears the view's text.
        if (!TextUtils.isEmpty(title)) {
            topicViews.textView.setText(title.toUpperCase());
        } else {
            topicViews.textView.setText("");
        }

        // Without resource_url only a muted topic gets an image (the block drawable); others are
        // cleared of the image a recycled row last showed.
        if (!TextUtils.isEmpty(topic.getResource_url()) || topic.isMuting(c)) {
            Log.d(GridListAdapter.class.getName(),"----setTopic:"+ topic.getResource_url());
            // The block drawable wins over a resource_url when the topic is muted.
            if(topic.isMuting(c)){
                Glide.with(c).load(R.drawable.common_block_topic).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).into(topicViews.imageView);
            }else {
                // Loads the reduced image URL through the app's URL factory, shows a transparent
                // placeholder while loading, skips the memory cache and keeps the source in the
                // disk cache.
                Glide.with(c).load(GlideUrlFactory.getInstance(c).create(topic.getReducedResourceUrl())).placeholder(android.R.drawable.screen_background_light_transparent).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.SOURCE).centerCrop().into(topicViews.imageView);
            }
        } else {
            Glide.clear(topicViews.imageView);
        }
        topicViews.commentView.setText(Integer.toString(topic.getComment_num()));
        topicViews.timeView.setText(TimeFormatter.topicDeadlineTime(getContext().getResources(), topic));
        // Keeps the expiration date, the information flag and the begin date on the view itself,
        // so they can be read back from the view without the topic.
        topicViews.timeView.setTag(new TimeInfo(topic.getExpiration_at(), topic.is_information(), topic.getBegin_at()));
        // Replaced on each bind, so a recycled cell opens the topic it now shows and not the
        // previous one.
        topicViews.clickArea.setOnClickListener(createTopicClickListener(c, topic));
        Log.d(GridListAdapter.class.getName(),"----"+position +":"+col+":" +title);
    }

    public static class TimeInfo {
        public Date expirationAt;
        public boolean isInformation;
        public Date beginAt;

        public TimeInfo(Date expirationAt, boolean isInformation, Date beginAt) {
            this.expirationAt = expirationAt;
            this.isInformation = isInformation;
            this.beginAt = beginAt;
        }
    }

    /**
     * Finds both cells' views once, when the holder is created; the array slots match the col
     * values that setTopic receives.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public TopicViews[] topicViews = new TopicViews[COL_SIZE];

        public ItemViewHolder(View view) {
            super(view);
            topicViews[COL_LEFT] = new TopicViews(
                view.findViewById(R.id.grid_left_item)
                , (ImageView)view.findViewById(R.id.grid_left_image)
                , (TextView)view.findViewById(R.id.grid_left_title)
                , (TextView)view.findViewById(R.id.grid_left_comment_count)
                , (TextView)view.findViewById(R.id.grid_left_time)
                , view.findViewById(R.id.grid_left_click_area)
            );
            topicViews[COL_RIGHT] = new TopicViews(
                view.findViewById(R.id.grid_right_item)
                , (ImageView)view.findViewById(R.id.grid_right_image)
                , (TextView)view.findViewById(R.id.grid_right_title)
                , (TextView)view.findViewById(R.id.grid_right_comment_count)
                , (TextView)view.findViewById(R.id.grid_right_time)
                , view.findViewById(R.id.grid_right_click_area)
            );
        }
    }

    /**
     * Groups one cell's views so that setTopic can treat the left and right cells the same way.
     */
    public static class TopicViews {
        public View layoutView;
        public ImageView imageView;
        public TextView textView;
        public TextView commentView;
        public TextView timeView;
        public View clickArea;

        public TopicViews(
            View layoutView
            , ImageView imageView
            , TextView textView
            , TextView commentView
            , TextView timeView
            , View clickArea
        ) {
            this.layoutView = layoutView;
            this.imageView = imageView;
            this.textView = textView;
            this.commentView = commentView;
            this.timeView = timeView;
            this.clickArea = clickArea;
        }
    }
}
