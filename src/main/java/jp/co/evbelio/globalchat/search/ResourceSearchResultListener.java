package jp.co.evbelio.globalchat.search;

/**
 * Receives a finished search's keyword. Movie results also carry a pageToken.
 */
public interface ResourceSearchResultListener {
    public void setSearchImageResult(String searchKeyword);
    public void setSearchMovieResult(String searchKeyword, String pageToken);
}
