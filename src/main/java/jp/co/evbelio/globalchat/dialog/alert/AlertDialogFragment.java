/*
 * Builds a support-library AlertDialog in one of three layouts: caller text, a fixed network-retry
 * prompt, or a caller title and message with a fixed OK button. All public factories funnel into
 * the private newInstance, which writes the layout type, the optional strings and a cancelable
 * flag into the fragment's argument Bundle so they survive recreation. onCreate applies the
 * cancelable flag, and onCreateDialog reads the same Bundle to decide which title, message and
 * buttons exist. Button clicks and cancellation are reported to the parent fragment when it
 * implements AlertDialogFragmentListener, with the fragment tag as the request code.
 */
package jp.co.evbelio.globalchat.dialog.alert;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.app.DialogFragment;

/**
 * Dialog for alert message
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Button identity handed to listeners, mapped from the DialogInterface button constants so
     * callers do not handle raw ints.
     */
    public enum Which {

        POSITIVE(AlertDialog.BUTTON_POSITIVE),
        NEGATIVE(AlertDialog.BUTTON_NEGATIVE);

        private int id;

        Which(int id) {
            this.id = id;
        }

        /**
         * Linear lookup over the two values; any other id, such as a neutral button constant,
         * yields null, so listeners must accept a null Which.
         */
        private static Which idOf(int id) {
            for (Which which : Which.values()) {
                if (which.id == id) {
                    return which;
                }
            }
            return null;
        }
    }

    /**
     * Chooses the layout in onCreateDialog: DEFAULT takes every string from the arguments, RETRY
     * uses only fixed string resources, and OK takes title and message from the arguments but
     * always shows a fixed OK button.
     */
    private enum Type {
        DEFAULT,
        RETRY,
        OK
    }

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_POSITIVE = "positive";
    private static final String KEY_NEGATIVE = "negative";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CANCELABLE = "cancelable";

    /**
     * 再試行Dialog
     */
    public static AlertDialogFragment newRetryInstance() {
        // Cancelable retry dialog, so onCreateDialog also adds a cancel button.
        return newInstance(Type.RETRY, null, null, null, null, true);
    }

    /**
     * 再試行Dialog
     */
    public static AlertDialogFragment newRetryInstance(boolean isCancelable) {
        // Passing false leaves only the retry button and blocks dismissal by back press or outside
        // touch.
        return newInstance(Type.RETRY, null, null, null, null, isCancelable);
    }

    /**
     * 確認Dialog
     */
    public static AlertDialogFragment newOKInstance(String title, String message) {
        // The positive button label comes from resources, not from the caller.
        return newInstance(Type.OK, title, message, null, null, true);
    }

    /**
     * 確認Dialog
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive) {
        return newInstance(Type.DEFAULT, title, message, positive, null, true);
    }

    /**
     * 確認Dialog
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, boolean isCancelable) {
        return newInstance(Type.DEFAULT, title, message, positive, null, isCancelable);
    }

    /**
     * Two-button variant; both buttons share one click listener and are told apart by Which.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative) {
        return newInstance(Type.DEFAULT, title, message, positive, negative, true);
    }

    /**
     * 確認Dialog
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative, boolean isCancelable) {
        return newInstance(Type.DEFAULT, title, message, positive, negative, isCancelable);
    }

    /**
     * Null strings are left out of the Bundle rather than stored, because onCreateDialog uses
     * containsKey to decide whether a title, message or button is added; for example, a null
     * negative gives a one-button dialog. The type is stored as a Serializable and cast back on
     * read.
     */
    private static AlertDialogFragment newInstance(Type type, String title, String message, String positive, String negative, boolean isCancelable) {
        Bundle args = new Bundle();
        args.putSerializable(KEY_TYPE, type);

        if (title != null) {
            args.putString(KEY_TITLE, title);
        }

        if (message != null) {
            args.putString(KEY_MESSAGE, message);
        }

        if (positive != null) {
            args.putString(KEY_POSITIVE, positive);
        }

        if (negative != null) {
            args.putString(KEY_NEGATIVE, negative);
        }

        args.putBoolean(KEY_CANCELABLE, isCancelable);

        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public AlertDialogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setIsCustomLayout(false);

        super.onCreate(savedInstanceState);

        // Applied here so that isCancelable() already returns the stored value when onCreateDialog
        // builds the RETRY layout, since the framework calls onCreate first.
        setCancelable(getArguments().getBoolean(KEY_CANCELABLE));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();

                // Only the parent fragment is notified; when the dialog is shown from an
                // activity's fragment manager there is no parent fragment, and a click just
                // dismisses.
                Fragment fragment = getParentFragment();
                if (fragment != null && fragment instanceof AlertDialogFragmentListener) {
                    AlertDialogFragmentListener listener = (AlertDialogFragmentListener) fragment;
                    // getTag() is the tag passed to show(), used as the request code so one parent
                    // can tell several alerts apart; the raw button constant is converted through
                    // idOf.
                    listener.onClickAlert(getTag(), Which.idOf(which));
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The type is always written by newInstance, and each of its three values has a case here.
        switch ((Type) getArguments().getSerializable(KEY_TYPE)) {
            case DEFAULT:
                if (getArguments().containsKey(KEY_TITLE)) {
                    builder.setTitle(getArguments().getString(KEY_TITLE));
                }

                if (getArguments().containsKey(KEY_MESSAGE)) {
                    builder.setMessage(getArguments().getString(KEY_MESSAGE));
                }

                if (getArguments().containsKey(KEY_POSITIVE)) {
                    builder.setPositiveButton(getArguments().getString(KEY_POSITIVE), onClickListener);
                }

                if (getArguments().containsKey(KEY_NEGATIVE)) {
                    builder.setNegativeButton(getArguments().getString(KEY_NEGATIVE), onClickListener);
                }

                break;
            case RETRY:
                builder.setTitle(R.string.common_error);
                builder.setMessage(R.string.common_network_error_message);
                builder.setPositiveButton(R.string.common_retry, onClickListener);

                // The cancel button exists only for cancelable retry dialogs, matching whether
                // back press or outside touch may dismiss it.
                if (isCancelable()) {
                    builder.setNegativeButton(R.string.common_cancel, onClickListener);
                }
                break;
            case OK:

                if (getArguments().containsKey(KEY_TITLE)) {
                    builder.setTitle(getArguments().getString(KEY_TITLE));
                }

                if (getArguments().containsKey(KEY_MESSAGE)) {
                    builder.setMessage(getArguments().getString(KEY_MESSAGE));
                }

                builder.setPositiveButton(R.string.common_ok, onClickListener);
                break;
        }

        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof AlertDialogFragmentListener) {
            AlertDialogFragmentListener listener = (AlertDialogFragmentListener) fragment;
            // Cancellation is reported as NEGATIVE, so listeners see it the same as pressing the
            // negative or cancel button.
            listener.onClickAlert(getTag(), Which.idOf(AlertDialog.BUTTON_NEGATIVE));
        }
    }
}
