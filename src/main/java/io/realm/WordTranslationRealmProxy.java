/*
 * Backs the WordTranslation model with one row of a Realm table named "class_WordTranslation", so
 * that every getter and setter reads or writes that row at a column position kept in a static
 * field. initTable creates the ten-column table with search indexes and an "id" primary key.
 * validateTable checks an existing table and fills the static column positions, so it must run
 * before any accessor or getColumnIndices is used; until then the positions hold their default 0
 * and the map is null. The JSON import methods and copyOrUpdate, copy and update create or reuse
 * rows and fill them through the setters. equals and hashCode identify an object by realm path,
 * table name and row index, not by field values.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.globalchat.chat.WordTranslation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances have no state of their own: the inherited realm and row fields must both be set,
 * either by realm.createObject or by hand as in createOrUpdateUsingJsonObject and copyOrUpdate,
 * before any accessor is called.
 */
public class WordTranslationRealmProxy extends WordTranslation implements RealmObjectProxy {

    /**
     * Column positions are static, so they are shared by all proxies. validateTable is the only
     * method shown that assigns them, and each later call overwrites them.
     */
    private static long INDEX_ID;
    private static long INDEX_WORD_EN;
    private static long INDEX_KANA_EN;
    private static long INDEX_SORT_EN;
    private static long INDEX_WORD_JA;
    private static long INDEX_KANA_JA;
    private static long INDEX_SORT_JA;
    private static long INDEX_WORD_KO;
    private static long INDEX_KANA_KO;
    private static long INDEX_SORT_KO;
    /**
     * Maps each of the ten field names to its column position. It stays null until validateTable
     * has run.
     */
    private static Map<String, Long> columnIndices;
    /**
     * Fixed field order, matching the column order used by initTable. validateTable walks this
     * list to resolve and check every column.
     */
    private static final List<String> FIELD_NAMES;
    static {
        List<String> field_names = new ArrayList<String>();
        field_names.add("id");
        field_names.add("word_en");
        field_names.add("kana_en");
        field_names.add("sort_en");
        field_names.add("word_ja");
        field_names.add("kana_ja");
        field_names.add("sort_ja");
        field_names.add("word_ko");
        field_names.add("kana_ko");
        field_names.add("sort_ko");
        FIELD_NAMES = Collections.unmodifiableList(field_names);
    }

    @Override
    public long getId() {
        // Each accessor first checks that the owning Realm is still valid and only then touches
        // the row, so a closed Realm fails here rather than inside the row access.
        realm.checkIfValid();
        return row.getLong(INDEX_ID);
    }

    @Override
    public void setId(long value) {
        realm.checkIfValid();
        row.setLong(INDEX_ID, value);
    }

    @Override
    public String getWord_en() {
        realm.checkIfValid();
        return row.getString(INDEX_WORD_EN);
    }

    @Override
    public void setWord_en(String value) {
        realm.checkIfValid();
        row.setString(INDEX_WORD_EN, value);
    }

    @Override
    public String getKana_en() {
        realm.checkIfValid();
        return row.getString(INDEX_KANA_EN);
    }

    @Override
    public void setKana_en(String value) {
        realm.checkIfValid();
        row.setString(INDEX_KANA_EN, value);
    }

    @Override
    public int getSort_en() {
        realm.checkIfValid();
        // The column stores a long and the cast narrows it to int, so a stored value outside the
        // int range comes back truncated rather than raising an error.
        return (int) row.getLong(INDEX_SORT_EN);
    }

    @Override
    public void setSort_en(int value) {
        realm.checkIfValid();
        // The int widens to long without loss, so any int written here reads back unchanged
        // through getSort_en.
        row.setLong(INDEX_SORT_EN, value);
    }

    @Override
    public String getWord_ja() {
        realm.checkIfValid();
        return row.getString(INDEX_WORD_JA);
    }

    @Override
    public void setWord_ja(String value) {
        realm.checkIfValid();
        row.setString(INDEX_WORD_JA, value);
    }

    @Override
    public String getKana_ja() {
        realm.checkIfValid();
        return row.getString(INDEX_KANA_JA);
    }

    @Override
    public void setKana_ja(String value) {
        realm.checkIfValid();
        row.setString(INDEX_KANA_JA, value);
    }

    @Override
    public int getSort_ja() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_SORT_JA);
    }

    @Override
    public void setSort_ja(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_SORT_JA, value);
    }

    @Override
    public String getWord_ko() {
        realm.checkIfValid();
        return row.getString(INDEX_WORD_KO);
    }

    @Override
    public void setWord_ko(String value) {
        realm.checkIfValid();
        row.setString(INDEX_WORD_KO, value);
    }

    @Override
    public String getKana_ko() {
        realm.checkIfValid();
        return row.getString(INDEX_KANA_KO);
    }

    @Override
    public void setKana_ko(String value) {
        realm.checkIfValid();
        row.setString(INDEX_KANA_KO, value);
    }

    @Override
    public int getSort_ko() {
        realm.checkIfValid();
        return (int) row.getLong(INDEX_SORT_KO);
    }

    @Override
    public void setSort_ko(int value) {
        realm.checkIfValid();
        row.setLong(INDEX_SORT_KO, value);
    }

    /**
     * Creates and configures the table only when it is absent. An existing table is returned as
     * is, without checking its columns; that check is left to validateTable.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_WordTranslation")) {
            Table table = transaction.getTable("class_WordTranslation");
            // The columns are added in the same order as FIELD_NAMES, so on a new table their
            // positions run 0 to 9 in that order.
            table.addColumn(ColumnType.INTEGER, "id");
            table.addColumn(ColumnType.STRING, "word_en");
            table.addColumn(ColumnType.STRING, "kana_en");
            table.addColumn(ColumnType.INTEGER, "sort_en");
            table.addColumn(ColumnType.STRING, "word_ja");
            table.addColumn(ColumnType.STRING, "kana_ja");
            table.addColumn(ColumnType.INTEGER, "sort_ja");
            table.addColumn(ColumnType.STRING, "word_ko");
            table.addColumn(ColumnType.STRING, "kana_ko");
            table.addColumn(ColumnType.INTEGER, "sort_ko");
            // Only the six word and kana text columns get a search index. The sort columns get
            // none, and validateTable does not require one for them.
            table.addSearchIndex(table.getColumnIndex("word_en"));
            table.addSearchIndex(table.getColumnIndex("kana_en"));
            table.addSearchIndex(table.getColumnIndex("word_ja"));
            table.addSearchIndex(table.getColumnIndex("kana_ja"));
            table.addSearchIndex(table.getColumnIndex("word_ko"));
            table.addSearchIndex(table.getColumnIndex("kana_ko"));
            // Marking "id" as the primary key is what lets createOrUpdateUsingJsonObject and
            // copyOrUpdate find an existing row with findFirstLong on the primary-key column.
            table.setPrimaryKey("id");
            return table;
        }
        return transaction.getTable("class_WordTranslation");
    }

    /**
     * Throws RealmMigrationNeededException at the first mismatch it finds between the stored table
     * and the ten expected fields. On success it records the column positions that all accessors
     * depend on.
     */
    public static void validateTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_WordTranslation")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "The WordTranslation class is missing from the schema for this Realm.");
        }
        Table table = transaction.getTable("class_WordTranslation");
        final long columnCount = table.getColumnCount();
        // An exact count is required, so a table with an extra eleventh column fails here even
        // when all ten expected fields are present.
        if (columnCount != 10) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Field count does not match - expected 10 but was " + columnCount);
        }
        // Builds a name-to-type lookup from the stored columns, which the per-field type checks
        // below consult by name.
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < columnCount; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        columnIndices = new HashMap<String, Long>();
        // getColumnIndex returns -1 for a name the table lacks, so a missing field stops
        // validation here before any static position is assigned.
        for (String fieldName : getFieldNames()) {
            long index = table.getColumnIndex(fieldName);
            if (index == -1) {
                throw new RealmMigrationNeededException(transaction.getPath(), "Field '" + fieldName + "' not found for type WordTranslation");
            }
            columnIndices.put(fieldName, index);
        }

        // These positions are looked up by name, not assumed from declaration order, so the
        // accessors still work on a table whose columns are stored in a different order.
        INDEX_ID = table.getColumnIndex("id");
        INDEX_WORD_EN = table.getColumnIndex("word_en");
        INDEX_KANA_EN = table.getColumnIndex("kana_en");
        INDEX_SORT_EN = table.getColumnIndex("sort_en");
        INDEX_WORD_JA = table.getColumnIndex("word_ja");
        INDEX_KANA_JA = table.getColumnIndex("kana_ja");
        INDEX_SORT_JA = table.getColumnIndex("sort_ja");
        INDEX_WORD_KO = table.getColumnIndex("word_ko");
        INDEX_KANA_KO = table.getColumnIndex("kana_ko");
        INDEX_SORT_KO = table.getColumnIndex("sort_ko");

        if (!columnTypes.containsKey("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'id'");
        }
        if (columnTypes.get("id") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'long' for field 'id'");
        }
        // The primary key must sit on the "id" column itself; a key defined on any other column,
        // or no key at all, fails here.
        if (table.getPrimaryKey() != table.getColumnIndex("id")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Primary key not defined for field 'id'");
        }
        if (!columnTypes.containsKey("word_en")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'word_en'");
        }
        if (columnTypes.get("word_en") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'word_en'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("word_en"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'word_en'");
        }
        if (!columnTypes.containsKey("kana_en")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'kana_en'");
        }
        if (columnTypes.get("kana_en") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'kana_en'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("kana_en"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'kana_en'");
        }
        // The sort columns get a type check only, with no search-index check, matching what
        // initTable creates for them.
        if (!columnTypes.containsKey("sort_en")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sort_en'");
        }
        if (columnTypes.get("sort_en") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sort_en'");
        }
        if (!columnTypes.containsKey("word_ja")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'word_ja'");
        }
        if (columnTypes.get("word_ja") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'word_ja'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("word_ja"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'word_ja'");
        }
        if (!columnTypes.containsKey("kana_ja")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'kana_ja'");
        }
        if (columnTypes.get("kana_ja") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'kana_ja'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("kana_ja"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'kana_ja'");
        }
        if (!columnTypes.containsKey("sort_ja")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sort_ja'");
        }
        if (columnTypes.get("sort_ja") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sort_ja'");
        }
        if (!columnTypes.containsKey("word_ko")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'word_ko'");
        }
        if (columnTypes.get("word_ko") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'word_ko'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("word_ko"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'word_ko'");
        }
        if (!columnTypes.containsKey("kana_ko")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'kana_ko'");
        }
        if (columnTypes.get("kana_ko") != ColumnType.STRING) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'String' for field 'kana_ko'");
        }
        if (!table.hasSearchIndex(table.getColumnIndex("kana_ko"))) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Index not defined for field 'kana_ko'");
        }
        if (!columnTypes.containsKey("sort_ko")) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Missing field 'sort_ko'");
        }
        if (columnTypes.get("sort_ko") != ColumnType.INTEGER) {
            throw new RealmMigrationNeededException(transaction.getPath(), "Invalid type 'int' for field 'sort_ko'");
        }
    }

    public static String getTableName() {
        return "class_WordTranslation";
    }

    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    public static Map<String,Long> getColumnIndices() {
        return columnIndices;
    }

    /**
     * With update true, the row is looked up by the JSON "id" through the primary key. When "id"
     * is null or absent, or no row has that id, a new row is created instead.
     */
    public static WordTranslation createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        WordTranslation obj = null;
        if (update) {
            Table table = realm.getTable(WordTranslation.class);
            long pkColumnIndex = table.getPrimaryKey();
            if (!json.isNull("id")) {
                long rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("id"));
                if (rowIndex != -1L) {
                    // Wraps the existing row in a fresh proxy by setting realm and row directly,
                    // so the setters below write straight into that row.
                    obj = new WordTranslationRealmProxy();
                    obj.realm = realm;
                    obj.row = table.getRow(rowIndex);
                }
            }
        }
        if (obj == null) {
            // The new row is created without a key value, so "id" is written afterwards by setId
            // from the JSON.
            obj = realm.createObject(WordTranslation.class);
        }
        // JSONObject.isNull is also true for a missing key, so absent or null fields are simply
        // not written. For example, updating the row with id 5 from {"id":5,"word_en":"cat"}
        // changes only word_en and keeps every other column.
        if (!json.isNull("id")) {
            obj.setId(json.getLong("id"));
        }
        if (!json.isNull("word_en")) {
            obj.setWord_en(json.getString("word_en"));
        }
        if (!json.isNull("kana_en")) {
            obj.setKana_en(json.getString("kana_en"));
        }
        if (!json.isNull("sort_en")) {
            obj.setSort_en(json.getInt("sort_en"));
        }
        if (!json.isNull("word_ja")) {
            obj.setWord_ja(json.getString("word_ja"));
        }
        if (!json.isNull("kana_ja")) {
            obj.setKana_ja(json.getString("kana_ja"));
        }
        if (!json.isNull("sort_ja")) {
            obj.setSort_ja(json.getInt("sort_ja"));
        }
        if (!json.isNull("word_ko")) {
            obj.setWord_ko(json.getString("word_ko"));
        }
        if (!json.isNull("kana_ko")) {
            obj.setKana_ko(json.getString("kana_ko"));
        }
        if (!json.isNull("sort_ko")) {
            obj.setSort_ko(json.getInt("sort_ko"));
        }
        return obj;
    }

    /**
     * Always creates a new row and never looks up an existing one. The reader must be positioned
     * at the start of a JSON object, and that object is consumed through its closing brace.
     */
    public static WordTranslation createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        WordTranslation obj = realm.createObject(WordTranslation.class);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A known field whose value is JSON null fails its peek test and falls through to
            // skipValue, which consumes the null and leaves the column at its default.
            if (name.equals("id") && reader.peek() != JsonToken.NULL) {
                obj.setId(reader.nextLong());
            } else if (name.equals("word_en") && reader.peek() != JsonToken.NULL) {
                obj.setWord_en(reader.nextString());
            } else if (name.equals("kana_en") && reader.peek() != JsonToken.NULL) {
                obj.setKana_en(reader.nextString());
            } else if (name.equals("sort_en") && reader.peek() != JsonToken.NULL) {
                obj.setSort_en(reader.nextInt());
            } else if (name.equals("word_ja") && reader.peek() != JsonToken.NULL) {
                obj.setWord_ja(reader.nextString());
            } else if (name.equals("kana_ja") && reader.peek() != JsonToken.NULL) {
                obj.setKana_ja(reader.nextString());
            } else if (name.equals("sort_ja") && reader.peek() != JsonToken.NULL) {
                obj.setSort_ja(reader.nextInt());
            } else if (name.equals("word_ko") && reader.peek() != JsonToken.NULL) {
                obj.setWord_ko(reader.nextString());
            } else if (name.equals("kana_ko") && reader.peek() != JsonToken.NULL) {
                obj.setKana_ko(reader.nextString());
            } else if (name.equals("sort_ko") && reader.peek() != JsonToken.NULL) {
                obj.setSort_ko(reader.nextInt());
            } else {
                // Unknown names are skipped along with their whole value, including nested objects
                // or arrays, so the stream stays aligned for the next name.
                reader.skipValue();
            }
        }
        reader.endObject();
        return obj;
    }

    public static WordTranslation copyOrUpdate(Realm realm, WordTranslation object, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        // An object already bound to a Realm with the same path is returned unchanged, with no
        // copy made and nothing added to the cache.
        if (object.realm != null && object.realm.getPath().equals(realm.getPath())) {
            return object;
        }
        WordTranslation realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(WordTranslation.class);
            long pkColumnIndex = table.getPrimaryKey();
            // Looks up the source object's id on the primary-key column. A miss turns the update
            // into a plain copy.
            long rowIndex = table.findFirstLong(pkColumnIndex, object.getId());
            if (rowIndex != -1L) {
                realmObject = new WordTranslationRealmProxy();
                realmObject.realm = realm;
                realmObject.row = table.getRow(rowIndex);
                // Records source to proxy in the caller's cache before the fields are written, so
                // the caller can map the unmanaged object to its managed row.
                cache.put(object, (RealmObjectProxy) realmObject);
            } else {
                canUpdate = false;
            }
        }
        if (canUpdate) {
            return update(realm, realmObject, object, cache);
        } else {
            return copy(realm, object, update, cache);
        }
    }

    /**
     * Creates the row with the source id as its primary key value, then copies every field. A null
     * string becomes "", so a source with word_en null is stored with word_en equal to "".
     */
    public static WordTranslation copy(Realm realm, WordTranslation newObject, boolean update, Map<RealmObject,RealmObjectProxy> cache) {
        WordTranslation realmObject = realm.createObject(WordTranslation.class, newObject.getId());
        // The cache entry is added as soon as the row exists, before the fields are filled in.
        cache.put(newObject, (RealmObjectProxy) realmObject);
        realmObject.setId(newObject.getId());
        realmObject.setWord_en(newObject.getWord_en() != null ? newObject.getWord_en() : "");
        realmObject.setKana_en(newObject.getKana_en() != null ? newObject.getKana_en() : "");
        realmObject.setSort_en(newObject.getSort_en());
        realmObject.setWord_ja(newObject.getWord_ja() != null ? newObject.getWord_ja() : "");
        realmObject.setKana_ja(newObject.getKana_ja() != null ? newObject.getKana_ja() : "");
        realmObject.setSort_ja(newObject.getSort_ja());
        realmObject.setWord_ko(newObject.getWord_ko() != null ? newObject.getWord_ko() : "");
        realmObject.setKana_ko(newObject.getKana_ko() != null ? newObject.getKana_ko() : "");
        realmObject.setSort_ko(newObject.getSort_ko());
        return realmObject;
    }

    /**
     * Overwrites every non-key column of the found row from newObject, with null strings stored as
     * "". id is not written, because the row was found by that same value.
     */
    static WordTranslation update(Realm realm, WordTranslation realmObject, WordTranslation newObject, Map<RealmObject, RealmObjectProxy> cache) {
                realmObject.setWord_en(newObject.getWord_en() != null ? newObject.getWord_en() : "");
                realmObject.setKana_en(newObject.getKana_en() != null ? newObject.getKana_en() : "");
                realmObject.setSort_en(newObject.getSort_en());
                realmObject.setWord_ja(newObject.getWord_ja() != null ? newObject.getWord_ja() : "");
                realmObject.setKana_ja(newObject.getKana_ja() != null ? newObject.getKana_ja() : "");
                realmObject.setSort_ja(newObject.getSort_ja());
                realmObject.setWord_ko(newObject.getWord_ko() != null ? newObject.getWord_ko() : "");
                realmObject.setKana_ko(newObject.getKana_ko() != null ? newObject.getKana_ko() : "");
                realmObject.setSort_ko(newObject.getSort_ko());
        return realmObject;
    }

    @Override
    public String toString() {
        // An invalid object, for example one whose row was removed, reports a fixed string instead
        // of reading its columns.
        if (!isValid()) { return "Invalid object"; }
        return "WordTranslation = [" +
                "{id:" + getId() +
                "}," +
                "{word_en:" + getWord_en() +
                "}," +
                "{kana_en:" + getKana_en() +
                "}," +
                "{sort_en:" + getSort_en() +
                "}," +
                "{word_ja:" + getWord_ja() +
                "}," +
                "{kana_ja:" + getKana_ja() +
                "}," +
                "{sort_ja:" + getSort_ja() +
                "}," +
                "{word_ko:" + getWord_ko() +
                "}," +
                "{kana_ko:" + getKana_ko() +
                "}," +
                "{sort_ko:" + getSort_ko() +
                "}" +
                "]";
    }

    @Override
    public int hashCode() {
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        // Combines path, table name and row index with the usual 17 and 31 multipliers. The long
        // row index is folded to int by XOR-ing its high half into its low half, so row 5
        // contributes 5.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact proxy class, so a plain WordTranslation with the same values never
        // equals a proxy.
        if (o == null || getClass() != o.getClass()) return false;

        WordTranslationRealmProxy aWordTranslation = (WordTranslationRealmProxy)o;

        String path = realm.getPath();
        String otherPath = aWordTranslation.realm.getPath();
        // Compares identity only: two separately made proxies for the same row of the same Realm
        // file, such as the one built in copyOrUpdate and one from a query, are equal.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aWordTranslation.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        if (row.getIndex() != aWordTranslation.row.getIndex()) return false;

        return true;
    }

}
