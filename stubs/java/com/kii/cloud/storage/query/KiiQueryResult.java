package com.kii.cloud.storage.query;

import java.util.List;

/** Stand-in for the Kii Cloud SDK's KiiQueryResult: one page of results and the query for the next (null: no more). */
public class KiiQueryResult<T> {
    private final List<T> mResult;
    private final KiiQuery mNextQuery;

    public KiiQueryResult(List<T> result, KiiQuery nextQuery) {
        mResult = result;
        mNextQuery = nextQuery;
    }

    public List<T> getResult() {
        return mResult;
    }

    public KiiQuery getNextKiiQuery() {
        return mNextQuery;
    }
}
