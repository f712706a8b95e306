/*
 * Backs the image search grid: setItems and clear change one owned list and notify the view, and
 * getView recycles cells through a tag-held ViewHolder and loads each thumbnail with Glide.
 */
package jp.co.evbelio.globalchat.search.image;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

/**
 * Grid adapter over image search results; each cell shows the result's thumbnail.
 */
public class SearchImageAdapter extends BaseAdapter {

    /**
     * The application context, taken in the constructor, is used both to inflate cells and to
     * start Glide loads.
     */
    private Context context;
    /**
     * Created once and never replaced; setItems and clear only refill or empty it, so getCount and
     * getItem always read the same list.
     */
    private List<SearchImageItem> items;

    public SearchImageAdapter(Context context) {
        this.context = context.getApplicationContext();
        this.items = new ArrayList<>();
    }

    /**
     * Replaces the shown results. The list is copied, so later changes to the caller's list are
     * not shown.
     */
    public void setItems(List<SearchImageItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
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
        // The position doubles as the id, so ids change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // With no recycled cell, a new one is inflated and its ImageView kept in the tag, so later
        // reuse skips findViewById.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.list_item_search_image, null);
            holder = new ViewHolder();
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The load below skips Glide's memory cache, so every bind, including a recycled cell's,
        // is not served from memory.
        SearchImageItem item = (SearchImageItem) getItem(position);
        // Loaded through GlideUrlFactory (WebView User-Agent), like the movie thumbnails.
        Glide.with(context).load(GlideUrlFactory.getInstance(context).create(item.getThumbnailURL()))
                .skipMemoryCache(true).centerCrop().into(holder.thumbnailView);

        return convertView;
    }

    private static class ViewHolder {
        private ImageView thumbnailView;
    }
}
