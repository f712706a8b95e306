/*
 * Shows a list of users in a RecyclerView, each row with a circular-cropped avatar loaded by
 * Glide, a country flag and a nickname. At most one row is expanded at a time: mSelectedPosition
 * holds its index, tapping the avatar of a collapsed row sets it and rebinds every row, and
 * onScroll or setItems clears it. In the expanded row the comment is shown, and taps on the
 * avatar, the comment or the chat button call showChat. showChat creates a private chat room
 * through ChatClient and then opens UserChatActivity, provided the activity still exists.
 */
package jp.co.evbelio.globalchat.globe;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.ChatClient;
import jp.co.evbelio.globalchat.chat.UserChatActivity;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.Observer;

/**
 * List Adapter for Globe tab
 */
public class GlobeUserListAdapter extends ListAdapter<User> {

    /**
     * Held weakly so the adapter does not keep the activity alive; showChat checks it both before
     * the room request and after the room is made.
     */
    private final WeakReference<Activity> mActivityReference;
    /**
     * Index into getItems() of the expanded row, or -1 when no row is expanded.
     */
    private int mSelectedPosition = -1;
    private boolean mUpdating = false;
    private OnSelectItemListener mListener;
    /**
     * One circle-crop transformation, built in the constructor and shared by every avatar load.
     */
    private final CropCircleTransformation mTrans;

    public GlobeUserListAdapter(Context c, FragmentManager fm, Activity a) {
        super(c, fm);
        mActivityReference = new WeakReference<>(a);
        mTrans = new CropCircleTransformation(c);
    }

    public void setOnSelectItemListener(OnSelectItemListener listener) {
        mListener = listener;
    }

    /**
     * Collapses the expanded row, if there is one. Rebinding every row lets the formerly expanded
     * row hide its comment and button; nothing happens when no row is expanded.
     */
    public void onScroll() {
        if (mSelectedPosition >= 0) {
            mSelectedPosition = -1;
            notifyDataSetChanged();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_globe_user, parent, false);
        return new GlobeUserListAdapter.ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setUser((ItemViewHolder)holder, position);
    }

    private void setUser(ItemViewHolder holder, final int position) {
        // Application context for Glide, the flag lookup and strings, so the image requests are
        // tied to the application rather than to a screen.
        final Context c = getContext().getApplicationContext();
        final User user = getItems().get(position);

        // Loads the reduced avatar image and shows the username-based default icon until it
        // arrives. The image is cached on disk and cropped to a circle.
        Glide.with(c)
                .load(user.getReducedImageUrl())
                .placeholder(user.getDefaultIconForUsername(c))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(mTrans)
                .into(holder.imageView);
        holder.flagView.setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(c, user.getCountry_code()));
        holder.nameView.setText(user.getNicknameOrDefault(c));

        // Holders are recycled, so both branches set the visibility of the comment and the button,
        // and a row bound after the expanded one shows neither.
        if (position == mSelectedPosition) {
            holder.commentView.setText(TextUtils.isEmpty(user.getComment()) ? c.getString(R.string.globe_user_no_profile) : user.getComment());
            holder.commentView.setVisibility(View.VISIBLE);
            // For the signed-in user's own row (same id) the button is hidden, while the avatar
            // and comment still call showChat.
            if (User.currentUser(c).getId() == user.getId()) {
                holder.followButton.setVisibility(View.GONE);
            } else {
                holder.followButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChat(user);
                    }
                });
                holder.followButton.setVisibility(View.VISIBLE);
            }
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChat(user);
                }
            });
            holder.commentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChat(user);
                }
            });
        } else {
            holder.commentView.setVisibility(View.GONE);
            holder.followButton.setVisibility(View.GONE);
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: with row 2 expanded, tapping row 5's avatar sets 5. The rebind
                    // collapses row 2 and expands row 5, and the listener is then told index 5.
                    mSelectedPosition = position;
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onSelectItem(position);
                    }
                }
            });
        }
    }

    /**
     * Does nothing when the activity is gone. On failure of the room request a network error toast
     * is shown, each emitted item launches the chat screen, and completion does nothing.
     */
    private void showChat(final User user) {
        if (mActivityReference.get() != null) {
            ChatClient client = ChatClient.getInstance(getContext());
            client.createPrivateChatRoom(user)
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            Toast.makeText(getContext(), R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onNext(Object o) {
                            // The activity may have gone while the room was made.
                            final Activity activity = mActivityReference.get();
                            if (activity != null) {
                                UserChatActivity.launch(activity, user);
                            }
                        }
                    });
        }
    }

    @Override
    public int getItemCount() {
        return getItems().size();
    }

    @Override
    public void setItems(List<User> items) {
        // Cleared first so that an index from the old list never expands an unrelated user in the
        // new one.
        mSelectedPosition = -1;
        super.setItems(items);
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public ImageView flagView;
        public TextView commentView;
        public Button followButton;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView)itemView.findViewById(R.id.globe_user_image);
            this.nameView = (TextView)itemView.findViewById(R.id.globe_user_name);
            this.flagView = (ImageView)itemView.findViewById(R.id.globe_user_flag);
            this.commentView = (TextView) itemView.findViewById(R.id.globe_user_comment);
            this.followButton = (Button) itemView.findViewById(R.id.globe_user_follow);
        }
    }

    /**
     * Told the index of a row when its avatar is tapped to expand it.
     */
    public interface  OnSelectItemListener {
        void onSelectItem(int index);
    }
}
