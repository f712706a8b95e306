package io.realm.internal;

/**
 * Stand-in for Realm's RealmObjectProxy: marker interface of the generated io.realm.*RealmProxy
 * classes.
 */
public interface RealmObjectProxy {
}
