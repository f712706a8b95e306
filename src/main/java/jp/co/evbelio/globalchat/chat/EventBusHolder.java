/*
 * Lazily creates one Otto event bus and returns that same bus to every caller of sharedBus.
 */
package jp.co.evbelio.globalchat.chat;

import com.squareup.otto.Bus;

public class EventBusHolder {
    private static Bus sharedBus;
    public static Bus sharedBus() {
        if (sharedBus == null) {
            sharedBus = new Bus();
        }
        return sharedBus;
    }
}
