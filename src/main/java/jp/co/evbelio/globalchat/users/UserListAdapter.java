/*
 * Binds a list of User items to rows that show a circle-cropped avatar, a country flag, a nickname
 * and a country name, and opens the user's profile when a row's click area is tapped.
 * onCreateViewHolder inflates a row, and ItemViewHolder looks up its child views once.
 * onBindViewHolder then fills those views from getItems() at the given position. The Activity is
 * held only weakly, and one CropCircleTransformation is shared by every image load.
 */
package jp.co.evbelio.globalchat.users;

import android.app.Activity;
import android.content.Context;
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
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class UserListAdapter extends ListAdapter<User> {

    /**
     * Held weakly so that a row's click listener does not keep the Activity alive; once the
     * Activity is collected, taps do nothing.
     */
    private final WeakReference<Activity> mActivityReference;
    /**
     * Created once here and reused for every bound row, rather than being built on each bind.
     */
    private final CropCircleTransformation mTrans;

    public UserListAdapter(Context c, FragmentManager fm, Activity activity) {
        super(c, fm);
        mActivityReference = new WeakReference<>(activity);
        mTrans = new CropCircleTransformation(c);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();
        View v = LayoutInflater.from(c).inflate(R.layout.list_item_user, parent, false);
        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        setUser((ItemViewHolder) holder, position);
    }

    private void setUser(ItemViewHolder holder, int position) {
        // Glide requests made with the application context follow the application's lifecycle, not
        // that of the hosting screen.
        final Context c = getContext().getApplicationContext();
        final User user = getItems().get(position);

        Glide.with(c)
                .load(user.getReducedImageUrl())
                .placeholder(R.drawable.profile_no_picture)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .bitmapTransform(mTrans)
                .into(holder.imageView);

        holder.flagView.setImageResource(LanguageManager.sharedManager().getFlagImageByCountry(c, user.getCountry_code()));
        holder.nameView.setText(user.getNicknameOrDefault(c));
        holder.countryView.setText(LanguageManager.sharedManager().getCountryDisplayName(c, user.getCountry_code()));
        // The listener captures this position's user, so a recycled row gets a fresh listener for
        // the user it now shows.
        holder.clickAreaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mActivityReference.get() != null) {
                    UserProfileActivity.launch(mActivityReference.get(), user);
                }
            }
        });
    }

    @Override
    public void addItems(List<User> items) {
        // Read before super adds the items, so the notified range starts at the old end: with 10
        // items and 5 added, positions 10 to 14 are notified.
        int lastItemCount = getItemCount();
        super.addItems(items);
        notifyItemRangeChanged(lastItemCount, items.size());
    }

    @Override
    public int getItemCount() {
        // Counts straight from the same list that setUser indexes, so a bound position is always
        // within range.
        return getItems().size();
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameView;
        public ImageView flagView;
        public TextView countryView;
        public View clickAreaView;

        /**
         * Resolves the child views once per row, so binding does no view lookups.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.user_image);
            nameView = (TextView) itemView.findViewById(R.id.user_name);
            flagView = (ImageView) itemView.findViewById(R.id.user_flag);
            countryView = (TextView) itemView.findViewById(R.id.user_country);
            clickAreaView = itemView.findViewById(R.id.user_click_area);
        }
    }
}
