package com.kii.cloud.storage;

import com.kii.cloud.storage.callback.KiiPushCallBack;
import com.kii.cloud.storage.exception.app.AppException;

/**
 * Stand-in for the Kii Cloud SDK's KiiPushSubscription of one user: subscribing twice
 * fails with ConflictException 409, unsubscribing what is not subscribed with status 404.
 */
public class KiiPushSubscription {
    private final String mUserId;

    KiiPushSubscription(String userId) {
        mUserId = userId;
    }

    public void subscribe(final KiiTopic topic, final KiiPushCallBack callback) {
        final Exception exception = run(topic.path(), true);
        KiiStore.post(token -> callback.onSubscribeCompleted(token, topic, exception));
    }

    public void subscribeBucket(final KiiBucket bucket, final KiiPushCallBack callback) {
        final Exception exception = run(bucket.path(), true);
        KiiStore.post(token -> callback.onSubscribeBucketCompleted(token, bucket, exception));
    }

    public void unsubscribeBucket(final KiiBucket bucket, final KiiPushCallBack callback) {
        final Exception exception = run(bucket.path(), false);
        KiiStore.post(token -> callback.onUnSubscribeBucketCompleted(token, bucket, exception));
    }

    /**
     * Runs on the caller's thread, unlike the SDK's background calls: the subscription changes
     * before the method returns, and only the callback is posted.
     */
    private Exception run(String path, boolean subscribe) {
        try {
            if (subscribe) {
                KiiStore.subscribe(path, mUserId);
            } else {
                KiiStore.unsubscribe(path, mUserId);
            }
            return null;
        } catch (AppException e) {
            return e;
        }
    }
}
