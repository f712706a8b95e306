/*
 * Feeds the topics ViewPager and its tab strip from the list models held by the base PagerAdapter.
 * Each page's fragment is chosen by the class of its model. Each tab's title comes from the
 * model's name, and its text colour from the same index in topics_tab_colors.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.PagerAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.users.UserRankingListFragment;

public class TopicPagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {
    public TopicPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        ListModel model = getListModels().get(position);
        // A TopicListModel gets a topic list page; any other model gets a user ranking page.
        return model instanceof TopicsFragment.TopicListModel ?
                TopicListFragment.newInstance(model) : UserRankingListFragment.newInstance(model);
    }

    @Override
    public View getCustomTabView(ViewGroup viewGroup, int i) {
        Log.d(TopicPagerAdapter.class.getName(), "----" + i);
        // A new tab view is inflated on each call. The index i picks both the list model and the
        // colour.
        View tabView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_topics_tab_item, viewGroup, false);
        Context c = viewGroup.getContext().getApplicationContext();
        int[] colors = c.getResources().getIntArray(R.array.topics_tab_colors);
        // Tabs past the end of topics_tab_colors keep the inflated layout's colour.
        TextView titleView = (TextView) tabView.findViewById(R.id.tab_title);
        titleView.setText(getListModels().get(i).getName());
        if (i < colors.length) {
            titleView.setTextColor(colors[i]);
        }
        return tabView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Log.d(TopicPagerAdapter.class.getName(), "destroy");
        // Adds only a log line before the base behaviour.
        super.destroyItem(container, position, object);
    }
}
