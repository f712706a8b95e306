package com.kii.cloud.storage.callback;

import com.kii.cloud.storage.KiiPushMessage;
import com.kii.cloud.storage.KiiTopic;

/** Stand-in for the Kii Cloud SDK's KiiTopicCallBack: override the results you wait for. */
public abstract class KiiTopicCallBack {
    public void onSaveCompleted(int token, KiiTopic topic, Exception exception) {
    }

    public void onSendMessageCompleted(int token, KiiTopic topic, KiiPushMessage message, Exception exception) {
    }
}
