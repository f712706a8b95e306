/*
 * Shows the people screen: a ViewPager with two grid tabs of users fetched from "users/", one
 * sorted by newest ("people=new") and one by latest login ("people=login"), under a custom
 * PagerSlidingTabStrip. Both list models carry the shared PeopleSearchParameters as query strings,
 * and refresh rebuilds the pager so that changed parameters take effect. Tab colors come from the
 * people_tab_colors array: changeTabColor paints the selected tab and restores the previous one,
 * while selectedTab remembers the shown page across rebuilds. The footer with the search button
 * fades and slides as the activity's app bar collapses, and the button opens the search parameter
 * screen.
 */
package jp.co.evbelio.globalchat.people;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;

import jp.co.evbelio.globalchat.ListModel;
import jp.co.evbelio.globalchat.PagerAdapter;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.Fragment;
import jp.co.evbelio.globalchat.users.Sex;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.users.UserProfileTabsFragment;

/**
 * ユーザ一覧画面の Fragment です。
 */
public class PeopleFragment extends jp.co.evbelio.globalchat.app.Fragment {

    /**
     * Maps a pager page index to its sort order. The indexes must match the order in which the
     * list models are added to the adapter.
     */
    private enum Tab {
        RECENT(0), // 最近追加した順
        LOGIN(1),  // 最近ログインした順
        ;
        private int index;

        Tab(int index) {
            this.index = index;
        }

        /**
         * Returns null for an index that has no tab, such as 2.
         */
        public static Tab indexOf(int index) {
            for (Tab value : Tab.values()) {
                if (value.index == index) {
                    return value;
                }
            }
            return null;
        }
    }

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabStrip;
    private Button searchParameterButton;
    private View footer;
    private AppBarLayout appBarLayout;
    /**
     * Kept so that onPause removes the same listener that onResume added.
     */
    private AppBarLayout.OnOffsetChangedListener appBarOffsetListener;

    /**
     * Starts on the login tab (page 1) and then follows the page the user selects.
     */
    private Tab selectedTab = Tab.LOGIN;

    /**
     * インスタンス生成
     */
    public static PeopleFragment newInstance() {
        return new PeopleFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // build our view
        View v = inflater.inflate(R.layout.fragment_people, container, false);

        // and return it
        return v;
    }

    @Override
    public void onDestroyView() {
        // Replaces the adapter with a fresh one holding no list models and rebinds the strip to it
        // before the view is torn down.
        viewPager.setAdapter(new PeoplePagerAdapter(getChildFragmentManager()));
        tabStrip.setViewPager(viewPager);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (appBarLayout != null) {
            // A new listener is made on each resume and removed in onPause, so at most one is
            // registered at a time.
            appBarOffsetListener = new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // like parallax effect
                    int height = appBarLayout.getMeasuredHeight();
                    // verticalOffset runs from 0 when the bar is fully expanded toward -height as
                    // it collapses. Example: height 200 and offset -50 give alpha 0.75 and a
                    // translation of 2500/120 + 50, about 70.8 pixels down.
                    float alpha = 1.0f + (float) verticalOffset / height;
                    if (alpha < 0.0f) alpha = 0f;
                    else if (alpha > 1.0f) alpha = 1.0f;
                    footer.setAlpha(alpha);
                    footer.setTranslationY(verticalOffset * verticalOffset / 120f - verticalOffset);
                }
            };
            appBarLayout.addOnOffsetChangedListener(appBarOffsetListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (appBarLayout != null && appBarOffsetListener != null) {
            appBarLayout.removeOnOffsetChangedListener(appBarOffsetListener);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The app bar belongs to the activity, so it is looked up there; a null result is allowed
        // for by onResume and onPause.
        appBarLayout = (AppBarLayout) getActivity().findViewById(R.id.appbar);

        viewPager = (ViewPager) this.findViewById(R.id.pager);
        tabStrip = (PagerSlidingTabStrip) findViewById(R.id.strip);
        footer = findViewById(R.id.footer);
        searchParameterButton = (Button) findViewById(R.id.search_params_button);

        // Models are added in Tab order: index 0 for newest, index 1 for login.
        PagerAdapter adapter = new PeoplePagerAdapter(getChildFragmentManager());
        ListModel<User> listModel;
        listModel = new UserProfileTabsFragment.UserListModel(ListModel.VIEW_TYPE_GRID, getString(R.string.people_sort_new), "users/");
        listModel.putQueryString("people", "new");
        addSearchParameters(listModel);
        adapter.addListModel(listModel);
        listModel = new UserProfileTabsFragment.UserListModel(ListModel.VIEW_TYPE_GRID, getString(R.string.people_sort_login), "users/");
        listModel.putQueryString("people", "login");
        addSearchParameters(listModel);
        ((UserProfileTabsFragment.UserListModel) listModel).selectedIndex = selectedTab.index;
        adapter.addListModel(listModel);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedTab.index);
        tabStrip.setViewPager(viewPager);
        // -1 means there is no previous tab to restore, so only the selected tab is painted.
        changeTabColor(selectedTab.index, -1);

        tabStrip.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                Log.d(PeopleFragment.class.getName(), "onPageSelected: ");
                changeTabColor(position, selectedTab.index);
                selectedTab = Tab.indexOf(position);
                System.gc();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        searchParameterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Puts the search screen in fullscreen_container and adds the transaction to the
                // back stack under the class name, so Back returns to this screen.
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.replace(R.id.fullscreen_container, PeopleSearchParametersFragment.newInstance(), PeopleSearchParametersFragment.class.getName());
                transaction.addToBackStack(PeopleSearchParametersFragment.class.getName());
                transaction.commit();
            }
        });

        updateFooter();
    }

    /**
     * Shows the "on" text and background when any search condition is active (isSetting), and the
     * "off" ones otherwise.
     */
    public void updateFooter() {
        PeopleSearchParameters searchParams = PeopleSearchParameters.sharedInstance();
        if (searchParams.isSetting()) {
            searchParameterButton.setText(R.string.people_condition_setting_on);
            searchParameterButton.setBackgroundResource(R.drawable.people_search_condition_button_on);
        } else {
            searchParameterButton.setText(R.string.people_condition_setting_off);
            searchParameterButton.setBackgroundResource(R.drawable.people_search_condition_button_off);
        }
    }

    /**
     * Binds the pager to an empty adapter first and then to a newly built one, so both tabs are
     * created anew with the current search parameters. The page in selectedTab stays selected.
     */
    public void refresh() {
        viewPager.setAdapter(new PeoplePagerAdapter(getChildFragmentManager()));
        tabStrip.setViewPager(viewPager);
        changeTabColor(selectedTab.index, -1);

        PagerAdapter adapter = new PeoplePagerAdapter(getChildFragmentManager());
        ListModel<User> listModel;
        listModel = new UserProfileTabsFragment.UserListModel(ListModel.VIEW_TYPE_GRID, getString(R.string.people_sort_new), "users/");
        listModel.putQueryString("people", "new");
        addSearchParameters(listModel);
        adapter.addListModel(listModel);
        listModel = new UserProfileTabsFragment.UserListModel(ListModel.VIEW_TYPE_GRID, getString(R.string.people_sort_login), "users/");
        listModel.putQueryString("people", "login");
        addSearchParameters(listModel);
        adapter.addListModel(listModel);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(selectedTab.index);
        tabStrip.setViewPager(viewPager);
        changeTabColor(selectedTab.index, -1);
    }

    /**
     * Adds country_code only when region filtering is on, and sex as its numeric id only when it
     * is not UNKNOWN. With neither set, the query carries only the sort.
     */
    private void addSearchParameters(ListModel listModel) {
        PeopleSearchParameters searchParams = PeopleSearchParameters.sharedInstance();
        if (searchParams.isSelectRegion()) {
            listModel.putQueryString("country_code", searchParams.getRegion());
        }
        if (searchParams.getSex() != Sex.UNKNOWN) {
            listModel.putQueryString("sex", String.valueOf(searchParams.getSex().getId()));
        }
    }

    /**
     * The selected tab gets its color as indicator, that color at alpha 170 as background, and a
     * white title. The unselected tab, when its index is 0 or more, gets a transparent background
     * and its own color as title color. Nothing changes when the selected position is outside the
     * colors or the tabs, or when the tabs are not built yet.
     */
    private void changeTabColor(int selectedPosition, int unselectedPosition) {
        int[] colors = getResources().getIntArray(R.array.people_tab_colors);
        if (selectedPosition < colors.length && tabStrip.getChildCount() != 0) {
            // Child 0 of the strip is taken as the container holding one view per tab.
            ViewGroup tabContainer = (ViewGroup) tabStrip.getChildAt(0);
            if (selectedPosition >= tabContainer.getChildCount()) {
                return;
            }
            int color = colors[selectedPosition];
            tabStrip.setIndicatorColor(color);
            ViewGroup tabView = (ViewGroup) tabContainer.getChildAt(selectedPosition);
            tabView.setBackgroundColor(Color.argb(170, Color.red(color), Color.green(color), Color.blue(color)));
            TextView tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
            tabTitle.setTextColor(Color.WHITE);
            if (unselectedPosition >= 0 && unselectedPosition < tabContainer.getChildCount()) {
                tabView = (ViewGroup) tabContainer.getChildAt(unselectedPosition);
                tabView.setBackgroundColor(Color.TRANSPARENT);
                tabTitle = (TextView) tabView.findViewById(R.id.tab_title);
                tabTitle.setTextColor(colors[unselectedPosition]);
            }
        }
    }
}
