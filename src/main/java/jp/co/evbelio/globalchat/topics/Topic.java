/*
 * Model of a topic, holding its title, body, images, poster, translations and time range, passed
 * through a Parcel and used as a chat room through Messageable. Title and body are resolved
 * against the translations by device language, then by the app's current-language setting, then
 * fall back to the original text, unless the topic has its own language. Whether the poster is
 * muted decides the title here and, in MangaListAdapter, the image shown.
 */
package jp.co.evbelio.globalchat.topics;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.kii.cloud.storage.KiiBucket;
import com.kii.cloud.storage.KiiUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.chat.Messageable;
import jp.co.evbelio.globalchat.settings.Settings;
import jp.co.evbelio.globalchat.users.User;

public class Topic extends Messageable {

	private String title;
	private String body;
	private String resource_url;
	private String resource_webp_url;
	private User user;
	/**
	 * Epoch 0 is the default, and getRemainingTime reads it as no expiry.
	 */
	private Date expiration_at = new Date(0);
	private String language;
	private String youtube_id;
    private int comment_num;
    private boolean is_information;
	private String share_html_url;

	/**
	 * Each map holds "language", "title" and "body" keys, which the find methods search.
	 */
	private List<LinkedHashMap<String, String>> translations = new ArrayList<LinkedHashMap<String, String>>();
    private Date begin_at = new Date(0);
    private Date end_at = new Date(0);

	public Topic() {
		super();
	}

	// Parcelable対応

    @Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {

        @Override
		public Topic createFromParcel(Parcel parcel) {
			return new Topic(parcel);
		}

        @Override
		public Topic[] newArray(int size) {
			return new Topic[size];
		}
	};

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so any change must be made
	 * in both places.
	 */
	public Topic(Parcel parcel) {
		super();

		this.id = parcel.readLong();
		this.title = parcel.readString();
		this.body = parcel.readString();
		this.resource_url = parcel.readString();
		this.resource_webp_url = parcel.readString();
		this.user = (User) parcel.readParcelable(User.class.getClassLoader());
		this.expiration_at = new Date(parcel.readLong());
		this.language = parcel.readString();
		this.youtube_id = parcel.readString();
		this.translations = parcel.readArrayList(ArrayList.class.getClassLoader());
		this.comment_num = parcel.readInt();
		this.is_information = parcel.readByte() != 0;
		this.share_html_url = parcel.readString();

        this.begin_at = new Date(parcel.readLong());
        this.end_at = new Date(parcel.readLong());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeLong(this.id);
		parcel.writeString(this.title);
		parcel.writeString(this.body);
		parcel.writeString(this.resource_url);
		parcel.writeString(this.resource_webp_url);
		parcel.writeParcelable(user, flags);
		// A null expiration is written as epoch 0, which reads back as the default.
		parcel.writeLong(this.expiration_at == null ? new Date(0).getTime() : this.expiration_at.getTime());
		parcel.writeString(this.language);
		parcel.writeString(this.youtube_id);
		parcel.writeList(this.translations);
		parcel.writeInt(this.comment_num);
        parcel.writeByte((byte) (this.is_information ? 1 : 0));
		parcel.writeString(this.share_html_url);

        parcel.writeLong(this.begin_at.getTime());
        parcel.writeLong(this.end_at.getTime());
	}

	public String getTitle() {
		return this.title;
	}

	public String getBody() {
		return this.body;
	}

	public String getResource_url() {
		return this.resource_url;
	}

	public User getUser() {
		return this.user;
	}

	public Date getExpiration_at() {
		return this.expiration_at;
	}

	/**
	 * Null is ignored, so the field keeps its epoch-0 default or its previous value.
	 */
	public void setExpiration_at(Date expiration_at) {
		if (expiration_at != null) {
			this.expiration_at = expiration_at;
		}
	}

	public String getLanguage() {
		return this.language;
	}

	public String getYoutube_id() {
		return this.youtube_id;
	}

	public List<LinkedHashMap<String, String>> getTranslations() {
		return this.translations;
	}

	public int getComment_num() {
		return this.comment_num;
	}

	public void setComment_num(final int comment_num) {
		this.comment_num = comment_num;
	}

	public boolean is_information() {
		return this.is_information;
	}

	public String getShare_html_url() {
		return this.share_html_url;
	}

	public Date getBegin_at() {
        return this.begin_at;
    }

	public Date getEnd_at() {
        return this.end_at;
    }

	private static final String CHAT_ROOM_NAME_PREFIX = "chat_room_";

	@Override
	public String getChatRoomName() {
		// Topic id 42 gives "chat_room_42".
		return CHAT_ROOM_NAME_PREFIX + String.valueOf(this.id);
	}

	@Override
	public KiiBucket getChatRoomBucket() {
        KiiUser postUser;

		// Usernames are compared case-insensitively. When the current user posted the topic, that
		// user object owns the bucket; otherwise the poster is rebuilt from the stored Kii URI.
		if (KiiUser.getCurrentUser().getUsername().toLowerCase()
				.equals(this.user.getUsername().toLowerCase())) {
            postUser = KiiUser.getCurrentUser();
		} else {
			postUser = KiiUser.createByUri(Uri.parse(this.user.getKii_user_uri()));
		}

		return postUser.bucket(this.getChatRoomName());
	}

	public String getTranslatedTitle(final Context context) {
		String title;

		// A muted poster gives the blocking text, and a topic with its own language gives the raw
		// title. Otherwise the device-language translation is used, then the setting's language,
		// then the raw title. With device language "ja", no "ja" entry and an "en" setting that
		// matches, the English title is used.
		if (this.isMuting(context)) {
			title = context.getString(R.string.topic_list_blocking);
		} else if (this.isFreeInput()) {
			title = this.title;
		} else {
			title = this.findTranslatedTitle(Locale.getDefault().getLanguage());
			if (TextUtils.isEmpty(title)) {
				title = this.findTranslatedTitle(Settings.getString(context, R.string.key_current_language));
				if (TextUtils.isEmpty(title)) {
					title = this.title;
				}
			}
		}

		return title;
	}

	public String getTranslatedBody(final Context context) {
		String body;

		// Uses the same fallback order as getTranslatedTitle, without the muting check.
		if (this.isFreeInput()) {
			body = this.body;
		} else {
			body = this.findTranslatedBody(Locale.getDefault().getLanguage());
			if (TextUtils.isEmpty(body)) {
				body = this.findTranslatedBody(Settings.getString(context, R.string.key_current_language));
				if (TextUtils.isEmpty(body)) {
					body = this.body;
				}
			}
		}

		return body;
	}

	private String findTranslatedTitle(final String languageCode) {
		String text = null;

		// Returns the first entry whose language matches; a null code or no match gives null, and
		// an empty translated value also makes the caller fall back.
		if (languageCode != null) {
			for (Map<String, String> map : this.translations) {
				if (languageCode.equals(map.get("language"))) {
					text = map.get("title");
					break;
				}
			}
		}

		return text;
	}

	private String findTranslatedBody(final String languageCode) {
		String text = null;

		if (languageCode != null) {
			for (Map<String, String> map : this.translations) {
				if (languageCode.equals(map.get("language"))) {
					text = map.get("body");
					break;
				}
			}
		}

		return text;
	}

    public long getRemainingTime() {
        return Topic.getRemainingTime(this.expiration_at);
    }

    public static long getRemainingTime(final Date expirationAt) {
        long diff = 0;

        // Null or epoch 0 returns 1, so the topic counts as not expired. A future time returns the
        // milliseconds left, for example 5000 when five seconds remain. A past time returns 0.
        if (expirationAt == null || expirationAt.equals(new Date(0))) {
            diff = 1;
        } else if (expirationAt.getTime() >= System.currentTimeMillis()) {
            diff = expirationAt.getTime() - System.currentTimeMillis();
        }

        return diff;
    }

	public boolean isMuting(final Context context) {
		// Topics without a user and information topics are never muted; otherwise the current
		// user's mute list decides by poster id.
		return this.user != null && !this.is_information ? User.currentUser(context).isMuting(this.user.getId()) : false;
	}

	public boolean isFreeInput() {
		// A non-empty language marks text that is shown as is instead of being replaced by a
		// translation.
		return !TextUtils.isEmpty(this.language);
	}

	public String getReducedResourceUrl() {
        // The WebP URL is preferred whenever it is non-empty.
        return !TextUtils.isEmpty(this.resource_webp_url) ? this.resource_webp_url : this.resource_url;
	}
}
