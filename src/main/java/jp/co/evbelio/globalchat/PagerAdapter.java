/*
 * Adapts a list of ListModel tabs to a fragment state pager: the page count and each title come
 * from the models, and subclasses create each page's fragment through getItem. This class only
 * adds models; getListModels returns the live list, so positions follow its current order.
 */
package jp.co.evbelio.globalchat;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class PagerAdapter extends FragmentStatePagerAdapter {
    private List<ListModel> mListModels;

    public PagerAdapter(FragmentManager fm) {
        super(fm);
        mListModels = new ArrayList<>();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mListModels.get(position).getName();
    }

    @Override
    public int getCount() {
        return mListModels.size();
    }

    public List<ListModel> getListModels() {
        return mListModels;
    }

    public void addListModel(ListModel model) {
        mListModels.add(model);
    }

    public void addListModels(Collection<ListModel> tabs) {
        mListModels.addAll(tabs);
    }
}
