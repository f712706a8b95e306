/*
 * Shows a spinner progress dialog that the user cannot cancel, with an optional title and message
 * passed through the fragment arguments. The newInstance overloads store only non-null strings.
 * onCreateDialog sets each string on the ProgressDialog only when its key is present, so a missing
 * value leaves the dialog's default.
 */
package jp.co.evbelio.globalchat.dialog.progress;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import jp.co.evbelio.globalchat.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {

    private static final String KEY_TITLE = "title";
    private static final String KEY_MESSAGE = "message";

    @NonNull
    public static ProgressDialogFragment newInstance() {
        return ProgressDialogFragment.newInstance(null, null);
    }

    @NonNull
    public static ProgressDialogFragment newInstance(@Nullable final String message) {
        return ProgressDialogFragment.newInstance(null, message);
    }

    @NonNull
    public static ProgressDialogFragment newInstance(@Nullable final String title, @Nullable final String message) {
        // A null title or message is left out of the bundle instead of being stored as null, which
        // lets the containsKey checks in onCreateDialog tell which values were given.
        final Bundle args = new Bundle();
        if (title != null) {
            args.putString(KEY_TITLE, title);
        }
        if (message != null) {
            args.putString(KEY_MESSAGE, message);
        }
        final ProgressDialogFragment dialog = new ProgressDialogFragment();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The flag is set before super.onCreate, and the dialog body comes from onCreateDialog
        // rather than from an inflated layout.
        setIsCustomLayout(false);
        super.onCreate(savedInstanceState);
        // Back presses and touches outside cannot close this dialog, so whoever shows it must
        // dismiss the fragment when the work ends.
        setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        if (getArguments().containsKey(KEY_TITLE)) {
            dialog.setTitle(getArguments().getString(KEY_TITLE));
        }
        if (getArguments().containsKey(KEY_MESSAGE)) {
            dialog.setMessage(getArguments().getString(KEY_MESSAGE));
        }
        return dialog;
    }

}
