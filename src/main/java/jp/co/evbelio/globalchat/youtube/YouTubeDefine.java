/*
 * Holds the API key and base URL that YouTubeClient builds requests from.
 */
package jp.co.evbelio.globalchat.youtube;

public interface YouTubeDefine {
    String API_KEY = "YOUR_YOUTUBE_API_KEY";
    String BASE_URL = "https://www.googleapis.com/youtube/v3";
}
