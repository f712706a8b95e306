/*
 * Receives an alert dialog's tag and pressed button, or NEGATIVE on cancel.
 */
package jp.co.evbelio.globalchat.dialog.alert;

public interface AlertDialogFragmentListener {
    void onClickAlert(String requestCode, AlertDialogFragment.Which which);
}
