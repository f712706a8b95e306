/*
 * Feeds notification rows to a list view, showing at most five until showAll is called. Each row's
 * background marks unread items through Notification.isRead. Its icon is a user avatar or topic
 * image chosen by notify_type, loaded with Glide and cropped to a circle, and its text is the HTML
 * body from getBody. Rows are recycled through a ViewHolder kept in the view's tag.
 */
package jp.co.evbelio.globalchat.dialog.notification;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.GlideUrlFactory;

public class NotificationDialogAdapter extends BaseAdapter {

    private Context context;
    private List<Notification> items;
    private boolean isShowAll;
    public static final int PRE_SHOW_ITEM_COUNT = 5;

    public NotificationDialogAdapter(Context context, List<Notification> items) {
        this.context = context;
        // Copied, so later changes to the caller's list do not alter counts or positions here.
        this.items = new ArrayList<>(items);
        this.isShowAll = false;
    }

    /**
     * Lifts the five-row cap; notifyDataSetChanged makes the list query getCount again and draw
     * the remaining rows.
     */
    public void showAll() {
        this.isShowAll = true;
        this.notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        // With 8 items, this returns 5 before showAll and 8 after; with 3 items it returns 3
        // either way.
        return isShowAll ? this.items.size() : Math.min(PRE_SHOW_ITEM_COUNT, this.items.size());
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id; the list is fixed after construction, so positions stay
        // stable.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A null convertView means there is no recycled row, so a new one is inflated and its
        // views are cached in a ViewHolder stored as the tag, which later calls read back.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.fragment_dialog_notification_item, null);
            holder = new ViewHolder();
            holder.iconImageView = (ImageView) convertView.findViewById(R.id.image_view_icon);
            holder.contentTextView = (TextView) convertView.findViewById(R.id.text_view_content);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Notification notification = (Notification) getItem(position);
        {
            Context c = context.getApplicationContext();

            if (!notification.isRead(c)) {
                // Unread rows get a light grey background and read rows get white; both branches
                // set a color because a recycled row may carry the other one.
                convertView.setBackgroundColor(Color.rgb(240, 240, 240));
            } else {
                convertView.setBackgroundColor(Color.WHITE);
            }

            // Icon
            switch (notification.getNotify_type()) {
                // Private messages show the user's reduced image with a name-based default icon as
                // placeholder, cached on disk and cropped to a circle.
                case Notification.NOTIFY_TYPE_PRIVATE_MESSAGE: {
                    User user = notification.getTarget_user();
                    Glide.with(c)
                            .load(user.getReducedImageUrl())
                            .placeholder(user.getDefaultIconForUsername(c))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .bitmapTransform(new CropCircleTransformation(c))
                            .into(holder.iconImageView);
                }
                break;
                // Both topic-related types use the topic's reduced image, passed through
                // GlideUrlFactory and shown with no placeholder.
                case Notification.NOTIFY_TYPE_OWN_TOPIC_MESSAGE:
                case Notification.NOTIFY_TYPE_REPLY_MESSAGE:
                    Topic topic = notification.getTarget_topic();
                    Glide.with(c)
                            .load(GlideUrlFactory.getInstance(c).create(topic.getReducedResourceUrl()))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .bitmapTransform(new CropCircleTransformation(c))
                            .into(holder.iconImageView);
                    break;
            }

            // Content
            holder.contentTextView.setText(Html.fromHtml(notification.getBody(context)), TextView.BufferType.SPANNABLE);
        }

        return convertView;
    }

    /**
     * Caches a row's two child views so getView does not look them up again on each recycle.
     */
    private static class ViewHolder {
        private ImageView iconImageView;
        private TextView contentTextView;
    }
}
