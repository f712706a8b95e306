/*
 * Shows one user's profile as a ViewPager of tabs with a PagerSlidingTabStrip, and keeps the
 * selected page and topic filter across recreation. onActivityCreated first picks the user: from
 * saved state, else from the arguments, else the stored current user. For the current user the
 * pager is built in onStart, or after a getMe fetch when the stored id is 0. For anyone else it is
 * built right away. refresh builds a fresh UserPagerAdapter each time it runs and restores the
 * page index, and onSaveInstanceState writes back the user and indexes that onActivityCreated
 * reads.
 */
package jp.co.evbelio.globalchat.users;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.PagerAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.api.Response;
import jp.co.evbelio.globalchat.topics.TopicsFragment;

import rx.functions.Action1;

public class UserProfileTabsFragment extends Fragment {
    /**
     * Bundle key for the pager page, read back in onActivityCreated with 0 as the default.
     */
    private static final String EXTRA_SELECTED_TAB_INDEX = "selectedTabIndex";
    /**
     * Set in onActivityCreated before onStart or refresh read it, since both call getId on it
     * without a null check.
     */
    private User mUser;
    private int mSelectedTabIndex;
    /**
     * Either UserTopicListFragment.INDEX_JOINED or INDEX_POSTED, and it picks which topics path
     * refresh puts into the pager's topic list model.
     */
    private int mSelectedTopicsIndex;

    /**
     * Without arguments, onActivityCreated falls back to User.currentUser, so this shows the
     * signed-in user's own profile.
     */
    public static UserProfileTabsFragment newInstance() {
        return new UserProfileTabsFragment();
    }

    /**
     * The user stored here is read only when there is no saved state, because a saved user wins
     * over it.
     */
    public static UserProfileTabsFragment newInstance(User user) {
        Bundle args = new Bundle();
        args.putParcelable(User.EXTRA_USER, user);
        UserProfileTabsFragment fragment = new UserProfileTabsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The user is always saved, while the page and topic filter need the view and are skipped
        // once it is gone.
        outState.putParcelable(User.EXTRA_USER, mUser);
        View view = getView();
        if (view != null) {
            ViewPager viewPager = (ViewPager) view.findViewById(R.id.pager);
            outState.putInt(EXTRA_SELECTED_TAB_INDEX, viewPager.getCurrentItem());
            // The topic filter is saved only while page 0 is showing, and otherwise
            // onActivityCreated falls back to INDEX_JOINED.
            if (viewPager.getCurrentItem() == 0) {
                RadioButton joinedTopicsButton = (RadioButton) view.findViewById(R.id.profile_topics_joined);
                // A checked "joined" button saves 0, which refresh maps to the commented-topics
                // path. Unchecked saves 1, the posted-topics path. Before the page is built there
                // is no button, and the index refresh used is saved.
                if (joinedTopicsButton == null) {
                    outState.putInt(UserTopicListFragment.EXTRA_SELECTED_INDEX, mSelectedTopicsIndex);
                } else if (joinedTopicsButton.isChecked()) {
                    outState.putInt(UserTopicListFragment.EXTRA_SELECTED_INDEX, UserTopicListFragment.INDEX_JOINED);
                } else {
                    outState.putInt(UserTopicListFragment.EXTRA_SELECTED_INDEX, UserTopicListFragment.INDEX_POSTED);
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must provide R.id.pager and R.id.strip, which refresh and unbindAdapter look
        // up.
        return inflater.inflate(R.layout.fragment_user_profile_tabs, container, false);
    }

    @Override
    public void onDestroyView() {
        // Runs before super so the pager and strip are still reachable through getView.
        unbindAdapter();
        super.onDestroyView();
    }

    // Replaces the pager's adapter with a fresh one before the view goes away
    private void unbindAdapter() {
        try {
            View view = getView();
            if (view == null) {
                return;
            }
            // Each missing piece (view, pager or adapter) ends the method quietly with nothing
            // changed.
            ViewPager viewPager = (ViewPager) getView().findViewById(R.id.pager);
            if (viewPager == null) {
                return;
            }
            if (viewPager.getAdapter() == null) {
                return;
            }
            final PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) view.findViewById(R.id.strip);
            if (tabStrip != null) {
                // The replacement adapter gets only the user, with no topic list model added,
                // unlike the one refresh builds.
                PagerAdapter pagerAdapter = new UserPagerAdapter(getChildFragmentManager(), mUser);
                viewPager.setAdapter(pagerAdapter);
                tabStrip.setViewPager(viewPager);
            }
        } catch (Throwable t) {
            // Any failure while swapping adapters is logged under TopicsFragment's class name and
            // never rethrown, so onDestroyView always reaches super.
            Log.e(TopicsFragment.class.getName(), t.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        // The application context is used for the user lookup, API calls and resources so they do
        // not hold the activity.
        final Context c = activity.getApplicationContext();
        if (savedInstanceState != null) {
            if (savedInstanceState.getParcelable(User.EXTRA_USER) != null) {
                mUser = savedInstanceState.getParcelable(User.EXTRA_USER);
            }
            // Missing keys fall back to page 0 and the joined filter, the same values as a first
            // start.
            mSelectedTabIndex = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX, 0);
            mSelectedTopicsIndex = savedInstanceState.getInt(UserTopicListFragment.EXTRA_SELECTED_INDEX, UserTopicListFragment.INDEX_JOINED);
        } else {
            Bundle args = getArguments();
            if (args != null && args.getParcelable(User.EXTRA_USER) != null) {
                mUser = args.getParcelable(User.EXTRA_USER);
            } else {
                mUser = User.currentUser(c);
            }
            mSelectedTabIndex = 0;
            mSelectedTopicsIndex = UserTopicListFragment.INDEX_JOINED;
        }
        // Compares ids with the stored current user: own profile is rebuilt in onStart, and an id
        // of 0 is fetched through getMe so refresh gets the server's copy.
        if (mUser.getId() == User.currentUser(c).getId()) {
            if (mUser.getId() == 0l) {
                ApiClient.getInstance(c).getMe()
                        .subscribe(new Action1<Response<User>>() {
                            @Override
                            public void call(Response<User> userResponse) {
                                mUser = userResponse.getResult();
                                // The fetched user replaces mUser and the pager is rebuilt around
                                // it.
                                refresh();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable e) {
                                // onStart has already shown the stored user.
                            }
                        });
            }
        } else {
            // Another user's profile is built once here, because onStart refreshes only the own
            // profile.
            refresh();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on each start, so the own profile is rebuilt with fresh data whenever the fragment
        // comes back into view.
        if (mUser.getId() == User.currentUser(getActivity().getApplicationContext()).getId()) {
            refresh();
        }
    }

    /**
     * Rebuilds the pager from mUser. It returns early when the fragment has no activity or view,
     * so callbacks that arrive after detachment do nothing.
     */
    public void refresh() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        View view = getView();
        if (view == null) {
            return;
        }
        final Context c = activity.getApplicationContext();

        final UserPagerAdapter adapter = new UserPagerAdapter(getChildFragmentManager(), mUser);

        RadioButton joinedTopicsButton = (RadioButton) view.findViewById(R.id.profile_topics_joined);
        if (joinedTopicsButton != null) {
            // A live radio button overrides the restored filter, so a rebuild keeps whatever the
            // user last chose.
            mSelectedTopicsIndex = joinedTopicsButton.isChecked() ? UserTopicListFragment.INDEX_JOINED : UserTopicListFragment.INDEX_POSTED;
        }
        // Topic list model with id 1: INDEX_JOINED uses getCommented_topics_link_path, and
        // anything else uses getTopics_link_path.
        TopicsFragment.TopicListModel topicListModel = new TopicsFragment.TopicListModel(
                1,
                c.getString(R.string.profile_topic_num),
                mSelectedTopicsIndex == UserTopicListFragment.INDEX_JOINED ? mUser.getCommented_topics_link_path() : mUser.getTopics_link_path());
        topicListModel.selectedIndex = mSelectedTopicsIndex;
        adapter.addListModel(topicListModel);

        final ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
        // When the pager already has an adapter, its current page replaces the restored index. For
        // example, being on page 1 when onStart calls refresh keeps page 1.
        if (pager.getAdapter() != null) {
            mSelectedTabIndex = pager.getCurrentItem();
        }
        pager.setAdapter(adapter);
        pager.setCurrentItem(mSelectedTabIndex);

        final PagerSlidingTabStrip strip = (PagerSlidingTabStrip) view.findViewById(R.id.strip);
        strip.setViewPager(pager);
        strip.setShouldExpand(true);
        strip.setTextSize(c.getResources().getDimensionPixelSize(R.dimen.user_profile_tab_text_size));
        strip.setTabPaddingLeftRight(c.getResources().getDimensionPixelSize(R.dimen.user_profile_tab_left_right_padding));
        final int countTextColor = c.getResources().getColor(R.color.app_blue);
        // Passing -1 as the previous position means no tab's count is reset to black on the first
        // colouring.
        changeCountTextColor(strip, countTextColor, mSelectedTabIndex, -1);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Starts at 0 and records the last selected page so the next change can reset that
            // tab's count colour.
            private int mSelectedPosition;

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                changeCountTextColor(strip, countTextColor, position, mSelectedPosition);
                mSelectedPosition = position;
            }
        });
    }

    // The strip's first child holds the tab views; the previously selected tab's count goes back to black
    private void changeCountTextColor(PagerSlidingTabStrip strip, int countTextColor, int position, int selectedPosition) {
        // Does nothing if the strip has no children or the position is beyond the tab count. The
        // previous tab is reset only when its index is 0 or more and in range.
        if (strip.getChildCount() >= 1) {
            ViewGroup innerView = (ViewGroup) strip.getChildAt(0);
            if (position < innerView.getChildCount()) {
                ViewGroup tabView = (ViewGroup) innerView.getChildAt(position);
                // Every tab view must contain R.id.tab_title_count, because the TextView is used
                // without a null check.
                TextView textView = (TextView) tabView.findViewById(R.id.tab_title_count);
                textView.setTextColor(countTextColor);
                if (selectedPosition >= 0 && selectedPosition < innerView.getChildCount()) {
                    ViewGroup previousTabView = (ViewGroup) innerView.getChildAt(selectedPosition);
                    TextView previousTextView = (TextView) previousTabView.findViewById(R.id.tab_title_count);
                    previousTextView.setTextColor(Color.BLACK);
                }
            }
        }
    }

    /**
     * Parcelable list model of users whose items are rebuilt through User.CREATOR.
     * UserRankingListFragment casts its model to this type to read selectedIndex.
     */
    public static class UserListModel extends ListModel<User> {
        /**
         * UserRankingListFragment compares this with its INDEX_COMMENTS to choose the comments or
         * followers ranking.
         */
        public int selectedIndex;

        public UserListModel(int id, String title, String path) {
            super(id, title, path);
        }

        public UserListModel(Parcel source) {
            super(source);
        }

        @Override
        public Parcelable.Creator<User> getItemCreator() {
            return User.CREATOR;
        }

        /**
         * Rebuilds a model through the Parcel constructor, so the superclass reads the fields.
         */
        public static final Parcelable.Creator<UserListModel> CREATOR = new Parcelable.Creator<UserListModel>() {
            @Override
            public UserListModel createFromParcel(Parcel source) {
                return new UserListModel(source);
            }

            @Override
            public UserListModel[] newArray(int size) {
                return new UserListModel[size];
            }
        };
    }
}
