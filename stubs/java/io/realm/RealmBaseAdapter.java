package io.realm;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * Stand-in for Realm's RealmBaseAdapter: a list adapter over RealmResults. With automaticUpdate it
 * calls notifyDataSetChanged after every commit to the results' Realm file, until that Realm
 * instance is closed.
 */
public abstract class RealmBaseAdapter<T extends RealmObject> extends BaseAdapter {
    protected RealmResults<T> realmResults;

    public RealmBaseAdapter(Context context, RealmResults<T> realmResults, boolean automaticUpdate) {
        this.realmResults = realmResults;
        if (automaticUpdate) {
            realmResults.realm.listeners.add(this::notifyDataSetChanged);
        }
    }

    @Override
    public int getCount() {
        return realmResults.size();
    }

    @Override
    public T getItem(int position) {
        return realmResults.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void updateRealmResults(RealmResults<T> queryResults) {
        realmResults = queryResults;
        notifyDataSetChanged();
    }
}
