package com.kii.cloud.storage;

import android.os.Bundle;

/** Stand-in for the Kii Cloud SDK's ReceivedMessage: a parsed push, its kind and its data bundle. */
public abstract class ReceivedMessage {
    private final Bundle mMessage;
    private final PushMessageBundleHelper.MessageType mType;

    ReceivedMessage(Bundle message, PushMessageBundleHelper.MessageType type) {
        mMessage = message;
        mType = type;
    }

    public PushMessageBundleHelper.MessageType pushMessageType() {
        return mType;
    }

    public Bundle getMessage() {
        return mMessage;
    }

    /** The sender's user id, or null when the push does not name one. */
    public String getSender() {
        return mMessage.getString("sender");
    }
}
