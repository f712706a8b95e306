package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiGroup;

/** Stand-in for the Kii Cloud SDK's KiiGroupCallBack: override the results you wait for. */
public abstract class KiiGroupCallBack {
    public void onSaveCompleted(int token, KiiGroup group, Exception exception) {
    }
}
