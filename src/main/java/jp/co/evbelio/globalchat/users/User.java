/*
 * Represents a chat user as parsed from JSON by Gson, parceled between screens and used as a
 * private chat partner. One process-wide instance, built by currentUser, stands for the device's
 * own account. Its username is a random UUID kept in private SharedPreferences, its password is
 * derived from that username, and it caches the access token in the same preferences. Methods that
 * touch preferences or credentials act only on that instance and otherwise do nothing or return
 * null or false. setCurrentUser later fills that instance with profile fields fetched for the same
 * username.
 */
package jp.co.evbelio.globalchat.users;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.kii.cloud.storage.KiiBucket;
import com.kii.cloud.storage.KiiGroup;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.Messageable;
import jp.co.evbelio.globalchat.settings.NotificationSetting;

public class User extends Messageable {

    public static final String EXTRA_PROFILE_SETTING = "profile_setting";
    public static final String EXTRA_USER = "user";

    /**
     * Appended to the username before hashing in generatePassword.
     */
    private static final String PASSWORD_SALT = "PASSWORD_SALT_PLACEHOLDER";
    private static final String PREFERENCE_KEY = "globalchat.private.user";
    private static final String USERNAME_KEY = "globalchat.username";
    private static final String CHANGED_COUNTRY_CODE_KEY = "globalchat.changed_country_code";
    private static final String ACCESSTOKEN_KEY = "globalchat.accesstoken";
    private static final String PRIVATE_CHAT_ROOM_NAME = "private_chat_room";

    /**
     * The own-user singleton. It is static together with mContext, so isCurrentUser can tell other
     * instances apart by identity.
     */
    private static User mCurrentUser = null;
    /**
     * Set only by the private constructor and shared by every User, including ones built from JSON
     * or a Parcel.
     */
    private static Context mContext = null;

    private String mAccessToken;

    /**
     * Read from the JSON email key; for the own user it is instead the UUID read or created in
     * preferences.
     */
    @SerializedName("email")
    private String username;
    private String nickname;
    private String kii_user_uri;
    private String comment;
    private String image_url;
    private String image_webp_url;
    private String country_code;
    private int topics_count;
    private int topics_comment_count;
    private int following_count;
    private int followers_count;
    private boolean is_need_private_message_notification;
    private boolean is_information;
    /**
     * Keyed by link relation such as topics or followers; each inner map holds an href.
     */
    @SerializedName("_links")
    private Map<String, Map<String, String>> links;
    private String kii_group_uri;
    /**
     * These ID lists hold numbers as strings, so the lookups below convert long IDs with
     * Long.toString.
     */
    private List<String> following_ids;
    private List<String> each_following_ids;
    private List<NotificationSetting> notification_settings;
    private List<String> muting_ids;
    private List<String> muting_usernames;
    private List<String> muter_ids;
    /**
     * Stored as a raw code and turned into a Sex through Sex.idOf.
     */
    private int sex;
    /**
     * Whole hours, converted to milliseconds by getTimeZoneOffset.
     */
    private int time_zone;

    private String mChatNickname; // 以下プライベートチャットのメッセージ用

    private User(Context context) {
        // mContext must be set before the preference read, because getUsernameFromPreference only
        // reads when isCurrentUser holds.
        mContext = context;
        username = getUsernameFromPreference();
    }

    /**
     * Synchronized so concurrent first calls build a single instance; the context of the first
     * call is kept for all later ones.
     */
    public synchronized static User currentUser(Context context) {
        if (mCurrentUser == null) {
            mCurrentUser = new User(context);
        }
        return mCurrentUser;
    }

    private boolean isCurrentUser() {
        // While currentUser builds the instance, mCurrentUser is still null.
        return mContext != null && (mCurrentUser == null || mCurrentUser == this);
    }

    public void setCurrentUser(User user) {
        // Ignored unless this is the own user and the incoming data carries the same username. The
        // username and the cached access token are kept.
        if (isCurrentUser() && user.username.equals(username)) {
            id = user.getId();
            nickname = user.nickname;
            kii_user_uri = user.kii_user_uri;
            comment = user.comment;
            image_url = user.image_url;
            image_webp_url = user.image_webp_url;
            country_code = user.country_code;
            topics_count = user.topics_count;
            topics_comment_count = user.topics_comment_count;
            following_count = user.following_count;
            followers_count = user.followers_count;
            is_need_private_message_notification = user.is_need_private_message_notification;
            links = user.links;
            following_ids = user.following_ids;
            each_following_ids = user.each_following_ids;
            notification_settings = user.notification_settings;
            muting_ids = user.muting_ids;
            muting_usernames = user.muting_usernames;
            muter_ids = user.muter_ids;
            sex = user.sex;
            time_zone = user.time_zone;
        }
    }

    public String getAccessToken() {
        if (isCurrentUser()) {
            // Loaded from preferences on first use and then served from the field.
            if (mAccessToken == null) {
                SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
                mAccessToken = prefs.getString(ACCESSTOKEN_KEY, null);
            }
            return mAccessToken;
        } else {
            return null;
        }
    }

    public void setAccessToken(String accessToken) {
        if (isCurrentUser()) {
            mAccessToken = accessToken;
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(ACCESSTOKEN_KEY, accessToken);
            // commit writes synchronously, so the token is stored before this method returns.
            editor.commit();
        }
    }

    public String getUsername() {
        return username;
    }

    private String getUsernameFromPreference() {
        String username = null;

        if (isCurrentUser()) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            username = prefs.getString(USERNAME_KEY, null);
            // On first run no username is stored, so a random UUID is created and saved. Later
            // launches read the same value back, which keeps the derived password stable.
            if (username == null) {
                username = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(USERNAME_KEY, username);
                editor.commit();
            }
        }

        return username;
    }

    public String getPassword() {
        if (!isCurrentUser()) {
            return null;
        }
        return generatePassword(username);
    }

    /**
     * Hashes the username plus salt with SHA-1 and returns the 20-byte digest as 40 lowercase hex
     * characters, or null if SHA-1 is unavailable.
     */
    private static String generatePassword(String source) {
        source += PASSWORD_SALT;
        String password = null;
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(source.getBytes());
        byte[] hash = md.digest();
        StringBuilder hashSb = new StringBuilder();
        for (byte aHash : hash) {
            // A negative byte gives eight hex digits and a small one gives one: -1 becomes
            // "ffffffff" and is cut to "ff", while 10 becomes "a" and is padded to "0a".
            String hex = Integer.toHexString(aHash);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            hex = hex.substring(hex.length() - 2);
            hashSb.append(hex);
        }
        password = hashSb.toString();
        return password;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNicknameOrDefault(Context c) {
        return TextUtils.isEmpty(nickname) ? c.getString(R.string.common_unknown) : nickname;
    }

    public String getKii_user_uri() {
        return kii_user_uri;
    }

    public String getComment() {
        return comment;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getCountry_code() {
        return country_code;
    }

    public int getTopics_count() {
        return topics_count;
    }

    public int getTopics_comment_count() {
        return topics_comment_count;
    }

    public int getFollowing_count() {
        return following_count;
    }

    public int getFollowers_count() {
        return followers_count;
    }

    public boolean is_need_private_message_notification() {
        return is_need_private_message_notification;
    }

    public Sex getSex() {
        return Sex.idOf(sex);
    }

    public int getTime_zone() {
        return time_zone;
    }

    public TimeZone getTimeZone() {
        // For time_zone 9, the offset is 9 * 3600 * 1000 = 32,400,000 ms, and the first zone ID
        // with that raw offset is used. The result is null when no zone has that offset.
        String[] ids = TimeZone.getAvailableIDs(getTimeZoneOffset());
        if (ids.length == 0) {
            return null;
        } else {
            return TimeZone.getTimeZone(ids[0]);
        }
    }

    private int getTimeZoneOffset() {
        return time_zone * 3600 * 1000;
    }

    public boolean is_information() {
        return is_information;
    }

    public String getTopics_link_path() {
        // Each link path is null when the data carried no links.
        return links == null ? null : links.get("topics").get("href");
    }

    public String getFollowing_link_path() {
        return links == null ? null : links.get("following").get("href");
    }

    public String getFollowers_link_path() {
        return links == null ? null : links.get("followers").get("href");
    }

    public String getCommented_topics_link_path() {
        return links == null ? null : links.get("commented_topics").get("href");
    }

    public boolean isMe(String username) {
        return this.username.equals(username);
    }

    public String getKii_group_uri() {
        return kii_group_uri;
    }

    public void setKii_group_uri(String kii_group_uri) {
        this.kii_group_uri = kii_group_uri;
    }

    public List<String> getEach_following_ids() {
        return each_following_ids;
    }

    public List<NotificationSetting> getNotification_settings() {
        return notification_settings;
    }

    /**
     * Returns -1 when no setting has the given type.
     */
    public long getNotification_settings_id(int type) {
        for (NotificationSetting notificationSetting : notification_settings) {
            if (notificationSetting.getNotify_type() == type ) {
                return notificationSetting.getId();
            }
        }
        return -1;
    }

    /**
     * Every entry of that type is changed in place in the existing list.
     */
    public void setNotification_settings(int type, boolean isOn) {
        List<NotificationSetting> ns = notification_settings;
        for (NotificationSetting notificationSetting : ns) {
            if (notificationSetting.getNotify_type() == type ) {
                notificationSetting.setIs_on(isOn);
            }
        }
        notification_settings = ns;
    }

    @Override
    public String getChatRoomName() {
        // Both sides build the same name because the two usernames are sorted first: for "u2" and
        // "u1", the builder holds "u1_u2_", and the last underscore is dropped to give "u1_u2".
        ArrayList<String> usernames = new ArrayList<>();
        usernames.add(User.currentUser(mContext).getUsername());
        usernames.add(getUsername());
        Collections.sort(usernames);
        StringBuilder builder = new StringBuilder();
        for (String username : usernames) {
            builder.append(username).append("_");
        }
        return builder.substring(0, builder.length() - 1);
    }

    @Override
    public KiiBucket getChatRoomBucket() {
        // The private chat bucket lives in the Kii group whose URI this user carries.
        return KiiGroup.createByUri(Uri.parse(kii_group_uri)).bucket(PRIVATE_CHAT_ROOM_NAME);
    }

    public String getChatNickname() {
        return mChatNickname;
    }

    public void setChatNickname(String chatNickname) {
        mChatNickname = chatNickname;
    }

    public int getDefaultIconForUsername(Context c) {
        // Information accounts always get icon 01.
        if (is_information()) {
            return R.drawable.common_user_icon_01;
        } else {
            return getDefaultIconForUsername(c, username);
        }
    }

    public static int getDefaultIconForUsername(Context c, String username) {
        // The last two characters are read as hex, so the username must end in two hex digits. For
        // "...ff", 255 % 7 = 3 gives index 4, i.e. common_user_icon_04; for "...3f", 63 % 7 = 0
        // gives common_user_icon_01.
        int number = Integer.parseInt(username.substring(username.length() - 2), 16);
        int index = (number % 7) + 1;
        return c.getResources().getIdentifier(String.format("common_user_icon_%1$02d", index), "drawable", c.getPackageName());
    }

    public List<String> getMuting_ids() {
        return muting_ids;
    }

    public boolean isMuting(long userId) {
        // A missing list counts as not muting, and the same applies to the checks below.
        if (muting_ids == null) {
            return false;
        }
        return muting_ids.contains(Long.toString(userId));
    }

    public boolean isMuting(String username) {
        if (muting_usernames == null) {
            return false;
        }
        return muting_usernames.contains(username);
    }

    public boolean isMuted(long userId) {
        if (muter_ids == null) {
            return false;
        }
        return muter_ids.contains(Long.toString(userId));
    }

    public boolean isFollowing(long userId) {
        if (following_ids == null) {
            return false;
        }
        return following_ids.contains(Long.toString(userId));
    }

    public boolean isEachFollowing(long userId) {
        if (each_following_ids == null) {
            return false;
        }
        return each_following_ids.contains(Long.toString(userId));
    }

    public void addFollwer(long userId) {
        if (!isCurrentUser()) {
            return;
        }
        String id = Long.toString(userId);
        // A user is added to the mutual list only once, and only if the current user already
        // follows them.
        if (!each_following_ids.contains(id) && isFollowing(userId)) {
            each_following_ids.add(id);
        }
    }

    public void incrementFollowersCount() {
        followers_count++;
    }

    public void decrementFollowersCount() {
        followers_count--;
    }

    public boolean isChangedCountryCode() {
        // The flag stays set once setChangedCountryCode has stored it; no method here clears it.
        if (isCurrentUser()) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            return prefs.getBoolean(CHANGED_COUNTRY_CODE_KEY, false);
        } else {
            return false;
        }
    }

    public void setChangedCountryCode() {
        if (isCurrentUser()) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(CHANGED_COUNTRY_CODE_KEY, true);
            editor.commit();
        }
    }

    public String getReducedImageUrl() {
        // The WebP URL is preferred whenever it is non-empty.
        return !TextUtils.isEmpty(image_webp_url) ? image_webp_url : image_url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in exactly the order the Parcel constructor reads them. The ID lists,
        // notification settings, chat nickname and access token are not written, so an unparceled
        // User answers false to the follow and mute checks.
        dest.writeLong(this.id);
        dest.writeString(this.username);
        dest.writeString(this.nickname);
        dest.writeString(this.kii_user_uri);
        dest.writeString(this.comment);
        dest.writeString(this.image_url);
        dest.writeString(this.image_webp_url);
        dest.writeString(this.country_code);
        dest.writeInt(this.topics_count);
        dest.writeInt(this.topics_comment_count);
        dest.writeInt(this.following_count);
        dest.writeInt(this.followers_count);
        dest.writeByte((byte) (this.is_need_private_message_notification ? 1 : 0));
        dest.writeByte((byte) (this.is_information ? 1 : 0));
        dest.writeMap(this.links);
        dest.writeString(this.kii_group_uri);
        dest.writeInt(this.sex);
        dest.writeInt(this.time_zone);
    }

    public User(Parcel source) {
        this.id = source.readLong();
        this.username = source.readString();
        this.nickname = source.readString();
        this.kii_user_uri = source.readString();
        this.comment = source.readString();
        this.image_url = source.readString();
        this.image_webp_url = source.readString();
        this.country_code = source.readString();
        this.topics_count = source.readInt();
        this.topics_comment_count = source.readInt();
        this.following_count = source.readInt();
        this.followers_count = source.readInt();
        this.is_need_private_message_notification = source.readByte() != 0;
        this.is_information = source.readByte() != 0;
        // Reads the nested link map back as a HashMap.
        this.links = source.readHashMap(HashMap.class.getClassLoader());
        this.kii_group_uri = source.readString();
        this.sex = source.readInt();
        this.time_zone = source.readInt();
    }

    /**
     * Lets Android rebuild Users from a Parcel, as done for the EXTRA_USER intent extra.
     */
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
