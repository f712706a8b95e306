package com.kii.cloud.storage;

import android.os.Bundle;

/** Stand-in for the Kii Cloud SDK's PushToAppMessage: a push for an event in a subscribed bucket. */
public class PushToAppMessage extends ReceivedMessage {
    PushToAppMessage(Bundle message) {
        super(message, PushMessageBundleHelper.MessageType.PUSH_TO_APP);
    }
}
