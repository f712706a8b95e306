/*
 * Holds one informational post, with its author, timestamps, type code, stamp id, resource URL and
 * texts in separate English, Japanese and Korean fields. getMessageText picks the text for the
 * app's current language by reflection.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;

import jp.co.evbelio.globalchat.Model;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.LanguageManager;

public class InformationMessage extends Model {
    private User user;
    private Date created_at;
    private Date updated_at;
    private int message_type;
    private String stamp_id;
    private String resource_url;
    private String text_en;
    private String text_ja;
    private String text_ko;

    public User getUser() {
        return user;
    }

    public int getMessage_type() {
        return message_type;
    }

    public String getText_en() {
        return text_en;
    }

    public String getText_ja() {
        return text_ja;
    }

    public String getText_ko() {
        return text_ko;
    }

    public String getResource_url() {
        return resource_url;
    }

    public String getStamp_id() {
        return stamp_id;
    }

    public Date getCreated_at() {
        return created_at;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    /**
     * Builds a getter name from the language code, so "ja" gives getText_ja, and calls it
     * reflectively. A code with no such getter, for example anything besides en, ja and ko, leaves
     * the empty string instead of throwing. A null field value is returned as null.
     */
    public String getMessageText(Context context) {
        String lang = LanguageManager.getCurrentLanguage(context);
        String text = "";
        try {
            Method nameGetter = InformationMessage.class.getMethod(TextUtils.concat("getText_", lang).toString());
            text = (String) nameGetter.invoke(this);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
        }
        return text;
    }

}
