/*
 * Turns each list model held by the base PagerAdapter into a page and a tab. getItem builds a
 * PeopleUserGridFragment for the model at a position, and getCustomTabView gives the strip a tab
 * view titled with that model's name in its color from people_tab_colors.
 */
package jp.co.evbelio.globalchat.people;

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

/**
 * PagerAdapter of People Tab
 */
public class PeoplePagerAdapter extends PagerAdapter implements PagerSlidingTabStrip.CustomTabProvider {

    public PeoplePagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        ListModel listModel = getListModels().get(position);
        return PeopleUserGridFragment.newInstance(listModel);
    }

    @Override
    public View getCustomTabView(ViewGroup parent, int position) {
        Log.d(PeoplePagerAdapter.class.getName(), "getCustomTabView: item = " + position);
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_people_tab_item, parent, false);

        // extract tab colors from resources.
        Context c = parent.getContext().getApplicationContext();
        int[] colors = c.getResources().getIntArray(R.array.people_tab_colors);

        // A tab past the end of the color array is returned as inflated, with neither a title nor
        // a color set.
        if (position < colors.length) {
            TextView tabTitle = (TextView) view.findViewById(R.id.tab_title);
            tabTitle.setText(getListModels().get(position).getName());
            tabTitle.setTextColor(colors[position]);
        }

        return view;
    }
}
