/*
 * Base dialog fragment that, unless a subclass turns custom layout off, shows itself frameless in
 * the app dialog theme, stretched to the full window, and routes the back key to an overridable
 * onBackPressed.
 */
package jp.co.evbelio.globalchat.app;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import jp.co.evbelio.globalchat.R;

abstract public class DialogFragment extends android.support.v4.app.DialogFragment {
    /**
     * Read in onCreate and onActivityCreated, so setIsCustomLayout has effect only if called
     * before the dialog is created.
     */
    private boolean customLayout = true;

    public DialogFragment() {
        // An empty arguments bundle lets subclasses put values into getArguments() without a null
        // check.
        this.setArguments(new Bundle());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (customLayout) {
            setStyle(STYLE_NO_FRAME, R.style.Theme_GlobalChat_Dialog);
        }
    }

    public View findViewById(int id) {
        return this.getView().findViewById(id);
    }

    public android.support.v4.app.Fragment findChildFragmentByClass(Class clazz) {
        return findChildFragmentByTag(clazz.getName());
    }

    public android.support.v4.app.Fragment findChildFragmentByTag(String tag) {
        return getChildFragmentManager().findFragmentByTag(tag);
    }

    public android.support.v4.app.Fragment findChildFragmentById(int id) {
        return getChildFragmentManager().findFragmentById(id);
    }

    protected void setIsCustomLayout(boolean isCustom) {
        customLayout = isCustom;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (customLayout) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean isSuccess;
                // Only the key-up of back is handled and consumed; the key-down returns false, so
                // each press calls onBackPressed once.
                if (KeyEvent.KEYCODE_BACK == keyCode && KeyEvent.ACTION_UP == event.getAction()) {
                    onBackPressed();
                    isSuccess = true;
                } else {
                    isSuccess = false;
                }
                return isSuccess;
            }
        });
    }

    /**
     * A non-cancelable dialog ignores back; cancel() notifies the cancel listener before dismiss()
     * removes the fragment.
     */
    public void onBackPressed() {
        if (isCancelable()) {
            getDialog().cancel();
            dismiss();
        }
    }
}
