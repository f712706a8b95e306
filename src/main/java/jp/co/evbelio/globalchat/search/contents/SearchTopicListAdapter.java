/*
 * Binds topic search results into rows showing the translated title and a blue or gray icon, and
 * opens a topic popup dialog when a row is tapped. Items come from the inherited list, and the
 * dialog is shown with the adapter's fragment manager.
 */
package jp.co.evbelio.globalchat.search.contents;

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

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.popup.PopupTopicDialogFragment;
import jp.co.evbelio.globalchat.topics.MangaListAdapter;
import jp.co.evbelio.globalchat.topics.Topic;

/**
 * トピック検索結果のアダプタクラス.
 */
public class SearchTopicListAdapter extends ListAdapter<Topic> {

    public SearchTopicListAdapter(Context c, FragmentManager fragmentManager) {
        super(c, fragmentManager);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_search_topic, parent, false);
        // Every holder created here is an ItemViewHolder, which is what the cast in
        // onBindViewHolder relies on.
        return new SearchTopicListAdapter.ItemViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setTopic((ItemViewHolder) holder, position);
    }

    private void setTopic(ItemViewHolder holder, int position) {
        Topic topic = getItems().get(position);
        Context c = getContext();
        String title = topic.getTranslatedTitle(c);
        // Empty text is set explicitly so that a recycled row does not keep an earlier topic's
        // title.
        if (!TextUtils.isEmpty(title)) {
            holder.textView.setText(title);
        } else {
            holder.textView.setText("");
        }
        // No expiration shows gray. Otherwise the icon is blue while the expiration is now or
        // later and gray after it, e.g. an expiry one minute ago gives gray.
        if(topic.getExpiration_at() == null){
                holder.iconView.setImageResource(R.drawable.common_theme_gray_icon);
        } else {
            holder.iconView.setImageResource(topic.getExpiration_at().getTime() >= System.currentTimeMillis() ? R.drawable.common_theme_blue_icon : R.drawable.common_theme_gray_icon);
        }


        // A new listener on each bind replaces the one the recycled row had, so a tap opens the
        // topic bound now.
        View.OnClickListener listener = createTopicClickListener(c,topic);
        holder.clickArea.setOnClickListener(listener);

        Log.d(SearchTopicListAdapter.class.getName(), "----" + position + "::" + title);
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView textView;
        View clickArea;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.iconView = (ImageView) itemView.findViewById(R.id.topic_image);
            this.textView = (TextView) itemView.findViewById(R.id.topic_text);
            this.clickArea = itemView.findViewById(R.id.topic_click_area);
        }
    }

    /**
     * The dialog is built from the captured topic and context and shown with getFragmentManager(),
     * tagged with the dialog class name.
     */
    public View.OnClickListener createTopicClickListener(final Context c, final Topic topic) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(MangaListAdapter.class.getName(), "----click" + topic.getTitle());
                PopupTopicDialogFragment popupDialogFragment = PopupTopicDialogFragment.newViewInstance(topic, c);
                popupDialogFragment.show(getFragmentManager(), PopupTopicDialogFragment.class.getName());
            }
        };
    }
}
