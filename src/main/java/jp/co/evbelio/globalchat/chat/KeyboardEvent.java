/*
 * Immutable event value that carries a single shown-or-hidden flag.
 */
package jp.co.evbelio.globalchat.chat;

public class KeyboardEvent {

    private boolean isShow;

    public KeyboardEvent(boolean isShow) {
        this.isShow = isShow;
    }

    public boolean isShow() {
        return isShow;
    }
}
