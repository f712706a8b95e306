/*
 * Backs a grid of YouTube search results. It binds each item's thumbnail and title into a recycled
 * row view, and asks its listener for the next page when the last row is drawn. The owner pushes
 * data in through setItems (replace), addItems (append) or clear. Each of these also records
 * whether another page exists and re-arms the next-page request. getView fires that request at
 * most once until one of those three is called again.
 */
package jp.co.evbelio.globalchat.search.movie;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;
import jp.co.evbelio.globalchat.youtube.YouTubeItem;

public class SearchMovieAdapter extends BaseAdapter {

    private Context context;
    private List<YouTubeItem> items;
    private OnSearchNextListener onSearchNextListener;
    /**
     * True when the last loaded page came with a next-page token; while false, reaching the end
     * requests nothing.
     */
    private boolean hasNextPage;
    /**
     * Set when a next-page request is fired and cleared only by addItems, setItems or clear, so
     * after a failed request scrolling alone will not request again.
     */
    private boolean isSearchNext;

    public SearchMovieAdapter(Context context, OnSearchNextListener onSearchNextListener) {
        // Only the application context is kept; it is also the context used for inflating rows and
        // for Glide.
        this.context = context.getApplicationContext();
        this.items = new ArrayList<>();
        this.onSearchNextListener = onSearchNextListener;
        this.hasNextPage = false;
        this.isSearchNext = false;
    }

    public void addItems(List<YouTubeItem> items, boolean hasNextPage) {
        this.items.addAll(items);
        this.hasNextPage = hasNextPage;
        this.isSearchNext = false;
        notifyDataSetChanged();
    }

    public void setItems(List<YouTubeItem> items, boolean hasNextPage) {
        this.items.clear();
        this.items.addAll(items);
        this.hasNextPage = hasNextPage;
        this.isSearchNext = false;
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        hasNextPage = false;
        isSearchNext = false;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Example: with 20 items and hasNextPage true, drawing position 19 sets isSearchNext and
        // calls onSearchNext once; redrawing position 19 before new data arrives fires nothing.
        if (hasNextPage && !isSearchNext) {
            if (position == getCount() - 1) {
                isSearchNext = true;
                if (onSearchNextListener != null) {
                    onSearchNextListener.onSearchNext();
                }
            }
        }

        ViewHolder holder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_search_movie_item, null);
            holder = new ViewHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail_view);
            holder.titleTextView = (TextView) convertView.findViewById(R.id.text_view_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        YouTubeItem item = (YouTubeItem) getItem(position);
        // The thumbnail URL goes through GlideUrlFactory, skips Glide's memory cache and is scaled
        // with fitCenter into the recycled ImageView.
        Glide.with(context).load(GlideUrlFactory.getInstance(context).create(item.getThumbnailURL()))
                .skipMemoryCache(true).fitCenter().into(holder.thumbnailView);
        holder.titleTextView.setText(item.getTitle());

        return convertView;
    }

    private static class ViewHolder {
        private ImageView thumbnailView;
        private TextView titleTextView;
    }

    public interface OnSearchNextListener {
        public void onSearchNext();
    }
}
