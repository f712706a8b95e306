package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for play-services-gcm's GoogleCloudMessaging, a device push in this process:
 * register returns the app's registration id, and send (the GCM server's side, used by the
 * Kii Cloud stand-in) delivers a message to the app that registered that id as the broadcast
 * GCM makes: action com.google.android.c2dm.intent.RECEIVE for the app's package, the data as
 * string extras, posted on the main looper. getMessageType reads such a broadcast.
 */
public class GoogleCloudMessaging {
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Registration id to the application context that registered it. */
    private static final Map<String, Context> registrations = new ConcurrentHashMap<>();

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /** One id per app; registering again makes this context the one that receives. */
    public String register(String... senderIds) {
        String registrationId = "gcm-" + mContext.getPackageName();
        registrations.put(registrationId, mContext);
        return registrationId;
    }

    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }

    /** Delivers data to the app that registered registrationId; an unknown id is dropped. */
    public static void send(String registrationId, final Bundle data) {
        final Context context = registrations.get(registrationId);
        if (context == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(ACTION_RECEIVE);
            intent.setPackage(context.getPackageName());
            intent.addCategory(context.getPackageName());
            intent.putExtras(data);
            context.sendBroadcast(intent);
        });
    }
}
