/*
 * Receives push messages delivered through Google Cloud Messaging and parses them with the Kii
 * push helper. Every parsed message is republished on a shared subject. User pushes and direct
 * pushes also raise a status-bar notification. The notification opens MainActivity with a flag
 * telling it whether to open notifications: true for direct pushes and for user pushes whose scope
 * type is APP_AND_USER.
 */
package jp.co.evbelio.globalchat.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kii.cloud.storage.DirectPushMessage;
import com.kii.cloud.storage.PushMessageBundleHelper;
import com.kii.cloud.storage.PushToUserMessage;
import com.kii.cloud.storage.ReceivedMessage;

import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;

import rx.subjects.PublishSubject;

public class KiiPushBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static and shared across the process. A PublishSubject emits only to subscribers present at
     * the time of onNext, so messages that arrive with no subscriber are lost to Rx listeners,
     * though the notification below does not depend on them.
     */
    public static PublishSubject<ReceivedMessage> pushMessageSubject = PublishSubject.create();

    @Override
    public void onReceive(Context context, Intent intent) {
        final GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        final String messageType = gcm.getMessageType(intent);
        // Other GCM message types, such as deleted-message or send-error notices, are ignored.
        if ("gcm".equals(messageType)) {
            // KIICloudから送信された時に発生
            final Bundle extras = intent.getExtras();
            final ReceivedMessage message = PushMessageBundleHelper.parse(extras);

            // RxJavaのObservableに流す
            pushMessageSubject.onNext(message);

            // 送信者を特定（誰が送ったのか）
            final String sender = message.getSender(); // user ID

            // App-wide pushes only reach the subject; no notification is posted for them.
            switch (message.pushMessageType()) {
                case PUSH_TO_USER:
                    final PushToUserMessage userMsg = (PushToUserMessage) message;
                    final String scopeType = userMsg.getMessage().getString("objectScopeType");
                    // A missing or different scope type still shows a notification, but with the
                    // open flag false.
                    boolean isShowNotification = (scopeType != null && scopeType.equals("APP_AND_USER"));
                    notification(context, userMsg.getMessage().getString("message"), isShowNotification);
                    break;
                case PUSH_TO_APP:
                    break;
                case DIRECT_PUSH:
                    final DirectPushMessage directMsg = (DirectPushMessage) message;
                    notification(context, directMsg.getMessage().getString("message"), true);
                    break;
            }
        }
    }

    private void notification(final Context c, final String message) {
        notification(c, message, false);
    }

    private void notification(final Context c, final String message, boolean isShowNotification) {

        // MainActivityへ遷移
        final Intent intent = new Intent(c, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(MainActivity.EXTRA_OPEN_NOTIFICATION_KEY, isShowNotification);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification reuse one
        // PendingIntent, so its open flag is replaced by that of the latest push.
        final PendingIntent pendingIntent =
                PendingIntent.getActivity(c, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // 通知の生成
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(c);
        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentTitle(c.getString(R.string.app_name));
        builder.setContentText(message);
        builder.setTicker(message);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setContentIntent(pendingIntent);

        // 通知を表示
        final NotificationManager notificationManager =
                (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id R.string.app_name means each new push replaces the notification already
        // shown instead of adding another.
        notificationManager.notify(R.string.app_name, builder.build());
    }

}
