/*
 * Holds one notification (its type, related user or topic, and update time) and keeps read state
 * plus last-read and last-fetched timestamps in a private SharedPreferences file. getBody turns
 * the type into an HTML snippet. isRead and setRead share a JSON array of read ids stored as a
 * string, and isUpdated compares updated_at with the stored last-fetched time. The static save
 * methods write the timestamps as UTC strings in one fixed pattern, and isUpdated parses with that
 * same pattern, so the two must stay in step.
 */
package jp.co.evbelio.globalchat.dialog.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.evbelio.globalchat.Model;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;

import org.json.JSONArray;
import org.json.JSONException;

public class Notification extends Model {
    /**
     * Values of notify_type; getBody and the adapter's icon choice both switch on these three.
     */
    public final static int NOTIFY_TYPE_PRIVATE_MESSAGE = 1;
    public final static int NOTIFY_TYPE_OWN_TOPIC_MESSAGE = 2;
    public final static int NOTIFY_TYPE_REPLY_MESSAGE = 3;

    // Constant
    private final static String READ_NOTIFICATION_IDS_KEY = "globalchat.read_notification_ids";

    private final static String LAST_READ_AT_KEY = "globalchat.last_read_at";
    private final static String LAST_FETCHED_AT_KEY = "globalchat.last_fetched_at";

    /**
     * Name of the SharedPreferences file that holds the read ids and both timestamps.
     */
    private final static String PREFERENCE_KEY = "globalchat.private.notification";

    private int notify_type;
    private User target_user;
    private Topic target_topic;
    private Date updated_at;

    /**
     * Getter
     */
    public int getNotify_type() {
        return notify_type;
    }

    public User getTarget_user() {
        return target_user;
    }

    public Topic getTarget_topic() {
        return target_topic;
    }

    public Date getUpdated_at() {
        return updated_at;
    }

    /**
     * Only the private-message case embeds user data, with the nickname wrapped in a colored font
     * tag; any other type value gives an empty string. Newlines become br tags because the adapter
     * renders the result with Html.fromHtml, which would otherwise fold them into spaces.
     */
    public String getBody(Context context) {
        StringBuilder sb = new StringBuilder();
        switch (notify_type) {
            case NOTIFY_TYPE_PRIVATE_MESSAGE: {
                sb.append("<font color='#40C9D9'>");
                sb.append(target_user.getNicknameOrDefault(context));
                sb.append("</font> ");
                sb.append(context.getString(R.string.notification_private_message));
            }
            break;
            case NOTIFY_TYPE_OWN_TOPIC_MESSAGE: {
                sb.append(context.getString(R.string.notification_own_topic));
            }
            break;
            case NOTIFY_TYPE_REPLY_MESSAGE: {
                sb.append(context.getString(R.string.notification_reply));
            }
            break;
        }

        return sb.toString().replaceAll("\n", "<br />");
    }

    public boolean isRead(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        // Stored as the JSON text of an array, for example [3,13], which the check below rewrites
        // to ,3,13, before searching for ,13,.
        String readIds = preferences.getString(READ_NOTIFICATION_IDS_KEY, null);

        if (!TextUtils.isEmpty(readIds)) {
            // Whole ids are compared, so a stored 13 does not count as 3 or 1.
            return readIds.replace('[', ',').replace(']', ',').contains("," + id + ",");
        } else {
            return false;
        }
    }

    /**
     * Appends this id to the stored array at most once: a duplicate returns early through isRead,
     * and unparseable stored text makes the method return without writing, leaving the old value
     * as it was.
     */
    public void setRead(Context context) {
        String key = READ_NOTIFICATION_IDS_KEY;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        String readIds = preferences.getString(key, null);

        JSONArray array = null;

        if (TextUtils.isEmpty(readIds)) {
            array = new JSONArray();
        } else {
            // Check include id.
            if (isRead(context)) {
                return;
            }

            try {
                array = new JSONArray(readIds);
            } catch (JSONException e) {
                return;
            }
        }

        array.put(id);

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, array.toString());
        // commit writes synchronously, so the new id is stored by the time this returns.
        editor.commit();
    }

    /**
     * True when no fetch time is stored or it cannot be parsed. Otherwise it is true only if
     * updated_at is strictly later, so a notification updated in the same second as the last fetch
     * counts as not updated.
     */
    public boolean isUpdated(Context context) {
        String lastFetchedAtString = getLastFetchedAtString(context);
        boolean isUpdated = true;

        if (!TextUtils.isEmpty(lastFetchedAtString)) {
            // Must match the pattern and UTC zone used by saveLastFetchedAtString; otherwise
            // parsing fails and every notification reads as updated.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            df.setTimeZone(TimeZone.getTimeZone("UTC"));

            try {
                Date lastDate = df.parse(lastFetchedAtString);
                isUpdated = updated_at.compareTo(lastDate) > 0;
            } catch (ParseException e) {

            }
        }

        return isUpdated;
    }

    /**
     * Returns null until saveLastReadAtString has run once.
     */
    public static String getLastReadAtString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        return preferences.getString(LAST_READ_AT_KEY, null);
    }

    public static void saveLastReadAtString(Context context) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Current time at second precision; the pattern drops milliseconds.
        String dateString = df.format(new Date());

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_READ_AT_KEY, dateString);
        editor.commit();
    }

    public static String getLastFetchedAtString(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);

        return preferences.getString(LAST_FETCHED_AT_KEY, null);
    }

    public static void saveLastFetchedAtString(Context context) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        String dateString = df.format(new Date());

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(LAST_FETCHED_AT_KEY, dateString);
        editor.commit();
    }
}
