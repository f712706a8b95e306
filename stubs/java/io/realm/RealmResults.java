package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: a live, read-only list of a query's matches. It runs the query
 * again when a commit has happened on its Realm file since it last ran.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    final Realm realm;
    private final RealmQuery<E> query;
    private final long sortColumn;
    private final boolean ascending;
    private List<E> objects;
    private long seen = -1;

    RealmResults(Realm realm, RealmQuery<E> query, long sortColumn, boolean ascending) {
        this.realm = realm;
        this.query = query;
        this.sortColumn = sortColumn;
        this.ascending = ascending;
    }

    private List<E> objects() {
        long changes = realm.transaction.changes;
        if (objects == null || seen != changes) {
            objects = query.find(sortColumn, ascending);
            seen = changes;
        }
        return objects;
    }

    @Override
    public E get(int location) {
        return objects().get(location);
    }

    @Override
    public int size() {
        return objects().size();
    }

    public E first() {
        return get(0);
    }

    public E last() {
        return get(size() - 1);
    }
}
