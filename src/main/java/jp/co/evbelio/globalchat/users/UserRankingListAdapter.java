/*
 * Lays out a ranking of users two per RecyclerView row, and each cell shows a 1-based rank,
 * avatar, nickname, flag, a count and a follow button. getItemCount turns the user list into rows,
 * onBindViewHolder binds the left and right cell of each row through setUser, and toggleFollow
 * sends follow or unfollow requests. The mIsComments mode, set from the owning fragment, decides
 * whether cells show comment counts or follower counts. One mUpdating flag, shared by every cell,
 * blocks overlapping follow requests.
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
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.utils.LanguageManager;

import rx.functions.Action1;

public class UserRankingListAdapter extends UserListAdapter {

    /**
     * Held weakly so a tap opens a profile only while the activity is still alive.
     */
    private final WeakReference<Activity> mActivityReference;
    /**
     * True shows each user's topic comment count with the theme icon, and false shows followers
     * with the follow icon. It takes effect only when cells are bound.
     */
    private boolean mIsComments = true;
    /**
     * Shared by all cells: while one follow or unfollow request is pending, taps on any follow
     * button are ignored.
     */
    private boolean mUpdating = false;

    /**
     * Array indices into ItemViewHolder.userViews. COL_SIZE is the number of users per row.
     */
    private final static int COL_LEFT = 0;
    private final static int COL_RIGHT = 1;
    private final static int COL_SIZE = 2;

    public UserRankingListAdapter(Context c, FragmentManager fm, Activity a) {
        super(c, fm, a);
        mActivityReference = new WeakReference<>(a);
    }

    public void setIsComments(boolean isComments) {
        mIsComments = isComments;
    }

    @Override
    public int getItemCount() {
        // Rounds up so an odd user count gets a final half-filled row. For example, 5 users give
        // 5/2 + 1 = 3 rows, 4 give 2 and 0 give 0.
        return (getItems().size() % COL_SIZE == 0) ? getItems().size() / COL_SIZE : getItems().size() / COL_SIZE + 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context c = parent.getContext();

        View v = LayoutInflater.from(c)
                .inflate(R.layout.list_item_user_grid, parent, false);

        return new ItemViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        // Row i covers users i*2 and i*2+1. For example, row 2 binds users 4 and 5.
        int position = i * COL_SIZE;
        setUser((ItemViewHolder) holder, position, COL_LEFT);
        setUser((ItemViewHolder) holder, position, COL_RIGHT);
    }

    private void setUser(
            ItemViewHolder holder,
            int position, int col) {

        UserViews userviews = holder.userViews[col];
        // A cell past the end is made INVISIBLE rather than GONE, so it keeps its space. With 5
        // users, row 2's right cell (4+1 = 5) is hidden.
        if (position + col >= getItems().size()) {
            userviews.layoutView.setVisibility(View.INVISIBLE);
        } else {

            userviews.layoutView.setVisibility(View.VISIBLE);
            Context c = getContext().getApplicationContext();
            final User user = getItems().get(position + col);

            Glide.with(c)
                    .load(user.getReducedImageUrl())
                    .placeholder(user.getDefaultIconForUsername(c))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(userviews.imageView);

            // The rank is the 1-based list index, so the ranking order is the order in which the
            // server returned the items. Row 2's left cell shows 5.
            userviews.rankingView.setText(Integer.toString((position + col) + 1));
            userviews.textView.setText(user.getNicknameOrDefault(c));
            userviews.flagView.setImageResource(
                    LanguageManager.sharedManager()
                            .getFlagImageByCountry(c, user.getCountry_code()));
            if (mIsComments) {
                userviews.commentView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.common_theme_blue_icon, 0, 0, 0);
                userviews.commentView
                        .setText(c.getString(R.string.topic_list_comments_count,
                                user.getTopics_comment_count()));
            } else {
                userviews.commentView.setCompoundDrawablesWithIntrinsicBounds(
                        R.drawable.common_follow_icon, 0, 0, 0);
                userviews.commentView
                        .setText(c.getString(R.string.topic_list_followers_count, user.getFollowers_count()));
            }


            // Following state comes from the stored current user, not from the ranked user's data.
            final boolean isFollowing = User.currentUser(c).isFollowing(user.getId());
            refreshFollowView(userviews.followView, isFollowing);
            userviews.followView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The user and button captured here are those of the cell's current
                            // binding, and they are replaced on each rebind.
                            toggleFollow(c, user, userviews.followView);
                        }
                    });
            // Hidden on the signed-in user's own entry, so nobody can follow themselves from the
            // ranking.
            if (User.currentUser(c).getId() == user.getId()) {
                userviews.followView.setVisibility(View.GONE);
            } else {
                userviews.followView.setVisibility(View.VISIBLE);
            }

            userviews.clickArea.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mActivityReference.get() != null) {
                                UserProfileActivity.launch(mActivityReference.get(), user);
                            }
                        }
                    });

        }
    }

    private void toggleFollow(final Context c, final User user, final ImageView followView) {
        if (mUpdating) {
            return;
        }
        mUpdating = true;

        // State is read again at tap time, so it reflects changes made since the cell was bound.
        final boolean isFollowing = User.currentUser(c).isFollowing(user.getId());
        // The button flips before the request returns, and only a failure flips it back.
        refreshFollowView(followView, !isFollowing);

        if (isFollowing) {
            ApiClient.getInstance(c)
                    .unfollow(user.getId())
                    .subscribe(new Action1<Response<User>>() {
                                   @Override
                                   public void call(Response<User> userResponse) {
                                       // Only the model's count changes, and the shown count text
                                       // is updated when the row is next bound.
                                       user.decrementFollowersCount();
                                       mUpdating = false;
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Restores the look from before the tap and shows a network
                                    // error toast, and the follower count is left unchanged.
                                    refreshFollowView(followView, isFollowing);
                                    Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                                    mUpdating = false;
                                }
                            });
        } else {
            ApiClient.getInstance(c)
                    .follow(user.getId())
                    .subscribe(new Action1<Response<User>>() {
                                   @Override
                                   public void call(Response<User> userResponse) {
                                       user.incrementFollowersCount();
                                       mUpdating = false;
                                   }
                               },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    refreshFollowView(followView, isFollowing);
                                    Toast.makeText(c, R.string.common_network_error_message, Toast.LENGTH_SHORT).show();
                                    mUpdating = false;
                                }
                            });
        }
    }

    /**
     * Filled red background with the following icon when following, and an outlined background
     * with the follow icon otherwise.
     */
    private void refreshFollowView(ImageView followView, boolean isFollowing) {
        followView.setBackgroundResource(isFollowing ? R.drawable.button_red : R.drawable.button_red_around);
        followView.setImageResource(isFollowing ? R.drawable.profile_following_icon : R.drawable.profile_follow_icon);
    }


    /**
     * userViews[0] is the left cell and [1] the right, matching COL_LEFT and COL_RIGHT.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        public UserViews[] userViews;

        /**
         * Looks up both cells' views once per holder, so list_item_user_grid must contain every
         * grid_left_ and grid_right_ id.
         */
        public ItemViewHolder(View itemView) {
            super(itemView);
            userViews = new UserViews[COL_SIZE];
            userViews[COL_LEFT] = new UserViews(
                    itemView.findViewById(R.id.grid_left_item),
                    (ImageView) itemView.findViewById(R.id.grid_left_image),
                    (TextView) itemView.findViewById(R.id.grid_left_ranking),
                    (TextView) itemView.findViewById(R.id.grid_left_title),
                    (ImageView) itemView.findViewById(R.id.grid_left_flag),
                    (TextView) itemView.findViewById(R.id.grid_left_comment_count),
                    (ImageView) itemView.findViewById(R.id.grid_left_follow),
                    itemView.findViewById(R.id.grid_left_click_area)
            );
            userViews[COL_RIGHT] = new UserViews(
                    itemView.findViewById(R.id.grid_right_item),
                    (ImageView) itemView.findViewById(R.id.grid_right_image),
                    (TextView) itemView.findViewById(R.id.grid_right_ranking),
                    (TextView) itemView.findViewById(R.id.grid_right_title),
                    (ImageView) itemView.findViewById(R.id.grid_right_flag),
                    (TextView) itemView.findViewById(R.id.grid_right_comment_count),
                    (ImageView) itemView.findViewById(R.id.grid_right_follow),
                    itemView.findViewById(R.id.grid_right_click_area)
            );
        }
    }

    /**
     * One cell's views: layoutView toggles visibility, clickArea opens the profile, followView
     * toggles following and commentView shows the count.
     */
    public static class UserViews {
        public View layoutView;
        public ImageView imageView;
        public TextView rankingView;
        public TextView textView;
        public ImageView flagView;
        public TextView commentView;
        public ImageView followView;
        public View clickArea;

        public UserViews(
                View layoutView,
                ImageView imageView,
                TextView rankingView,
                TextView textView,
                ImageView flagView,
                TextView commentView,
                ImageView followView,
                View clickArea) {
            this.layoutView = layoutView;
            this.imageView = imageView;
            this.rankingView = rankingView;
            this.textView = textView;
            this.flagView = flagView;
            this.commentView = commentView;
            this.followView = followView;
            this.clickArea = clickArea;
        }
    }


}
