/*
 * Carries one search result's video id, title, description and thumbnail URL, and can be sent
 * through a Parcel, for example inside an Intent or Bundle. The fields are written and read in the
 * same order, so writeToParcel and the parcel constructor must change together.
 */
package jp.co.evbelio.globalchat.youtube;

import android.os.Parcel;
import android.os.Parcelable;

public class YouTubeItem implements Parcelable {

    private String videoID;
    private String title;
    private String description;
    private String thumbnailURL;

    public YouTubeItem(String videoID, String title, String description, String thumbnailURL) {
        this.videoID = videoID;
        this.title = title;
        this.description = description;
        this.thumbnailURL = thumbnailURL;
    }

    public String getVideoID() {
        return videoID;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    @Override
    public int describeContents() {
        // No file descriptors are stored, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(videoID);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(thumbnailURL);
    }

    /**
     * Used by Android to rebuild items from a parcel and to create arrays of them.
     */
    public static Parcelable.Creator<YouTubeItem> CREATOR = new Parcelable.Creator<YouTubeItem>() {
        public YouTubeItem createFromParcel(Parcel source) {
            return new YouTubeItem(source);
        }

        public YouTubeItem[] newArray(int size) {
            return new YouTubeItem[size];
        }
    };

    /**
     * Reads in the same order writeToParcel wrote: id, title, description, thumbnail URL.
     */
    private YouTubeItem(Parcel source) {
        this.videoID = source.readString();
        this.title = source.readString();
        this.description = source.readString();
        this.thumbnailURL = source.readString();
    }

}
