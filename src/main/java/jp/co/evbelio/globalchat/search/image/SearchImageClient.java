/*
 * Sends an image search query to a fixed search server through a Volley queue and turns the
 * returned HTML into a list of SearchImageItem objects. One shared instance, created on the first
 * sharedClient call, owns the queue and three precompiled regular expressions. search builds the
 * GET request. On success the HTML goes through searchImageURLs, which passes each captured URL to
 * decodeURL, and the callback then gets onFinish followed by onSearch; on error it gets onFinish
 * followed by onFailure. cancelQueue drops every pending request and the response cache.
 */
package jp.co.evbelio.globalchat.search.image;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.evbelio.globalchat.utils.URLUtils;

/**
 * 画像検索クライアントクラス.
 */
public class SearchImageClient {
    /** 検索サーバのURL. */
    private static final String SEARCH_URL = "https://www.google.co.jp/search";

    /** シングルトンインスタンス. */
    private static SearchImageClient sharedClient;

    /** RequestQueue. */
    private RequestQueue queue;

    /** Context. */
    private Context context;

    /** 画像のaタグ用pattern. */
    private Pattern aTagPattern;

    /** 画像の原寸大URL用pattern. */
    private Pattern originalURLPattern;

    /** 画像のサムネイルURL用pattern. */
    private Pattern thumbnailURLPattern;

    /** シングルトンインスタンスを取得する. */
    public static SearchImageClient sharedClient(Context context) {
        // Created once and reused, so the context passed on later calls is ignored; only the
        // application context is kept, so holding the instance does not keep an activity alive.
        if (sharedClient == null) {
            sharedClient = new SearchImageClient(context);
        }
        return sharedClient;
    }

    /** コンストラクタ. */
    private SearchImageClient(Context context) {
        // Must be assigned before the queue is built, because the HurlStack instance initializer
        // below reads this field while the constructor is still running.
        this.context = context.getApplicationContext();

        /* RequestQueueを作成する. */
        queue = Volley.newRequestQueue(context, new HurlStack() {
            private String userAgent;
            {
                // A throwaway WebView is created only to read the device's default browser user
                // agent string, which is then sent as the User-Agent header on every connection
                // this queue opens.
                WebView webView = new WebView(SearchImageClient.this.context);
                userAgent = webView.getSettings().getUserAgentString();
                webView.destroy();
            }
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestProperty("User-Agent", userAgent);
                return connection;
            }
        });

        /* patternを作成する. */
        aTagPattern = Pattern.compile("<a.*?</a>");
        // Captures the text between imgurl= and the next & inside a quoted href; for example
        // href="/imgres?imgurl=a%2Fb.jpg&w=1" yields a%2Fb.jpg. The thumbnail pattern captures the
        // data-src value of an img tag. Without DOTALL the dot stops at line breaks, so tags split
        // across lines do not match.
        originalURLPattern = Pattern.compile("href=\\\".*?imgurl=(.*?)&.*?\\\"");
        thumbnailURLPattern = Pattern.compile("<img.*?data-src=\\\"(.*?)\\\".*?>");
    }

    /** キューを削除する. */
    public void cancelQueue() {
        try {
            if (queue != null) {
                // The filter accepts every request, so all pending searches are cancelled, and
                // Volley delivers no response for a cancelled request, so their callbacks are not
                // called. Clearing the cache makes the next search fetch fresh HTML.
                queue.cancelAll(new RequestQueue.RequestFilter() {
                    @Override
                    public boolean apply(Request<?> request) {
                        return true;
                    }
                });
                queue.getCache().clear();
            }
        } catch (Throwable e) {
            Log.e(SearchImageClient.class.getName(), e.toString());
        }
    }

    /** 検索する. */
    public void search(String query, final OnSearchImageCallback callback) {
        /* Parametersを構築する. */
        Map<String, String> params = new HashMap<>();
        params.put("q", query);
        // The results language follows the device locale, for example ja for a Japanese locale,
        // and tbm=isch asks for image results.
        params.put("hl", Locale.getDefault().getLanguage());
        params.put("tbm", "isch");
        params.put("safe", "active");  // セーフサーチを有効にする.

        /* 送信パケットを作成する. */
        StringRequest request = new StringRequest(
                Request.Method.GET,
                URLUtils.createGetURL(SEARCH_URL, params),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Volley delivers this on the main thread. onFinish comes before onSearch
                        // or onFailure so a caller can close its progress UI before handling the
                        // outcome; with a null callback the result is simply dropped.
                        List<SearchImageItem> items = searchImageURLs(response);
                        if (callback != null) {
                            callback.onFinish();
                            callback.onSearch(items);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) {
                            callback.onFinish();
                            callback.onFailure();
                        }
                    }
                }
        );

        /* 送信する. */
        queue.add(request);
    }

    /** HTMLから画像のURLを探索する. */
    private List<SearchImageItem> searchImageURLs(String html) {
        Matcher aTagMatcher = aTagPattern.matcher(html);
        List<SearchImageItem> items = new ArrayList<>();
        // Each anchor is checked on its own, so a thumbnail is only taken from an img inside the
        // same anchor as the imgurl link. Anchors without imgurl are skipped, items keep page
        // order, and HTML with no match yields an empty list.
        while (aTagMatcher.find()) {
            String aTag = aTagMatcher.group();
            Matcher originalMatcher = originalURLPattern.matcher(aTag);
            if (originalMatcher.find()) {
                String originalURL = decodeURL(originalMatcher.group(1));
                if (originalURL != null) {
                    /* originalURLが見つかった. */
                    String thumbnailURL = null;
                    Matcher thumbnailMatcher = thumbnailURLPattern.matcher(aTag);
                    if (thumbnailMatcher.find()) {
                        thumbnailURL = decodeURL(thumbnailMatcher.group(1));
                    } else {
                        /* サムネイルが見つからなかった場合はoriginalURLを代替する. */
                        thumbnailURL = originalURL;
                    }
                    items.add(new SearchImageItem(originalURL, thumbnailURL));
                }
            }
        }
        return items;
    }

    /**
     * URLデコードする.
     */
    private String decodeURL(String encodedURL) {
        /* 5回URLデコードし、その後も文字列全体が%XX形式ならデコードを続ける. */
        String decodedURL = encodedURL;
        // The loop always decodes five times, then keeps going only while the whole string is
        // exactly one %XX escape. Double-encoded input such as a%252Fb.jpg becomes a%2Fb.jpg, then
        // a/b.jpg, and later passes leave it unchanged unless it still holds % or +, which decodes
        // to a space. A decode that throws, for example on a stray %, leaves the value as it was.
        for (int i = 5; i > 0 || (decodedURL != null && decodedURL.matches("(%[0-9a-fA-F][0-9a-fA-F])")); i--) {
            try {
                decodedURL = URLDecoder.decode(decodedURL, "UTF-8");
            } catch (Throwable e) {
                // ignore
            }
        }
        return decodedURL;
    }

    /** コールバックインターフェース. */
    public interface OnSearchImageCallback {
        /**
         * Called first on both the success and the error path, before onSearch or onFailure.
         */
        void onFinish();
        void onSearch(List<SearchImageItem> items);
        void onFailure();
    }
}
