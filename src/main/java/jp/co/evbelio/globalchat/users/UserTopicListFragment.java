/*
 * Shows one user's topics in a grid, with a two-button header that switches between topics the
 * user commented on ("joined") and topics the user posted. Both buttons point the inherited list
 * model at one of the user's link paths, reset paging and fetch again. The user is restored in
 * onActivityCreated, from saved state first and then from the arguments, before the base class
 * runs. While the fragment is resumed, a timer rewrites the deadline text of every visible item
 * once a second, and onPause cancels it.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.Timer;
import java.util.TimerTask;

import jp.co.evbelio.globalchat.ListAdapter;
import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.GridListAdapter;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.topics.TopicListFragment;
import jp.co.evbelio.globalchat.topics.TopicsFragment;
import jp.co.evbelio.globalchat.utils.TimeFormatter;

public class UserTopicListFragment extends TopicListFragment {
    public static final String EXTRA_SELECTED_INDEX = "selectedTopicsIndex";
    /**
     * Compared with the list model's selectedIndex in onActivityCreated; any other value selects
     * the posted button.
     */
    public static final int INDEX_JOINED = 0;
    public static final int INDEX_POSTED = 1;

    /**
     * Created anew in every onResume and cancelled in onPause.
     */
    private Timer mDeadlineTimer;
    /**
     * Cached on the timer thread at the first tick after a resume, and cleared at each resume.
     */
    private RecyclerView mRecyclerView;
    /**
     * The user whose topics are listed. It is set in onActivityCreated, and createAdapter and both
     * header buttons read it.
     */
    private User mUser;

    public static UserTopicListFragment newInstance(ListModel listModel, User user) {
        UserTopicListFragment fragment = new UserTopicListFragment();
        // Arguments are attached only when listModel is non-null. Without them onActivityCreated
        // returns early, leaving mUser unset and the header unwired.
        if (listModel != null) {
            Bundle args = new Bundle();
            args.putParcelable(ListModel.EXTRA_LIST_MODEL, listModel);
            args.putParcelable(User.EXTRA_USER, user);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved so that onActivityCreated prefers it over the arguments when the fragment is
        // recreated.
        outState.putParcelable(User.EXTRA_USER, mUser);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_profile_topics, container, false);
    }

    @Override
    protected ListAdapter<Topic> createAdapter(Context context, ListModel model,
                                               RecyclerView recyclerView) {
        // Uses MyGridListAdapter only when the listed user's id equals the current user's id. That
        // adapter also gets the activity's support fragment manager, reached by casting the
        // RecyclerView's context to FragmentActivity. mUser must already be set when this runs.
        return (User.currentUser(context).getId() == mUser.getId()) ?
                new MyGridListAdapter(context, getChildFragmentManager(),
                        ((FragmentActivity) recyclerView.getContext()).getSupportFragmentManager())
                        : new GridListAdapter(context, getChildFragmentManager());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        final View view = getView();
        if (view != null) {
            Bundle args = getArguments();
            if (args == null) {
                return;
            }
            // An empty saved bundle counts as no saved state. A saved bundle that lacks the user
            // falls back to the arguments.
            if (savedInstanceState != null && !savedInstanceState.isEmpty()) {
                mUser = savedInstanceState.getParcelable(User.EXTRA_USER);
                if (mUser == null)
                    mUser = args.getParcelable(User.EXTRA_USER);
            } else {
                mUser = args.getParcelable(User.EXTRA_USER);
            }
            // Runs only after mUser is assigned, so base-class setup that needs the user sees it.
            super.onActivityCreated(savedInstanceState);

            final SegmentedGroup segmentedGroup = (SegmentedGroup) view.findViewById(R.id.profile_list_header);
            //noinspection deprecation
            segmentedGroup.setTintColor(getResources().getColor(R.color.app_blue), 0xffffffff);

            final RadioButton joined = (RadioButton) view.findViewById(R.id.profile_topics_joined);
            joined.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The path must change before fetchItems, and resetEndlessScroll lets paging
                    // start over for the new list.
                    getListModel().setPath(mUser.getCommented_topics_link_path());
                    resetEndlessScroll();
                    fetchItems();
                }
            });
            final RadioButton posted = (RadioButton) view.findViewById(R.id.profile_topics_posted);
            posted.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getListModel().setPath(mUser.getTopics_link_path());
                    resetEndlessScroll();
                    fetchItems();
                }
            });
            // toggle() only marks the button as checked and does not run the click listeners
            // above, so choosing the initial button starts no fetch here.
            int selectedIndex = ((TopicsFragment.TopicListModel) getListModel()).selectedIndex;
            if (selectedIndex == INDEX_JOINED) {
                joined.toggle();
            } else {
                posted.toggle();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Ticks run on the Timer's own thread every 1000 ms after a 1000 ms delay. View updates
        // are posted to the RecyclerView's thread. A cancelled Timer cannot be rescheduled, so
        // each resume creates a new one. The list is looked up again, as the view may have been
        // rebuilt since the last pause.
        mRecyclerView = null;
        mDeadlineTimer = new Timer(false);
        mDeadlineTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // getView is null once the view is gone, and the tick then does nothing.
                final View view = getView();
                if (view == null)
                    return;
                if (mRecyclerView == null) {
                    mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
                }
                // The TimerTask runs off the main thread, so the text changes are posted to the
                // list view.
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshDeadlineTimes(mRecyclerView);
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Walks the view tree depth first. Each ViewGroup child is searched recursively, and each
     * TextView tagged with a GridListAdapter.TimeInfo gets fresh deadline text. For example, an
     * item layout holding such a TextView is entered as a ViewGroup and its TextView is updated.
     */
    private void refreshDeadlineTimes(ViewGroup recyclerView) {
        if (recyclerView == null || recyclerView.getChildCount() == 0)
            return;
        int count = recyclerView.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View view = recyclerView.getChildAt(i);
            if (view == null)
                continue;
            if (view instanceof ViewGroup) {
                refreshDeadlineTimes((ViewGroup) view);
            } else {
                if (view instanceof TextView && view.getTag() instanceof GridListAdapter.TimeInfo) {
                    // The text is built from the time remaining until expirationAt, together with
                    // the tag's isInformation flag and beginAt.
                    GridListAdapter.TimeInfo timeForTimer = (GridListAdapter.TimeInfo) view.getTag();
                    ((TextView) view).setText(
                            TimeFormatter.topicDeadlineTime(
                                    getResources(), Topic.getRemainingTime(timeForTimer.expirationAt),
                                    timeForTimer.isInformation, timeForTimer.beginAt));
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel stops all future ticks. onResume builds a new Timer because a cancelled one
        // cannot be reused.
        if (mDeadlineTimer != null) {
            mDeadlineTimer.cancel();
        }
    }
}
