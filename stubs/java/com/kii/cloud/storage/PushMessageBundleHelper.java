package com.kii.cloud.storage;

import android.os.Bundle;

/**
 * Stand-in for the Kii Cloud SDK's PushMessageBundleHelper: turns the extras of a GCM broadcast
 * sent by KiiStore into a ReceivedMessage. The stand-in's bundles carry their kind under
 * "kii_push_type": "push_to_app" (bucket events: type, bucketID, objectID, objectScopeType,
 * objectScopeUserID / objectScopeGroupID, sender, when) or "push_to_user" (topic message data,
 * plus sender, objectScopeType, topic and when as the message asks); any other bundle is a
 * direct push.
 */
public class PushMessageBundleHelper {
    public enum MessageType {
        PUSH_TO_APP,
        PUSH_TO_USER,
        DIRECT_PUSH
    }

    static final String PUSH_TYPE_KEY = "kii_push_type";
    static final String PUSH_TO_APP_TYPE = "push_to_app";
    static final String PUSH_TO_USER_TYPE = "push_to_user";

    private PushMessageBundleHelper() {
    }

    public static ReceivedMessage parse(Bundle bundle) {
        String type = bundle.getString(PUSH_TYPE_KEY);
        if (PUSH_TO_APP_TYPE.equals(type)) {
            return new PushToAppMessage(bundle);
        } else if (PUSH_TO_USER_TYPE.equals(type)) {
            return new PushToUserMessage(bundle);
        }
        return new DirectPushMessage(bundle);
    }
}
