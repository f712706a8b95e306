/*
 * Pair of full-size and thumbnail URLs for one search result with no setters, made Parcelable so
 * lists of results can travel in fragment argument bundles.
 */
package jp.co.evbelio.globalchat.search.image;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 画像検索結果クラス.
 */
public class SearchImageItem implements Parcelable {
    private String originalURL;
    private String thumbnailURL;

    public SearchImageItem(String originalURL, String thumbnailURL) {
        this.originalURL = originalURL;
        this.thumbnailURL = thumbnailURL;
    }

    public String getOriginalURL() {
        return originalURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(originalURL);
        dest.writeString(thumbnailURL);
    }

    public static final Parcelable.Creator<SearchImageItem> CREATOR = new Parcelable.Creator<SearchImageItem>() {
        @Override
        public SearchImageItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the two reads return the original URL and
            // then the thumbnail URL, matching the write order in writeToParcel; changing either
            // order would swap the fields.
            return new SearchImageItem(source.readString(), source.readString());
        }

        @Override
        public SearchImageItem[] newArray(int size) {
            return new SearchImageItem[size];
        }
    };
}
