package io.realm.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Realm's ImplicitTransaction. Here it is the whole database of one Realm file: its
 * tables, held in memory while a Realm on the file is open, read from and written to the file as
 * JSON text (the format of the bundled res/raw/masterdata):
 * {"version": schema version,
 *  "tables": {"class_Model": {"columns": [{"name": "id", "type": "INTEGER", "indexed": true}, ...],
 *                             "primaryKey": "id",
 *                             "rows": [[1, "text", ...], ...]}}}
 * Column types are ColumnType names; a DATE cell is milliseconds since the epoch.
 */
public class ImplicitTransaction {
    private final File file;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    /** The schema version that RealmMigration.execute gets and returns. */
    public long version;
    /** Counts commits, so that live results know when to run their query again. */
    public volatile long changes;

    public ImplicitTransaction(File file) {
        this.file = file;
        load();
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    /** Creates the table, without columns, when there is none of that name. */
    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    /** Replaces the tables with the file's; a missing file is an empty database. */
    public void load() {
        tables.clear();
        version = 0;
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            version = json.getLong("version");
            JSONObject tablesJson = json.getJSONObject("tables");
            for (Iterator<String> names = tablesJson.keys(); names.hasNext(); ) {
                String name = names.next();
                tables.put(name, Table.fromJson(name, tablesJson.getJSONObject(name)));
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the Realm file " + file, e);
        }
    }

    public void save() {
        try {
            JSONObject tablesJson = new JSONObject();
            for (Table table : tables.values()) {
                tablesJson.put(table.getName(), table.toJson());
            }
            String text = new JSONObject().put("version", version).put("tables", tablesJson).toString();
            Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot write the Realm file " + file, e);
        }
    }
}
