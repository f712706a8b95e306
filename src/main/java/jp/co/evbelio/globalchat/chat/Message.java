/*
 * Realm-stored chat message, plus static helpers that load, query and translate messages.
 * createAndFetchChatRoom turns Kii cloud objects into JSON and upserts them by uuid in one
 * transaction, then returns the room's messages oldest first through fetchChatRoom. The other
 * helpers read the same table by chat_room_name, is_private_chat and created or modified order.
 * They return the latest message per private room, the newest modified date, the language of the
 * latest word message, and topic ids parsed from public room names. resource_ids holds JSON array
 * text that getTranslatedMessage and getStampId parse.
 */
package jp.co.evbelio.globalchat.chat;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.kii.cloud.storage.KiiObject;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Message extends RealmObject {

    public static final String MESSAGEDATA_FILE_NEME = "messagedata";

    /**
     * Type codes stored in message_type; the information adapter shows text only for WORDS and an
     * image area for the other codes.
     */
    public static final int MESSAGE_TYPE_WORDS = 0;
    public static final int MESSAGE_TYPE_STAMP = 1;
    public static final int MESSAGE_TYPE_IMAGE_URL = 2;
    public static final int MESSAGE_TYPE_YOUTUBE = 3;

    /**
     * The key that createAndFetchChatRoom's createOrUpdateObjectFromJson finds a stored message by.
     */
    @PrimaryKey
    private String uuid;
    private boolean is_private_chat;
    /**
     * Every query helper below filters with equalTo on this field or on is_private_chat.
     */
    @Index
    private String chat_room_name;
    private String username;
    private String nickname;
    private String user_image_url;
    private int message_type;
    private String message;
    /**
     * JSON array text such as "[12,40]", or "" when the cloud object had no resource_ids.
     */
    private String resource_ids;
    private String resource_url;
    private String reply_uuid;
    private boolean is_available;
    private Date created;
    private Date modified;
    private String language;
    private String youtube_id;
    private String original_language;
    private String country_code;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public boolean is_private_chat() {
        return is_private_chat;
    }

    public void setIs_private_chat(boolean is_private_chat) {
        this.is_private_chat = is_private_chat;
    }

    public String getChat_room_name() {
        return chat_room_name;
    }

    public void setChat_room_name(String chat_room_name) {
        this.chat_room_name = chat_room_name;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getUser_image_url() {
        return user_image_url;
    }

    public void setUser_image_url(String user_image_url) {
        this.user_image_url = user_image_url;
    }

    public int getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getResource_ids() {
        return resource_ids;
    }

    public void setResource_ids(String resource_ids) {
        this.resource_ids = resource_ids;
    }

    public String getResource_url() {
        return resource_url;
    }

    public void setResource_url(String resource_url) {
        this.resource_url = resource_url;
    }

    public String getReply_uuid() {
        return reply_uuid;
    }

    public void setReply_uuid(String reply_uuid) {
        this.reply_uuid = reply_uuid;
    }

    public boolean is_available() {
        return is_available;
    }

    public void setIs_available(boolean is_available) {
        this.is_available = is_available;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified) {
        this.modified = modified;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getYoutube_id() {
        return youtube_id;
    }

    public void setYoutube_id(String youtube_id) {
        this.youtube_id = youtube_id;
    }

    public String getOriginal_language() {
        return original_language;
    }

    public void setOriginal_language(String original_language) {
        this.original_language = original_language;
    }

    public String getCountry_code() {
        return country_code;
    }

    public void setCountry_code(String country_code) {
        this.country_code = country_code;
    }


    /**
     * Returns the raw message when resource_ids is empty, is not a valid JSON array, or matches no
     * translations. Otherwise it joins each fetched word in the current language with single
     * spaces: ids [5,9] whose words are "hello" and "world" give "hello world".
     */
    public static String getTranslatedMessage(Message message, Context context, Realm masterRealm) {
        String translatedMessage;
        if (TextUtils.isEmpty(message.getResource_ids())) {
            translatedMessage = message.getMessage();
        } else {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(message.getResource_ids());
            } catch (JSONException e) {
                return message.getMessage();
            }
            List<WordTranslationModel> translates = WordTranslationModel.fetchByIds(jsonArray, masterRealm);
            if (translates == null || translates.size() < 1) {
                translatedMessage = message.getMessage();
            } else {
                StringBuilder messageBuilder = new StringBuilder();
                for (WordTranslationModel translate : translates) {
                    messageBuilder.append(translate.getCurrentLanguageWord(context, true));
                    messageBuilder.append(" ");
                }
                // The list is non-empty here, so the builder holds at least one word and a
                // trailing space, and cutting the last character only removes that space.
                translatedMessage = messageBuilder.substring(0, messageBuilder.length()-1);
            }
        }
        return translatedMessage;
    }

    /**
     * Returns the single id in resource_ids, or -1 when the field is empty, is not a JSON array,
     * holds zero or several entries, or its entry cannot be read as an int. For example "[7]"
     * gives 7 and "[7,8]" gives -1.
     */
    public static int getStampId(Message message) {
        int stampCode = -1;
        if (!TextUtils.isEmpty(message.getResource_ids())) {
            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(message.getResource_ids());
            } catch (JSONException e) {
                return stampCode;
            }
            if (jsonArray.length() == 1) {
                try {
                    stampCode = jsonArray.getInt(0);
                } catch (JSONException e) {
                }
            }
        }
        return stampCode;
    }

    /**
     * All objects are written in one transaction. A JSONException while building an entry skips
     * only that object. Optional string fields default to "", and resource_ids is stored as array
     * text. Because uuid is the primary key, an object that is already stored is overwritten
     * rather than duplicated.
     */
    public static RealmResults<Message> createAndFetchChatRoom(List<KiiObject> objects, String chatRoomName, boolean isPrivate, Realm realm) {
        realm.beginTransaction();
        for(KiiObject object : objects) {
            JSONObject obj = new JSONObject();
            try {
                obj.put("uuid", object.getString("_id"));
                obj.put("is_private_chat", isPrivate);
                obj.put("chat_room_name", chatRoomName);
                obj.put("username", object.has("username") ? object.getString("username") : "");
                obj.put("nickname", object.has("nickname") ? object.getString("nickname") : "");
                obj.put("user_image_url", object.has("user_image_url") ? object.getString("user_image_url") : "");
                obj.put("message_type", object.getInt("message_type"));
                obj.put("message", object.has("message") ? object.getString("message") : "");
                obj.put("resource_ids", object.has("resource_ids") ? object.getJSONArray("resource_ids", new JSONArray()).toString() : "");
                obj.put("resource_url", object.has("resource_url") ? object.getString("resource_url") : "");
                obj.put("reply_uuid", object.has("reply_uuid") ? object.getString("reply_uuid") : "");
                obj.put("is_available", object.getBoolean("is_available"));
                obj.put("created", object.getCreatedTime());
                obj.put("modified", object.getModifedTime());
                obj.put("language", object.has("language") ? object.getString("language") : "");
                obj.put("youtube_id", object.has("youtube_id") ? object.getString("youtube_id") : "");
                obj.put("original_language", object.has("original_language") ? object.getString("original_language") : "");
                obj.put("country_code", object.has("country_code") ? object.getString("country_code") : "");
            } catch (JSONException e) {
                continue;
            }
            realm.createOrUpdateObjectFromJson(Message.class, obj);
        }
        realm.commitTransaction();
        // The query runs after the commit, so its results include the rows just written.
        return Message.fetchChatRoom(chatRoomName, realm);
    }


    /**
     * Sorted ascending by created, so the oldest message comes first; a room with no stored
     * messages gives an empty result.
     */
    public static RealmResults<Message> fetchChatRoom(final String chatRoomName, Realm realm) {
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("chat_room_name", chatRoomName);
        RealmResults<Message> messages= query.findAllSorted("created", true);
        return messages;
    }

    @Nullable
    public static Date getLastModified(final String chatRoomName, Realm realm) {
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("chat_room_name", chatRoomName);
        RealmResults<Message> messages = query.findAllSorted("modified", false);
        if (messages.size() == 0) {
            return null;
        }
        Message message = messages.get(0);
        return message.getModified();
    }

    /**
     * Takes room names from private messages in newest-first order, keeping the first occurrence
     * of each. It then fetches each room's newest message, so rooms come out ordered by their
     * latest private message, newest first. The result is empty when no private message is stored.
     */
    public static List<Message> fetchLatestPrivateMessages(Realm realm) {
        List<Message> latestList = new ArrayList<>();
        RealmResults<Message> messages = realm.where(Message.class).equalTo("is_private_chat", true).findAllSorted("created", false);
        if (messages.size() == 0) {
            return latestList; // return empty list
        }
        List<String> nameList = new ArrayList<>();
        for (Message message : messages) {
            String chatRoomName = message.getChat_room_name();
            if (nameList.contains(chatRoomName)) {
                continue;
            }
            nameList.add(chatRoomName);
        }
        for (String chatRoomName : nameList) {
            // This second query filters by room name only, so the newest message of that room is
            // taken whatever its is_private_chat value.
            messages = realm.where(Message.class).equalTo("chat_room_name", chatRoomName).findAllSorted("created", false);
            if (messages.size() == 0) {
                continue;
            }
            Message latestMessage =  messages.first();
            latestList.add(latestMessage);
        }
        return latestList;
    }

    @Nullable
    public static String getLatestMessageLanguage(final String chatRoomName, Realm realm) {
        RealmQuery<Message> query = realm.where(Message.class);
        query.equalTo("chat_room_name", chatRoomName);
        query.equalTo("message_type", Message.MESSAGE_TYPE_WORDS);
        RealmResults<Message> messages = query.findAllSorted("created", false);
        if (messages.size() == 0) {
            return null;
        }
        Message message = messages.first();
        return message.getLanguage();
    }

    /**
     * Parses the text after the last underscore of each public room name as a topic id, so
     * "topic_42" gives 42 and a name without an underscore is parsed whole. Ids keep
     * first-occurrence order, newest message first. A suffix that is not an integer makes parseInt
     * throw NumberFormatException.
     */
    public static List<Integer> getReadTopicIds(Realm realm) {
        List<Integer> readTopicList = new ArrayList<>();
        RealmResults<Message> messages = realm.where(Message.class).equalTo("is_private_chat", false).findAllSorted("created", false);
        if (messages.size() == 0) {
            return readTopicList; // return empty list
        }
        for (Message message : messages) {
            String chatRoomName = message.getChat_room_name();
            String topicIdString = chatRoomName.substring(chatRoomName.lastIndexOf("_")+1);
            int topicId = Integer.parseInt(topicIdString);
            if (readTopicList.contains(topicId)) {
                continue;
            }
            readTopicList.add(topicId);
        }
        return readTopicList;
    }


}
