package com.kii.cloud.storage;

import android.os.Bundle;

/** Stand-in for the Kii Cloud SDK's DirectPushMessage: a push sent straight to the device. */
public class DirectPushMessage extends ReceivedMessage {
    DirectPushMessage(Bundle message) {
        super(message, PushMessageBundleHelper.MessageType.DIRECT_PUSH);
    }
}
