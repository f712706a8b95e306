package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiObject;

/** Stand-in for the Kii Cloud SDK's KiiObjectCallBack: override the results you wait for. */
public abstract class KiiObjectCallBack {
    public void onSaveCompleted(int token, KiiObject object, Exception exception) {
    }
}
