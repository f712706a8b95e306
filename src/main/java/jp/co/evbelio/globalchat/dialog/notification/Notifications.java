package jp.co.evbelio.globalchat.dialog.notification;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications shown by NotificationDialogFragment, in a form that fits its arguments.
 * Notification is a Gson model and not Parcelable, so the list travels as its JSON.
 */
public class Notifications implements Parcelable {

    /**
     * The date pattern keeps milliseconds and the zone, so updated_at reads back unchanged.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    private final List<Notification> notifications;

    public Notifications(List<Notification> notifications) {
        this.notifications = new ArrayList<>(notifications);
    }

    protected Notifications(Parcel source) {
        this.notifications = GSON.fromJson(source.readString(), new TypeToken<List<Notification>>() {
        }.getType());
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(GSON.toJson(notifications));
    }

    public static final Parcelable.Creator<Notifications> CREATOR = new Parcelable.Creator<Notifications>() {
        @Override
        public Notifications createFromParcel(Parcel source) {
            return new Notifications(source);
        }

        @Override
        public Notifications[] newArray(int size) {
            return new Notifications[size];
        }
    };
}
