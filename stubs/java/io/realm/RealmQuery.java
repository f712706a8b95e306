package io.realm;

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for Realm's RealmQuery: conditions on a model's fields, joined by AND unless or() stands
 * between them (AND binds tighter), with beginGroup/endGroup as brackets. The results run it row by
 * row.
 */
public class RealmQuery<E extends RealmObject> {
    private interface Condition {
        boolean test(Object value);
    }

    private interface RowCondition {
        boolean test(Row row);
    }

    private final Realm realm;
    private final Class<E> clazz;
    /** Open groups, innermost first. A group is a list of alternatives, each a list of conditions. */
    private final Deque<List<List<RowCondition>>> groups = new ArrayDeque<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        beginGroup();
    }

    /**
     * A value whose type does not fit the field matches no row here, and beginsWith on a non-text
     * field fails with a ClassCastException only when rows are scanned; Realm rejects such a type
     * mismatch with an IllegalArgumentException when the condition is added.
     */
    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> v.equals(value));
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return add(field, v -> v.equals((long) value));
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return add(field, v -> v.equals(value));
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, v -> v.equals(value));
    }

    public RealmQuery<E> notEqualTo(String field, Date value) {
        return add(field, v -> !v.equals(value));
    }

    public RealmQuery<E> beginsWith(String field, String value) {
        return add(field, v -> ((String) v).startsWith(value));
    }

    public RealmQuery<E> greaterThanOrEqualTo(String field, int value) {
        return add(field, v -> (Long) v >= value);
    }

    public RealmQuery<E> or() {
        groups.peek().add(new ArrayList<RowCondition>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        List<List<RowCondition>> group = new ArrayList<>();
        group.add(new ArrayList<RowCondition>());
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        final List<List<RowCondition>> group = groups.pop();
        return add(row -> matches(group, row));
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, this, -1, true);
    }

    public RealmResults<E> findAllSorted(String field, boolean ascending) {
        return new RealmResults<>(realm, this, column(field), ascending);
    }

    /** The objects of the matching rows, in table order or sorted by the column. */
    List<E> find(final long sortColumn, boolean ascending) {
        synchronized (realm.transaction) {
            Table table = realm.getTable(clazz);
            List<Row> rows = new ArrayList<>();
            for (long i = 0; i < table.size(); i++) {
                if (matches(groups.getLast(), table.getRow(i))) {
                    rows.add(table.getRow(i));
                }
            }
            if (sortColumn >= 0) {
                @SuppressWarnings("unchecked")
                Comparator<Row> order = (a, b) -> ((Comparable<Object>) a.get(sortColumn)).compareTo(b.get(sortColumn));
                rows.sort(ascending ? order : order.reversed());
            }
            List<E> objects = new ArrayList<>();
            for (Row row : rows) {
                objects.add(realm.bind(clazz, row));
            }
            return objects;
        }
    }

    private RealmQuery<E> add(String field, final Condition condition) {
        final long column = column(field);
        return add(row -> condition.test(row.get(column)));
    }

    private RealmQuery<E> add(RowCondition condition) {
        List<List<RowCondition>> group = groups.peek();
        group.get(group.size() - 1).add(condition);
        return this;
    }

    private long column(String field) {
        long column = realm.getTable(clazz).getColumnIndex(field);
        if (column == -1) {
            throw new IllegalArgumentException("Field '" + field + "' does not exist.");
        }
        return column;
    }

    private static boolean matches(List<List<RowCondition>> group, Row row) {
        for (List<RowCondition> alternative : group) {
            boolean all = true;
            for (RowCondition condition : alternative) {
                all = all && condition.test(row);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
