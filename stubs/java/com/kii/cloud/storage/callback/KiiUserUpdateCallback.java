package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiUser;

/** Stand-in for the Kii Cloud SDK's KiiUserUpdateCallback (result of KiiUser.update). */
public abstract class KiiUserUpdateCallback {
    public abstract void onUpdateCompleted(KiiUser user, Exception exception);
}
