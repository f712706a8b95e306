package jp.co.evbelio.globalchat.youtube;

/**
 * Details of one video from the YouTube Data API videos call. The duration is the API's ISO 8601
 * text, e.g. "PT4M13S".
 */
public class YouTubeVideoInfo {

    private String videoID;
    private String title;
    private String description;
    private String thumbnailURL;
    private String duration;

    public YouTubeVideoInfo(String videoID, String title, String description, String thumbnailURL, String duration) {
        this.videoID = videoID;
        this.title = title;
        this.description = description;
        this.thumbnailURL = thumbnailURL;
        this.duration = duration;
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

    public String getDuration() {
        return duration;
    }
}
