/*
 * Saves and messages topics through KiiStore calls and reports each result through a KiiStore.post
 * callback.
 */
package com.kii.cloud.storage;

import android.os.Bundle;

import com.kii.cloud.storage.callback.KiiTopicCallBack;
import com.kii.cloud.storage.exception.app.AppException;

import java.util.Map;

/**
 * Stand-in for the Kii Cloud SDK's KiiTopic (app or user scope): save creates it in KiiStore
 * (ConflictException 409 when it exists), acl, and sendMessage, which pushes the message's data
 * to each subscriber's installations as a push-to-user message.
 */
public class KiiTopic implements KiiSubscribable {
    private final String mPath;
    private final String mScopeType;
    private final String mScopeId;

    KiiTopic(String path, String scopeType, String scopeId) {
        mPath = path;
        mScopeType = scopeType;
        mScopeId = scopeId;
    }

    public void save(final KiiTopicCallBack callback) {
        Exception error = null;
        try {
            KiiStore.saveTopic(mPath);
        } catch (AppException e) {
            error = e;
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onSaveCompleted(token, KiiTopic.this, exception));
    }

    public KiiACL acl() {
        return new KiiACL(mPath, null);
    }

    public void sendMessage(final KiiPushMessage message, final KiiTopicCallBack callback) {
        Bundle data = new Bundle();
        data.putString(PushMessageBundleHelper.PUSH_TYPE_KEY, PushMessageBundleHelper.PUSH_TO_USER_TYPE);
        for (Map.Entry<String, String> entry : message.data.values.entrySet()) {
            data.putString(entry.getKey(), entry.getValue());
        }
        if (message.sendSender) {
            data.putString("sender", KiiStore.currentUserId());
        }
        if (message.sendObjectScope) {
            data.putString("objectScopeType", mScopeType);
            if (mScopeId != null) {
                data.putString("objectScopeUserID", mScopeId);
            }
        }
        if (message.sendTopicId) {
            data.putString("topic", mPath.substring(mPath.lastIndexOf('/') + 1));
        }
        if (message.sendWhen) {
            data.putString("when", Long.toString(System.currentTimeMillis()));
        }
        KiiStore.push(mPath, data);
        // Always reports success with a null exception, whereas the SDK passes the error of a
        // failed send.
        KiiStore.post(token -> callback.onSendMessageCompleted(token, KiiTopic.this, message, null));
    }

    String path() {
        return mPath;
    }
}
