package com.kii.cloud.storage;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Kii Cloud SDK's KiiPushMessage sent to a topic: the data (string pairs) plus
 * whether the sender, object scope, topic id and time are added to it (all on by default). Only
 * the data reaches the Android receiver; the APNS and GCM parts are accepted and not used.
 */
public class KiiPushMessage {
    public static class Data {
        final Map<String, String> values = new LinkedHashMap<>();

        public void put(String key, String value) {
            values.put(key, value);
        }
    }

    public static class Builder {
        private final KiiPushMessage mMessage;

        Builder(Data data) {
            mMessage = new KiiPushMessage(data);
        }

        public Builder sendSender(boolean send) {
            mMessage.sendSender = send;
            return this;
        }

        public Builder sendObjectScope(boolean send) {
            mMessage.sendObjectScope = send;
            return this;
        }

        public Builder sendTopicId(boolean send) {
            mMessage.sendTopicId = send;
            return this;
        }

        public Builder sendWhen(boolean send) {
            mMessage.sendWhen = send;
            return this;
        }

        public Builder withAPNSMessage(APNSMessage message) {
            return this;
        }

        public Builder withGCMMessage(GCMMessage message) {
            return this;
        }

        public KiiPushMessage build() {
            return mMessage;
        }
    }

    final Data data;
    boolean sendSender = true;
    boolean sendObjectScope = true;
    boolean sendTopicId = true;
    boolean sendWhen = true;

    private KiiPushMessage(Data data) {
        this.data = data;
    }

    public static Builder buildWith(Data data) {
        return new Builder(data);
    }
}
