/*
 * Base for parcelable models that give a chat room name and a Kii bucket for that room.
 */
package jp.co.evbelio.globalchat.chat;

import android.os.Parcelable;

import com.kii.cloud.storage.KiiBucket;

import jp.co.evbelio.globalchat.Model;

public abstract class Messageable extends Model implements Parcelable {

    public static final String EXTRA_MESSAGEABLE = "extra_messageable";

    abstract public String getChatRoomName();
    abstract public KiiBucket getChatRoomBucket();
}
