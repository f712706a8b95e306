/*
 * Queries the YouTube Data API over a shared Volley queue. search returns a page of video results
 * with an optional token for the next page, and getVideoInfo returns details for one video. One
 * lazily created instance keeps the application context, the queue from ApiClient, and a region
 * code read from the default locale when the instance was built. Each call builds a parameter map,
 * turns it into a GET URL with URLUtils.createGetURL, enqueues a JsonObjectRequest and parses the
 * reply in its listener. Every outcome calls the callback's onFinish first, then either the result
 * method or onFailure.
 */
package jp.co.evbelio.globalchat.youtube;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.evbelio.globalchat.api.ApiClient;
import jp.co.evbelio.globalchat.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YouTubeClient {

    /**
     * Created on the first sharedClient call and reused afterwards, so the context passed on later
     * calls is ignored.
     */
    private static YouTubeClient sharedInstance;

    private Context context;
    private RequestQueue requestQueue;

    private String regionCode;

    public static YouTubeClient sharedClient(Context context) {
        if (sharedInstance == null)
            sharedInstance = new YouTubeClient(context);

        return sharedInstance;
    }

    private YouTubeClient(Context context) {
        // The application context is stored so that the long-lived instance does not keep a
        // reference to an activity.
        this.context = context.getApplicationContext();
        this.requestQueue = ApiClient.getInstance(context.getApplicationContext()).getRequestQueue();

        // Read only once, so a later locale change does not alter the region sent with requests.
        this.regionCode = Locale.getDefault().getCountry();
    }

    /**
     * A null pageToken asks for the first page; passing the nextPageToken from an earlier onSearch
     * asks for the next one. Each page holds up to 50 videos, ranked by relevance, with moderate
     * safe search.
     */
    public void search(String query, String pageToken, final OnSearchYouTubeCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", YouTubeDefine.API_KEY);
        params.put("regionCode", regionCode);
        params.put("part", "id,snippet");
        params.put("type", "video");
        params.put("order", "relevance");
        params.put("maxResults", "50");
        params.put("safeSearch", "moderate");
        params.put("q", query);
        if (pageToken != null)
            params.put("pageToken", pageToken);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                URLUtils.createGetURL(YouTubeDefine.BASE_URL, "search", params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        List<YouTubeItem> youTubeItems = new ArrayList<YouTubeItem>();

                        try {
                            JSONArray items = response.getJSONArray("items");
                            // Each item needs id.videoId and a snippet with title, description and
                            // a default thumbnail URL. If any key is missing, the call throws and
                            // the whole page fails, with no partial list.
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject object = items.getJSONObject(i);
                                youTubeItems.add(new YouTubeItem(
                                        object.getJSONObject("id").getString("videoId"),
                                        object.getJSONObject("snippet").getString("title"),
                                        object.getJSONObject("snippet").getString("description"),
                                        object.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url")
                                ));
                            }

                            // An absent token and an empty token both become null, which tells the
                            // caller that no further page exists.
                            String nextPageToken = null;
                            if (response.has("nextPageToken")) {
                                nextPageToken = response.getString("nextPageToken");
                                if (nextPageToken.length() <= 0)
                                    nextPageToken = null;
                            }

                            // onFinish runs before onSearch. With a null callback the results are
                            // simply dropped.
                            if (callback != null) {
                                callback.onFinish();
                                callback.onSearch(youTubeItems, nextPageToken);
                            }
                        } catch (JSONException e) {
                            Log.e("YouTubeClient", e.toString());
                            if (callback != null) {
                                callback.onFinish();
                                callback.onFailure();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network and HTTP errors end the same way as parse errors: onFinish, then
                        // onFailure.
                        Log.e("YouTubeClient", error.toString());
                        if (callback != null) {
                            callback.onFinish();
                            callback.onFailure();
                        }
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * The part list also asks for contentDetails, which carries the duration.
     */
    public void getVideoInfo(String videoID, final OnGetYouTubeVideoInfoCallback callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("key", YouTubeDefine.API_KEY);
        params.put("id", videoID);
        params.put("regionCode", regionCode);
        params.put("part", "id,snippet,contentDetails");

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                URLUtils.createGetURL(YouTubeDefine.BASE_URL, "videos", params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only the first item is used. An empty items array makes this throw,
                            // which ends in onFailure.
                            JSONObject item = response.getJSONArray("items").getJSONObject(0);

                            // Title and description come from snippet.localized when it is
                            // present, otherwise from snippet. The thumbnail is the maxres URL
                            // when present, otherwise the high one. The duration string is passed
                            // on exactly as returned.
                            YouTubeVideoInfo videoInfo = new YouTubeVideoInfo(
                                    item.getString("id"),
                                    item.getJSONObject("snippet").has("localized") ? item.getJSONObject("snippet").getJSONObject("localized").getString("title") : item.getJSONObject("snippet").getString("title"),
                                    item.getJSONObject("snippet").has("localized") ? item.getJSONObject("snippet").getJSONObject("localized").getString("description") : item.getJSONObject("snippet").getString("description"),
                                    item.getJSONObject("snippet").getJSONObject("thumbnails").has("maxres") ? item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("maxres").getString("url") : item.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("high").getString("url"),
                                    item.getJSONObject("contentDetails").getString("duration")
                            );

                            if (callback != null) {
                                callback.onFinish();
                                callback.onGetVideoInfo(videoInfo);
                            }
                        } catch (JSONException e) {
                            Log.e("YouTubeClient", e.toString());
                            if (callback != null) {
                                callback.onFinish();
                                callback.onFailure();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("YouTubeClient", error.toString());
                        if (callback != null) {
                            callback.onFinish();
                            callback.onFailure();
                        }
                    }
                }
        );

        requestQueue.add(request);
    }

    /**
     * For every search, onFinish is called first, then exactly one of onSearch or onFailure.
     */
    public interface OnSearchYouTubeCallback {
        void onSearch(List<YouTubeItem> youTubeItems, String nextPageToken);

        void onFailure();

        void onFinish();
    }

    /**
     * Follows the same order as the search callback: onFinish, then either onGetVideoInfo or
     * onFailure.
     */
    public interface OnGetYouTubeVideoInfoCallback {
        void onGetVideoInfo(YouTubeVideoInfo videoInfo);

        void onFailure();

        void onFinish();
    }

}
