/*
 * An EditText that reports each delete key press to an optional listener, including backspaces
 * that soft keyboards send as text deletion rather than as key events. It wraps the framework
 * input connection, so key events and one-character deletions pass through a hook before normal
 * handling continues.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class ChatEditText extends EditText {

    public interface OnDeleteKeyListener {
        void onDeleteKey();

    }

    private OnDeleteKeyListener mListener;

    public ChatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatEditText(Context context) {
        super(context);
    }

    public void setOnDeleteKeyListener(OnDeleteKeyListener listener) {
        mListener = listener;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Every connection the keyboard gets is wrapped, so deletions reach the hook below.
        return new ChatInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class ChatInputConnection extends InputConnectionWrapper {

        public ChatInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is reported, so a down/up pair gives one callback. The event is
            // still forwarded, so the text is deleted as usual.
            if (mListener != null) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                    mListener.onDeleteKey();
                }
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // a single backspace is turned into DEL key events so the listener sees it
            if(beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

}
