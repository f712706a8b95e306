package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmMigrationNeededException;
import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Realm (the pre-RealmConfiguration API this app uses). A Realm is a database per file
 * under the app's files dir: an ImplicitTransaction shared by every open instance on that file,
 * held in memory while one is open and written to the file on each commit, so it survives a new
 * getInstance and a restart.
 * A model with a generated proxy (class io.realm.[Model]RealmProxy, here WordTranslation) goes
 * through the proxy's static initTable, validateTable and createOrUpdateUsingJsonObject, and its
 * objects are proxies bound to their row. Other models (Message, Category) get a table of their
 * non-static fields, keyed by the field marked @PrimaryKey, and are read and written by reflection:
 * their objects hold copies of the row's values.
 * Access from several threads is serialised on the ImplicitTransaction; commits notify the change
 * listeners (RealmBaseAdapter) of every instance on the file, on the committing thread.
 */
public final class Realm {
    private static final Map<String, List<Realm>> OPEN = new HashMap<>();
    /** Model class to the class of its objects: its proxy, or the model itself. */
    private static final Map<Class<?>, Class<?>> IMPLEMENTATIONS = new ConcurrentHashMap<>();

    final ImplicitTransaction transaction;
    final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final Set<Class<?>> validated = new HashSet<>();
    volatile boolean closed;

    private Realm(ImplicitTransaction transaction) {
        this.transaction = transaction;
    }

    public static Realm getInstance(Context context, String fileName) {
        return open(new File(context.getFilesDir(), fileName));
    }

    private static synchronized Realm open(File file) {
        List<Realm> instances = OPEN.get(file.getAbsolutePath());
        if (instances == null) {
            instances = new ArrayList<>();
            OPEN.put(file.getAbsolutePath(), instances);
        }
        Realm realm = new Realm(instances.isEmpty() ? new ImplicitTransaction(file) : instances.get(0).transaction);
        instances.add(realm);
        return realm;
    }

    /** Instances still open on the file keep the old data; the next getInstance reads the file anew. */
    public static synchronized void deleteRealmFile(Context context, String fileName) {
        File file = new File(context.getFilesDir(), fileName);
        OPEN.remove(file.getAbsolutePath());
        file.delete();
    }

    /** Runs the migration with the file's schema version and saves the version it returns. */
    public static void migrateRealmAtPath(String path, RealmMigration migration) {
        Realm realm = open(new File(path));
        realm.beginTransaction();
        synchronized (realm.transaction) {
            realm.transaction.version = migration.execute(realm, realm.transaction.version);
        }
        realm.commitTransaction();
        realm.close();
    }

    public String getPath() {
        return transaction.getPath();
    }

    public void close() {
        synchronized (Realm.class) {
            List<Realm> instances = OPEN.get(getPath());
            if (instances != null && instances.remove(this) && instances.isEmpty()) {
                OPEN.remove(getPath());
            }
        }
        listeners.clear();
        closed = true;
    }

    void checkIfValid() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
        }
    }

    public void beginTransaction() {
        checkIfValid();
    }

    public void commitTransaction() {
        checkIfValid();
        synchronized (transaction) {
            transaction.changes++;
            transaction.save();
        }
        List<Realm> instances;
        synchronized (Realm.class) {
            instances = OPEN.containsKey(getPath()) ? new ArrayList<>(OPEN.get(getPath())) : new ArrayList<Realm>();
        }
        for (Realm realm : instances) {
            if (realm.transaction == transaction) {
                for (Runnable listener : realm.listeners) {
                    listener.run();
                }
            }
        }
    }

    /** The model's table, created (with its columns) when the file has none. */
    public Table getTable(Class<? extends RealmObject> clazz) {
        synchronized (transaction) {
            Class<?> implementation = implementation(clazz);
            if (implementation != clazz) {
                return (Table) invoke(implementation, "initTable", transaction);
            }
            String name = "class_" + clazz.getSimpleName();
            if (transaction.hasTable(name)) {
                return transaction.getTable(name);
            }
            Table table = transaction.getTable(name);
            for (Field field : fields(clazz)) {
                Class<?> type = field.getType();
                table.addColumn(type == String.class ? ColumnType.STRING : type == boolean.class ? ColumnType.BOOLEAN
                        : type == Date.class ? ColumnType.DATE : ColumnType.INTEGER, field.getName());
                if (field.isAnnotationPresent(PrimaryKey.class)) {
                    table.setPrimaryKey(field.getName());
                }
            }
            // Category declares no @PrimaryKey, yet the code writes it with
            // createOrUpdateAllFromJson, which updates by primary key. Its key is the field the
            // code treats as its identity: id, as the API's id.
            if (table.getPrimaryKey() < 0 && table.getColumnIndex("id") != -1) {
                table.setPrimaryKey("id");
            }
            return table;
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        validate(clazz);
        synchronized (transaction) {
            return bind(clazz, getTable(clazz).addEmptyRow());
        }
    }

    public <E extends RealmObject> E createObject(Class<E> clazz, long primaryKey) {
        E object = createObject(clazz);
        object.row.setLong(getTable(clazz).getPrimaryKey(), primaryKey);
        return object;
    }

    /**
     * Updates the row with the object's primary key, or adds a row; absent and null keys are left as
     * they are. A model without a primary key fails, as in Realm.
     */
    public <E extends RealmObject> E createOrUpdateObjectFromJson(Class<E> clazz, JSONObject json) {
        validate(clazz);
        synchronized (transaction) {
            Class<?> implementation = implementation(clazz);
            if (implementation != clazz) {
                return clazz.cast(invoke(implementation, "createOrUpdateUsingJsonObject", this, json, true));
            }
            try {
                Table table = getTable(clazz);
                long key = table.getPrimaryKey();
                if (key < 0) {
                    throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz.getSimpleName());
                }
                long index = -1;
                if (key >= 0 && !json.isNull(table.getColumnName(key))) {
                    index = table.findFirst(key, table.getColumnType(key).fromJson(json.get(table.getColumnName(key))));
                }
                Row row = index == -1 ? table.addEmptyRow() : table.getRow(index);
                for (long column = 0; column < table.getColumnCount(); column++) {
                    String name = table.getColumnName(column);
                    if (!json.isNull(name)) {
                        row.set(column, table.getColumnType(column).fromJson(json.get(name)));
                    }
                }
                return bind(clazz, row);
            } catch (JSONException e) {
                throw new IllegalArgumentException("Could not map JSON to " + clazz.getSimpleName(), e);
            }
        }
    }

    public <E extends RealmObject> void createOrUpdateAllFromJson(Class<E> clazz, JSONArray json) {
        try {
            for (int i = 0; i < json.length(); i++) {
                createOrUpdateObjectFromJson(clazz, json.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("Could not map JSON to " + clazz.getSimpleName(), e);
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        validate(clazz);
        return new RealmQuery<>(this, clazz);
    }

    /** The object for a row: a proxy bound to it, or a model holding its values. */
    <E extends RealmObject> E bind(Class<E> clazz, Row row) {
        try {
            Class<?> implementation = implementation(clazz);
            E object = clazz.cast(implementation.getDeclaredConstructor().newInstance());
            if (implementation == clazz) {
                for (Field field : fields(clazz)) {
                    Object value = row.get(row.getTable().getColumnIndex(field.getName()));
                    if (field.getType() == int.class) {
                        field.setInt(object, ((Long) value).intValue());
                    } else {
                        field.set(object, value);
                    }
                }
            }
            object.realm = this;
            object.row = row;
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks the model's table once per instance, as opening a Realm does. */
    private void validate(Class<? extends RealmObject> clazz) {
        checkIfValid();
        if (validated.contains(clazz)) {
            return;
        }
        synchronized (transaction) {
            Table table = getTable(clazz);
            Class<?> implementation = implementation(clazz);
            if (implementation != clazz) {
                invoke(implementation, "validateTable", transaction);
            } else {
                for (Field field : fields(clazz)) {
                    if (table.getColumnIndex(field.getName()) == -1) {
                        throw new RealmMigrationNeededException(getPath(), "Field '" + field.getName() + "' not found for type " + clazz.getSimpleName());
                    }
                }
            }
        }
        validated.add(clazz);
    }

    private static Class<?> implementation(Class<?> clazz) {
        Class<?> implementation = IMPLEMENTATIONS.get(clazz);
        if (implementation == null) {
            try {
                implementation = Class.forName("io.realm." + clazz.getSimpleName() + "RealmProxy", true, clazz.getClassLoader());
            } catch (ClassNotFoundException e) {
                implementation = clazz;
            }
            IMPLEMENTATIONS.put(clazz, implementation);
        }
        return implementation;
    }

    private static Object invoke(Class<?> proxy, String name, Object... args) {
        try {
            for (Method method : proxy.getMethods()) {
                if (method.getName().equals(name)) {
                    return method.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(proxy.getName() + "." + name);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalArgumentException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0 && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }
}
