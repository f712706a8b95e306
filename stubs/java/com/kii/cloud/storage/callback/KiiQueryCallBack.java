package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.query.KiiQueryResult;

/** Stand-in for the Kii Cloud SDK's KiiQueryCallBack: override the results you wait for. */
public abstract class KiiQueryCallBack<T> {
    public void onQueryCompleted(int token, KiiQueryResult<T> result, Exception exception) {
    }
}
