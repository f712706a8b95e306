package com.kii.cloud.storage;

import android.os.Bundle;

/** Stand-in for the Kii Cloud SDK's PushToUserMessage: a push sent to a subscribed topic. */
public class PushToUserMessage extends ReceivedMessage {
    PushToUserMessage(Bundle message) {
        super(message, PushMessageBundleHelper.MessageType.PUSH_TO_USER);
    }
}
