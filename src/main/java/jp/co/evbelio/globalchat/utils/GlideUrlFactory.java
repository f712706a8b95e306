/*
 * Builds Glide URLs that carry the WebView's default User-Agent header and a Referer header equal
 * to the image URL itself. One shared instance reads the user agent once and reuses it for every
 * URL.
 */
package jp.co.evbelio.globalchat.utils;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebView;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

public class GlideUrlFactory {
    private String userAgent;

    private static GlideUrlFactory sInstance;
    /**
     * Created lazily, and the context passed on the first call is the one used to read the user
     * agent.
     */
    public static GlideUrlFactory getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GlideUrlFactory(context);
        }
        return sInstance;
    }

    public GlideUrlFactory(Context context) {
        // A throwaway WebView exists only to read its default user-agent string, and it is
        // destroyed right after.
        final WebView webView = new WebView(context);
        userAgent = webView.getSettings().getUserAgentString();
        webView.destroy();
    }

    @Nullable
    public GlideUrl create(String url) {
        // Returns null for a null or empty URL, so callers must handle null.
        if (TextUtils.isEmpty(url))
            return null;
        return new GlideUrl(url, new LazyHeaders.Builder()
                .addHeader("User-Agent", userAgent)
                .addHeader("Referer", url)
                .build());
    }
}
