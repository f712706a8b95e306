package io.realm.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Realm's Table: a named table of an ImplicitTransaction, with typed columns, search
 * index marks, an optional primary key column and rows. Rows are only ever appended, so a row's
 * index stays valid.
 */
public class Table {
    /** getPrimaryKey() of a table without a primary key (Realm's value). */
    private static final long NO_PRIMARY_KEY = -2;

    private final String name;
    private final List<String> columnNames = new ArrayList<>();
    private final List<ColumnType> columnTypes = new ArrayList<>();
    private final Set<Long> searchIndexes = new HashSet<>();
    private long primaryKey = NO_PRIMARY_KEY;
    private final List<Row> rows = new ArrayList<>();

    Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Existing rows get the column's default value. */
    public long addColumn(ColumnType type, String name) {
        columnNames.add(name);
        columnTypes.add(type);
        for (Row row : rows) {
            row.values.add(type.defaultValue());
        }
        return columnNames.size() - 1;
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    /** -1 when there is no such column. */
    public long getColumnIndex(String name) {
        return columnNames.indexOf(name);
    }

    public String getColumnName(long column) {
        return columnNames.get((int) column);
    }

    public ColumnType getColumnType(long column) {
        return columnTypes.get((int) column);
    }

    /**
     * Only records the mark, which save writes to the file as indexed; unlike Realm, no index is
     * built, so lookups still scan every row.
     */
    public void addSearchIndex(long column) {
        searchIndexes.add(column);
    }

    public boolean hasSearchIndex(long column) {
        return searchIndexes.contains(column);
    }

    /**
     * An unknown name sets -1, which callers read as no key, and duplicate values are not checked;
     * Realm throws in both cases.
     */
    public void setPrimaryKey(String column) {
        primaryKey = getColumnIndex(column);
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public long findFirstLong(long column, long value) {
        return findFirst(column, value);
    }

    /** Index of the first row whose cell equals value, or -1. */
    public long findFirst(long column, Object value) {
        for (Row row : rows) {
            if (value.equals(row.get(column))) {
                return row.getIndex();
            }
        }
        return -1;
    }

    public long size() {
        return rows.size();
    }

    public Row getRow(long index) {
        return rows.get((int) index);
    }

    /** Appends a row of default values. */
    public Row addEmptyRow() {
        Row row = new Row(this, rows.size());
        for (ColumnType type : columnTypes) {
            row.values.add(type.defaultValue());
        }
        rows.add(row);
        return row;
    }

    JSONObject toJson() throws JSONException {
        JSONArray columns = new JSONArray();
        for (int i = 0; i < columnNames.size(); i++) {
            JSONObject column = new JSONObject().put("name", columnNames.get(i)).put("type", columnTypes.get(i).name());
            if (searchIndexes.contains((long) i)) {
                column.put("indexed", true);
            }
            columns.put(column);
        }
        JSONArray values = new JSONArray();
        for (Row row : rows) {
            JSONArray cells = new JSONArray();
            for (int i = 0; i < columnTypes.size(); i++) {
                cells.put(columnTypes.get(i).toJson(row.values.get(i)));
            }
            values.put(cells);
        }
        JSONObject json = new JSONObject().put("columns", columns).put("rows", values);
        if (primaryKey >= 0) {
            json.put("primaryKey", getColumnName(primaryKey));
        }
        return json;
    }

    static Table fromJson(String name, JSONObject json) throws JSONException {
        Table table = new Table(name);
        JSONArray columns = json.getJSONArray("columns");
        for (int i = 0; i < columns.length(); i++) {
            JSONObject column = columns.getJSONObject(i);
            long index = table.addColumn(ColumnType.valueOf(column.getString("type")), column.getString("name"));
            if (column.optBoolean("indexed")) {
                table.addSearchIndex(index);
            }
        }
        if (json.has("primaryKey")) {
            table.setPrimaryKey(json.getString("primaryKey"));
        }
        JSONArray rows = json.getJSONArray("rows");
        for (int r = 0; r < rows.length(); r++) {
            JSONArray cells = rows.getJSONArray(r);
            Row row = table.addEmptyRow();
            for (int i = 0; i < cells.length(); i++) {
                row.set(i, table.getColumnType(i).fromJson(cells.get(i)));
            }
        }
        return table;
    }
}
