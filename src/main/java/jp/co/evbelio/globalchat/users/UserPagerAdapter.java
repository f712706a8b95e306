/*
 * Supplies the pages and the custom tab views of a user's profile pager. getItem builds a topic
 * list for TopicsFragment.TopicListModel entries and a user list for any other model, taken from
 * the base PagerAdapter's list models. getCustomTabView inflates a tab and fills in a count from
 * the User given to the constructor.
 */
package jp.co.evbelio.globalchat.users;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.PagerAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.TopicsFragment;

public class UserPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    private User mUser;

    public UserPagerAdapter(FragmentManager fm, User user) {
        super(fm);
        mUser = user;
    }

    @Override
    public Fragment getItem(int position) {
        ListModel model = getListModels().get(position);
        // Only topic pages also receive mUser; user-list pages are built from the model alone.
        return model instanceof TopicsFragment.TopicListModel
                ? UserTopicListFragment.newInstance(model, mUser) : UserListFragment.newInstance(model);
    }

    @Override
    public View getCustomTabView(ViewGroup parent, int position) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View customView = inflater.inflate(R.layout.layout_user_profile_tab_item, parent, false);

        int count = 0;
        // The count is chosen by tab position, not by the model at that position: 0 gives the
        // topic count, 1 the follower count, and every other position the following count.
        switch(position) {
            case 0:
                // トピック
                count = mUser.getTopics_count();
                break;
            case 1:
                // フォロワー
                count = mUser.getFollowers_count();
                break;
            default:
                // フォロー中
                count = mUser.getFollowing_count();
                break;
        }
        TextView view = (TextView) customView.findViewById(R.id.tab_title_count);
        view.setText(Integer.toString(count));
        return customView;
    }
}
