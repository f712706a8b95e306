package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's Row: one row of a Table, its cells in column order.
 */
public class Row {
    private final Table table;
    private final long index;
    /**
     * Cells live in this Java list, where Realm's Row reads and writes native storage.
     */
    final List<Object> values = new ArrayList<>();

    Row(Table table, long index) {
        this.table = table;
        this.index = index;
    }

    public long getLong(long column) {
        return (Long) get(column);
    }

    public void setLong(long column, long value) {
        set(column, value);
    }

    public String getString(long column) {
        return (String) get(column);
    }

    public void setString(long column, String value) {
        set(column, value);
    }

    public long getIndex() {
        return index;
    }

    public Table getTable() {
        return table;
    }

    public Object get(long column) {
        return values.get((int) column);
    }

    public void set(long column, Object value) {
        values.set((int) column, value);
    }
}
