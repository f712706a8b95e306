/*
 * Shows the user ranking list with a segmented header that switches between the comments ranking
 * and the followers ranking. Each button's click sets the list model's path, sets the adapter's
 * display mode, resets endless scrolling and fetches again, so list and labels change together.
 * The first mode comes from UserProfileTabsFragment.UserListModel.selectedIndex, which both
 * createAdapter and onActivityCreated read.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;

public class UserRankingListFragment extends UserListFragment {

    /**
     * Values compared with UserListModel.selectedIndex, where any value other than INDEX_COMMENTS
     * means followers.
     */
    public static final int INDEX_COMMENTS = 0;
    public static final int INDEX_FOLLOWERS = 1;

    /**
     * Public no-argument constructor so Android can recreate the fragment, and newInstance is used
     * to attach a model.
     */
    public UserRankingListFragment() {
    }

    /**
     * A null model leaves the fragment without arguments.
     */
    public static UserRankingListFragment newInstance(ListModel model) {
        UserRankingListFragment fragment = new UserRankingListFragment();
        if (model != null) {
            Bundle args = new Bundle();
            args.putParcelable(ListModel.EXTRA_LIST_MODEL, model);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // The layout must contain user_ranking_header, list and both ranking radio buttons, which
        // onActivityCreated looks up without null checks.
        return inflater.inflate(R.layout.fragment_user_ranking, container, false);
    }

    @Override
    protected ListAdapter<User> createAdapter(Context c, ListModel model, final RecyclerView recyclerView) {
        // The cast below requires the list model to be a UserListModel, and any other ListModel
        // throws ClassCastException.
        UserRankingListAdapter adapter = new UserRankingListAdapter(c, getChildFragmentManager(), this.getActivity());
        // Starts in the mode of the tab shown first, as toggle() below runs no click listener.
        adapter.setIsComments(((UserProfileTabsFragment.UserListModel) model).selectedIndex == INDEX_COMMENTS);
        return adapter;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        View view = getView();
        if (view == null) {
            return;
        }

        super.onActivityCreated(savedInstanceState);

        SegmentedGroup segmentedGroup = (SegmentedGroup) view.findViewById(R.id.user_ranking_header);
        segmentedGroup.setTintColor(getResources().getColor(R.color.app_blue), Color.WHITE);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);

        final RadioButton rankingOfCommentButton = (RadioButton) view.findViewById(R.id.user_ranking_comments);
        rankingOfCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: path, then adapter mode, then scroll reset, so the fetch starts
                // from the first page of the new ranking.
                getListModel().setPath("users/comments_ranking");
                // The adapter may not be attached yet, and then only the path changes.
                if (recyclerView.getAdapter() != null) {
                    ((UserRankingListAdapter) recyclerView.getAdapter()).setIsComments(true);
                }
                resetEndlessScroll();
                fetchItems();
            }
        });

        final RadioButton rankingOfFollowersButton = (RadioButton) view.findViewById(R.id.user_ranking_followers);
        rankingOfFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListModel().setPath("users/followers_ranking");
                if (recyclerView.getAdapter() != null) {
                    ((UserRankingListAdapter) recyclerView.getAdapter()).setIsComments(false);
                }
                resetEndlessScroll();
                fetchItems();
            }
        });

        // Picks which button starts checked, for example selectedIndex 1 checks the followers
        // button. No fetch is triggered here.
        boolean isComments = ((UserProfileTabsFragment.UserListModel) getListModel()).selectedIndex == INDEX_COMMENTS;
        if (isComments) {
            rankingOfCommentButton.toggle();
        } else {
            rankingOfFollowersButton.toggle();
        }
    }


}
