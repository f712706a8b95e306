package io.realm;

import io.realm.internal.Row;

/**
 * Stand-in for Realm's RealmObject: base class of the models. An object read from or written to a
 * Realm has its Realm and row set; a proxy reads and writes its fields through the row, other
 * models hold copies of the row's values (see Realm).
 */
public abstract class RealmObject {
    protected Realm realm;
    protected Row row;

    public boolean isValid() {
        return realm != null && row != null && !realm.closed;
    }
}
