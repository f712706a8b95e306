/*
 * Callback interface that hands a single Notification to its implementer.
 */
package jp.co.evbelio.globalchat.dialog.notification;

public interface NotificationDialogFragmentListener {
    void onClickNotification(Notification notification);
}
