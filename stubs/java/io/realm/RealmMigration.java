package io.realm;

/**
 * Stand-in for Realm's RealmMigration: Realm.migrateRealmAtPath runs execute with the file's schema
 * version inside a write transaction and stores the version it returns.
 */
public interface RealmMigration {
    long execute(Realm realm, long version);
}
