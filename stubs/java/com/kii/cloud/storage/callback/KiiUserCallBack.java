package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiGroup;
import com.kii.cloud.storage.KiiUser;

import java.util.List;

/** Stand-in for the Kii Cloud SDK's KiiUserCallBack: override the results you wait for. */
public abstract class KiiUserCallBack {
    public void onLoginCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onRegisterCompleted(int token, KiiUser user, Exception exception) {
    }

    public void onMemberOfGroupsCompleted(int token, KiiUser user, List<KiiGroup> groupList, Exception exception) {
    }
}
