/*
 * Binds a two-column grid of topics in which each RecyclerView row holds two topic cells, so row i
 * shows the superclass's items 2i and 2i+1. The slot right after the last topic becomes a "create
 * topic" cell, whose click replaces the parent screen's full-screen container with
 * PostTopicFragment. ItemViewHolder looks up each column's views once and keeps them in a
 * TopicViews pair, and setTopic picks the hidden, create or topic state for each cell on every
 * bind. Clicks on real topics use the listener built by the superclass.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.GridListAdapter;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.topics.TopicListAdapter;
import jp.co.evbelio.globalchat.topics.post.PostTopicFragment;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.utils.TimeFormatter;

/**
 * Each adapter position is a row of COL_SIZE cells, so adapter positions and topic indices differ
 * by that factor.
 */
public class MyGridListAdapter extends TopicListAdapter {

    private static final int COL_LEFT = 0;
    private static final int COL_RIGHT = 1;
    private static final int COL_SIZE = 2;

    /**
     * Manager of the host screen, used only by the create cell so the post screen fills the outer
     * container instead of one inside this list.
     */
    private final FragmentManager mParentManager;

    public MyGridListAdapter(Context c, FragmentManager childManager, FragmentManager parentManager) {
        // The child manager and the column count go to the superclass.
        super(c, childManager, COL_SIZE);
        mParentManager = parentManager;
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        Context c = viewGroup.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_topic_grid, viewGroup, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Row i starts at topic i * 2, so row 3 binds topics 6 (left) and 7 (right).
        int position = i * COL_SIZE;
        // Both columns are bound on every call because a reused holder may still show another
        // row's cells.
        setTopic((ItemViewHolder) holder, position, COL_LEFT);
        setTopic((ItemViewHolder) holder, position, COL_RIGHT);
    }

    @Override
    public int getItemCount() {
        int count = super.getItemCount();
        // With an even topic count every row is full, so the create slot at index size needs one
        // more row. With 4 topics, slot 4 is the left cell of a new row 2 and slot 5 stays hidden.
        // With 5 topics, slot 5 is the free right cell of row 2 and no row is added.
        if (getItems().size() % COL_SIZE == 0) {
            count += 1; // [トピックを作る]ボタンを表示するため
        }
        Log.d(MyGridListAdapter.class.getName(), "----itemCount:" + getItems().size() + ":" + count);

        return count;
    }

    /**
     * The slot is position + index: above the topic count the cell is hidden, equal to it the
     * create cell is shown, and below it that topic is shown.
     */
    private void setTopic(ItemViewHolder holder, int position, int index) {
        TopicViews topicViews = holder.topicViews[index];
        if (position + index > getItems().size()) {
            // INVISIBLE rather than GONE keeps the empty cell's space, so the row's layout does
            // not change.
            topicViews.layoutView.setVisibility(View.INVISIBLE);
        } else {
            topicViews.layoutView.setVisibility(View.VISIBLE);
            if (position + index == getItems().size()) {
                // [トピック作成ボタン]
                topicViews.textView.setVisibility(View.INVISIBLE);
                topicViews.imageView.setVisibility(View.INVISIBLE);
                topicViews.timeView.setVisibility(View.INVISIBLE);
                topicViews.createIconView.setVisibility(View.VISIBLE);
                topicViews.createTextView.setVisibility(View.VISIBLE);
                topicViews.commentView.setVisibility(View.INVISIBLE);
                topicViews.titleDividerView.setVisibility(View.INVISIBLE);
                topicViews.footerDividerView.setVisibility(View.INVISIBLE);

                // The listener is set again on every bind, so a reused cell drops whatever action
                // it last had.
                topicViews.clickArea.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentTransaction transaction = mParentManager.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.replace(
                                R.id.fullscreen_container,
                                PostTopicFragment.newInstance(),
                                PostTopicFragment.class.getName());
                        // The class name serves as both fragment tag and back-stack entry, and the
                        // back-stack entry lets Back return to this grid.
                        transaction.addToBackStack(PostTopicFragment.class.getName());
                        transaction.commit();
                    }
                });

            } else {
                // Every view is made visible again because the holder may last have been the
                // create cell, which hid them.
                topicViews.textView.setVisibility(View.VISIBLE);
                topicViews.imageView.setVisibility(View.VISIBLE);
                topicViews.timeView.setVisibility(View.VISIBLE);
                // GONE rather than INVISIBLE, so the create icon and text take no room inside a
                // topic cell.
                topicViews.createIconView.setVisibility(View.GONE);
                topicViews.createTextView.setVisibility(View.GONE);
                topicViews.commentView.setVisibility(View.VISIBLE);
                topicViews.titleDividerView.setVisibility(View.VISIBLE);
                topicViews.footerDividerView.setVisibility(View.VISIBLE);

                final Topic topic = getItems().get(position + index);
                Context c = getContext();

                String title = topic.getTranslatedTitle(c);
                // An empty title leaves the text view unchanged; otherwise it is shown in upper
                // case.
                if (!TextUtils.isEmpty(title)) {
                    topicViews.textView.setText(title.toUpperCase());
                }
                if (!TextUtils.isEmpty(topic.getResource_url())) {
                    Log.d(MyGridListAdapter.class.getName(), "----setTopic:" + topic.getResource_url());

                    // A muted topic shows the block drawable in place of its own image, still
                    // loaded through Glide so it replaces any request pending on this view.
                    if (topic.isMuting(c)) {
                        Glide.with(c)
                                .load(R.drawable.common_block_topic)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .into(topicViews.imageView);
                    } else {
                        // Loads the reduced-size image through the URL built by GlideUrlFactory,
                        // cropped to fill the cell.
                        Glide.with(c)
                                .load(GlideUrlFactory.getInstance(c).create(topic.getReducedResourceUrl()))
                                .placeholder(android.R.drawable.screen_background_light_transparent) // 透過色を読み込み中の表示にする
                                .skipMemoryCache(true) // メモリキャッシュ使わない
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE) // 一度読み込んだものはキャッシュする
                                .centerCrop()
                                .into(topicViews.imageView);
                    }
                } else {
                    // With no image URL, clearing cancels any pending load and removes the image a
                    // reused holder may still display.
                    Glide.clear(topicViews.imageView);
                }

                topicViews.commentView.setText(Integer.toString(topic.getComment_num()));

                topicViews.timeView.setText(
                        TimeFormatter.topicDeadlineTime(getContext().getResources(), topic));

                // The values the deadline text was built from are attached to the view as its tag,
                // so they travel with the view through recycling.
                topicViews.timeView.setTag(new GridListAdapter.TimeInfo(
                        topic.getExpiration_at(), topic.is_information(), topic.getBegin_at()));

                // Replaces the create action a reused cell may still carry with the superclass's
                // listener for this topic.
                topicViews.clickArea.setOnClickListener(createTopicClickListener(c, topic));

                Log.d(MyGridListAdapter.class.getName(), "----" + position + ":" + index + ":" + title);
            }
        }
    }

    /**
     * Holds both cells of one grid row; the inflated row layout must contain every grid_left_* and
     * grid_right_* id looked up here.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        /**
         * Index COL_LEFT holds the left cell's views and COL_RIGHT the right cell's; setTopic
         * selects one by its index argument.
         */
        public TopicViews[] topicViews = new TopicViews[COL_SIZE];

        public ItemViewHolder(View itemView) {
            super(itemView);

            // The lookups run once per inflated row, not on every bind.
            topicViews[COL_LEFT] = new TopicViews(
                    itemView.findViewById(R.id.grid_left_item),
                    (ImageView) itemView.findViewById(R.id.grid_left_image),
                    (TextView) itemView.findViewById(R.id.grid_left_title),
                    (TextView) itemView.findViewById(R.id.grid_left_comment_count),
                    (TextView) itemView.findViewById(R.id.grid_left_time),
                    itemView.findViewById(R.id.grid_left_title_divider),
                    itemView.findViewById(R.id.grid_left_footer_divider),
                    itemView.findViewById(R.id.grid_left_create_icon),
                    itemView.findViewById(R.id.grid_left_create_text),
                    itemView.findViewById(R.id.grid_left_click_area));
            topicViews[COL_RIGHT] = new TopicViews(
                    itemView.findViewById(R.id.grid_right_item),
                    (ImageView) itemView.findViewById(R.id.grid_right_image),
                    (TextView) itemView.findViewById(R.id.grid_right_title),
                    (TextView) itemView.findViewById(R.id.grid_right_comment_count),
                    (TextView) itemView.findViewById(R.id.grid_right_time),
                    itemView.findViewById(R.id.grid_right_title_divider),
                    itemView.findViewById(R.id.grid_right_footer_divider),
                    itemView.findViewById(R.id.grid_right_create_icon),
                    itemView.findViewById(R.id.grid_right_create_text),
                    itemView.findViewById(R.id.grid_right_click_area));
        }
    }

    /**
     * Plain holder for the views of one grid cell, filled once by ItemViewHolder and changed only
     * by setTopic.
     */
    public static class TopicViews {
        public View layoutView;
        public ImageView imageView;
        public TextView textView;
        public TextView commentView;
        public TextView timeView;
        public View titleDividerView;
        public View footerDividerView;
        public View createIconView;
        public View createTextView;
        public View clickArea;

        public TopicViews(View layoutView, ImageView imageView, TextView textView, TextView commentView, TextView timeView, View titleDividerView, View footerDividerView, View createIconView, View createTextView, View clickArea) {
            this.layoutView = layoutView;
            this.imageView = imageView;
            this.textView = textView;
            this.commentView = commentView;
            this.timeView = timeView;
            this.titleDividerView = titleDividerView;
            this.footerDividerView = footerDividerView;
            this.createIconView = createIconView;
            this.createTextView = createTextView;
            this.clickArea = clickArea;
        }
    }
}
