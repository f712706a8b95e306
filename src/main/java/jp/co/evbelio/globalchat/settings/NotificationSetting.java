/*
 * Holds one notification type code and its on/off flag, which the settings screen reads to set its
 * checkboxes.
 */
package jp.co.evbelio.globalchat.settings;

import jp.co.evbelio.globalchat.Model;

public class NotificationSetting extends Model {

    /**
     * 通知の種類
     */
    private int notify_type;

    // true: オン、false: オフ
    private boolean is_on;

    public int getNotify_type() {
        return notify_type;
    }

    public boolean is_on() {
        return is_on;
    }

    public void setIs_on(boolean is_on) {
        this.is_on = is_on;
    }
}
