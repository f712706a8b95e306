/*
 * Tests clauses in memory against JSON objects instead of sending them to Kii Cloud.
 */
package com.kii.cloud.storage.query;

import org.json.JSONObject;

/** Stand-in for the Kii Cloud SDK's KiiClause: a field equal to a string, or greater than a number. */
public class KiiClause {
    private final String mField;
    private final String mEquals;
    private final long mGreaterThan;

    private KiiClause(String field, String equals, long greaterThan) {
        mField = field;
        mEquals = equals;
        mGreaterThan = greaterThan;
    }

    public static KiiClause equals(String field, String value) {
        return new KiiClause(field, value, 0);
    }

    public static KiiClause greaterThan(String field, long value) {
        return new KiiClause(field, null, value);
    }

    boolean matches(JSONObject object) {
        if (!object.has(mField)) {
            return false;
        }
        if (mEquals != null) {
            return mEquals.equals(object.optString(mField));
        }
        Object value = object.opt(mField);
        return value instanceof Number && ((Number) value).doubleValue() > mGreaterThan;
    }
}
