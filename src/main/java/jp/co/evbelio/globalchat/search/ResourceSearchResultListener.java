package jp.co.evbelio.globalchat.search;

/**
 * Receives the chosen search result: an image URL, or a video id with its image URL.
 */
public interface ResourceSearchResultListener {
    public void setSearchImageResult(String imageURL);
    public void setSearchMovieResult(String videoID, String imageURL);
}
