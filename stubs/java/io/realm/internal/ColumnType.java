package io.realm.internal;

import java.util.Date;

/**
 * Stand-in for Realm's ColumnType: the kinds of value a column holds. In the stand-in's file (and in
 * JSON given to Realm.createOrUpdate*FromJson) a DATE is milliseconds since the epoch.
 */
public enum ColumnType {
    INTEGER, BOOLEAN, STRING, DATE;

    /** The value of a new row's cell. */
    Object defaultValue() {
        switch (this) {
            case INTEGER: return 0L;
            case BOOLEAN: return false;
            case DATE: return new Date(0);
            default: return "";
        }
    }

    /** The cell value for a JSON value. */
    public Object fromJson(Object json) {
        switch (this) {
            case INTEGER: return json instanceof Number ? ((Number) json).longValue() : Long.parseLong(json.toString());
            case BOOLEAN: return json instanceof Boolean ? json : Boolean.parseBoolean(json.toString());
            case DATE: return new Date(json instanceof Number ? ((Number) json).longValue() : Long.parseLong(json.toString()));
            default: return json.toString();
        }
    }

    Object toJson(Object value) {
        return value instanceof Date ? ((Date) value).getTime() : value;
    }
}
