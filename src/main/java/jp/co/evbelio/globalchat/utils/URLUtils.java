/*
 * Builds GET URLs by joining a base URL, an optional unencoded path and UTF-8 form-encoded query
 * parameters.
 */
package jp.co.evbelio.globalchat.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class URLUtils {

    public static final String CHARSET_UTF8 = "UTF-8";

    public static String createGetURL(String baseURL, Map<String, String> params) {
        return createGetURL(baseURL, null, params);
    }


    /**
     * Adds "/" only when the base lacks one, so base "api" with path "v1" gives "api/v1". With
     * null params, no query is added.
     */
    public static String createGetURL(String baseURL, String path, Map<String, String> params) {

        String url;

        StringBuilder authUrlBuilder = new StringBuilder(baseURL);

        if (path != null) {
            if (!baseURL.endsWith("/")) {
                authUrlBuilder.append("/");
            }
            authUrlBuilder.append(path);
        }

        if (params == null) {
            url = authUrlBuilder.toString();
        } else {
            boolean firstParam = true;
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();

            // If the base or path already contains "?", the first new parameter is joined with
            // "&". For example, "x?a=1" with {b=2} gives "x?a=1&b=2". Parameters follow the map's
            // iteration order.
            if (authUrlBuilder.toString().contains("?")) {
                // 既に ? が入っているので2つ目のパラメータとする
                firstParam = false;
            }

            while (iterator.hasNext()) {

                if (firstParam) {
                    firstParam = false;
                    authUrlBuilder.append("?");
                } else {
                    authUrlBuilder.append("&");
                }

                Map.Entry<String, String> entry = iterator.next();

                String key;
                String value;

                // URLEncoder uses form encoding, so a space becomes "+". If the charset is
                // unsupported, the raw key or value is appended.
                try {
                    key = URLEncoder.encode(entry.getKey(), CHARSET_UTF8);
                } catch (UnsupportedEncodingException e) {
                    key = entry.getKey();
                }

                try {
                    value = URLEncoder.encode(entry.getValue(), CHARSET_UTF8);
                } catch (UnsupportedEncodingException e) {
                    value = entry.getValue();
                }

                authUrlBuilder.append(key).append("=").append(value);
            }

            url = authUrlBuilder.toString();
        }

        return url;
    }


}
