package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiBucket;
import com.kii.cloud.storage.KiiSubscribable;

/** Stand-in for the Kii Cloud SDK's KiiPushCallBack: override the results you wait for. */
public abstract class KiiPushCallBack {
    public void onSubscribeCompleted(int token, KiiSubscribable target, Exception exception) {
    }

    public void onSubscribeBucketCompleted(int token, KiiBucket bucket, Exception exception) {
    }

    public void onUnSubscribeBucketCompleted(int token, KiiBucket bucket, Exception exception) {
    }
}
