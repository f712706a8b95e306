package com.kii.cloud.storage.query;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Kii Cloud SDK's KiiQuery: an optional clause and an ascending sort field;
 * KiiBucket runs it over the stored objects.
 */
public class KiiQuery {
    private final KiiClause mClause;
    private String mSortField;

    public KiiQuery() {
        this(null);
    }

    public KiiQuery(KiiClause clause) {
        mClause = clause;
    }

    public void sortByAsc(String field) {
        mSortField = field;
    }

    /** The matching objects, sorted (stable, so equal keys keep the stored order). */
    public List<JSONObject> run(Collection<JSONObject> objects) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : objects) {
            if (mClause == null || mClause.matches(object)) {
                result.add(object);
            }
        }
        if (mSortField != null) {
            Collections.sort(result, (a, b) -> {
                Object x = a.opt(mSortField);
                Object y = b.opt(mSortField);
                if (x instanceof Number && y instanceof Number) {
                    return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
                }
                return String.valueOf(x).compareTo(String.valueOf(y));
            });
        }
        return result;
    }
}
