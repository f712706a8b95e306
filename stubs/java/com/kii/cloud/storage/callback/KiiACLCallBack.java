package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiACL;

/** Stand-in for the Kii Cloud SDK's KiiACLCallBack: override the results you wait for. */
public abstract class KiiACLCallBack {
    public void onSaveCompleted(int token, KiiACL acl, Exception exception) {
    }
}
