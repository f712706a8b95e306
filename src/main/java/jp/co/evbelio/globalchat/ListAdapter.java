/*
 * Base RecyclerView adapter that keeps its own item list along with a Context and a
 * FragmentManager for subclasses, which supply the view-holder methods. setItems replaces the
 * contents and refreshes the whole view, while addItems only appends and leaves notifying to the
 * caller. getItems returns the live list itself, so changes made through it change what the
 * adapter holds.
 */
package jp.co.evbelio.globalchat;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

abstract public class ListAdapter<U> extends RecyclerView.Adapter
{
    private final Context mContext;
    private final List<U> mItems;
    private FragmentManager mFragmentManager;

    public ListAdapter(Context c, FragmentManager fragmentManager)
    {
        mContext = c;
        mItems = new ArrayList<>();
        mFragmentManager = fragmentManager;
    }

    @NonNull
    public Context getContext()
    {
        return mContext;
    }

    @NonNull
    public FragmentManager getFragmentManager()
    {
        return mFragmentManager;
    }

    public void setItems(List<U> items)
    {
        mItems.clear();
        addItems(items);
        this.notifyDataSetChanged();
    }

    public void addItems(List<U> items)
    {
        for(U item : items)
        {
            mItems.add(item);
        }
    }

    @NonNull
    public List<U> getItems()
    {
        return mItems;
    }
}
