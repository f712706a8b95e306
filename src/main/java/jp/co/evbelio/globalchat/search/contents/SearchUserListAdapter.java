/*
 * Binds user search results into rows with a circle-cropped avatar and a nickname, and opens a
 * profile dialog when a row is tapped. The activity is held only weakly. Appended items are
 * announced to the RecyclerView as an inserted range at the old end.
 */
package jp.co.evbelio.globalchat.search.contents;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;
import java.util.List;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.profile.UserProfileDialogFragment;
import jp.co.evbelio.globalchat.users.CropCircleTransformation;
import jp.co.evbelio.globalchat.users.User;

/**
 * ユーザー検索の結果を表示するアダプタ.
 */
public class SearchUserListAdapter extends ListAdapter<User> {
    /**
     * Weak, so the adapter does not keep the activity alive; once the activity is collected, taps
     * on rows do nothing.
     */
    private final WeakReference<FragmentActivity> mActivityReference;
    /**
     * One transformation instance is shared by every bind.
     */
    private final CropCircleTransformation mTrans;

    public SearchUserListAdapter(Context c, FragmentManager childFragmentManager, FragmentActivity activity) {
        super(c, childFragmentManager);
        mActivityReference = new WeakReference<>(activity);
        mTrans = new CropCircleTransformation(c);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_search_user, parent, false);
        return new SearchUserListAdapter.ItemViewHolder(v);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setUser((ItemViewHolder) holder, position);
    }

    private void setUser(ItemViewHolder holder, int position) {
        // Glide gets the application context, so loads follow the application's lifetime. The
        // username-based default icon shows until the reduced image arrives, and
        // DiskCacheStrategy.ALL caches both the source and the transformed image.
        Context c = getContext().getApplicationContext();
        final User user = getItems().get(position);

        // Load image
        Glide.with(c).load(user.getReducedImageUrl())
                .placeholder(user.getDefaultIconForUsername(c))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(mTrans)
                .into(holder.imageView);

        // Load name
        holder.nameView.setText(user.getNicknameOrDefault(c));

        // Set onClick listener
        holder.clickAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile dialog goes on the activity's support fragment manager, not on the
                // child manager the adapter was built with.
                if (mActivityReference.get() != null) {
                    FragmentActivity activity = mActivityReference.get();
                    UserProfileDialogFragment
                            userProfileDialogFragment =
                            UserProfileDialogFragment.newViewInstance(user);
                    userProfileDialogFragment.show(activity.getSupportFragmentManager(),
                                                   UserProfileDialogFragment.class.getName());
                }
            }
        });
    }

    @Override
    public void addItems(List<User> items) {
        // The count is taken before super.addItems so the insert starts at the old end: 20 rows
        // plus 10 new ones gives notifyItemRangeInserted(20, 10).
        int lastItemCount = getItemCount();
        super.addItems(items);
        notifyItemRangeInserted(lastItemCount, items.size());
    }


    @Override
    public int getItemCount() {
        return getItems().size();
    }

    /**
     * Views are looked up once per holder and reused on every bind.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public View clickAreaView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.user_image);
            this.nameView = (TextView) itemView.findViewById(R.id.user_name);
            this.clickAreaView = itemView.findViewById(R.id.user_click_area);
        }
    }

}
