/*
 * Wraps one API result together with its status code and headers. At construction it reads the
 * page number from the rel="next" entry of the Link header, so callers can walk pages with
 * hasNext() and getNextPage(). A missing or unusable header leaves the next page at 0.
 */
package jp.co.evbelio.globalchat.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Map;

/**
 * APIリクエスト結果をラップするクラス
 * @param <T> レスポンス型
 */
public class Response<T> {
    private T mResult;
    private int mStatusCode;
    private Map<String, String> mHeaders;
    private int mNextPage;

    public Response(T result, int statusCode, Map<String, String> headers) {
        mResult = result;
        mStatusCode = statusCode;
        mHeaders = headers;
        mNextPage = parseNextPage(mHeaders);
    }

    public T getResult() {
        return mResult;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    /**
     * Returns 0 when the header is absent, empty, or holds anything other than digits.
     */
    public int getTotalCount() {
        String totalCountString = mHeaders.get("X-List-Totalcount");
        if (!TextUtils.isEmpty(totalCountString) && TextUtils.isDigitsOnly(totalCountString)) {
            return Integer.parseInt(totalCountString);
        }
        return 0;
    }

    public boolean hasNext() {
        return mNextPage > 0 ? true : false;
    }

    public int getNextPage() {
        return mNextPage;
    }

    /**
     * Example: a Link value "<…?page=3>; rel="next", <…?page=9>; rel="last"" splits at the comma.
     * The first segment holds rel="next", the text between its angle brackets is parsed as a URI,
     * and its page parameter gives 3. Only the first next segment is examined.
     */
    private static int parseNextPage(Map<String, String> headers) {
        int nextPage = 0;
        if (headers == null) {
            return nextPage;
        }

        String allLinks = headers.get("Link");
        if (allLinks == null) {
            return nextPage;
        }

        String[] links = allLinks.split(",");
        if (links.length == 0) {
            return nextPage;
        }

        for (String link : links) {
            if (link.indexOf("rel=\"next\"") < 0) {
                continue;
            }
            int s = link.indexOf("<");
            int e = link.indexOf(">");
            if (s < 0 || e < 0) {
                break;
            }

            String next = link.substring(s, e + 1);
            Uri uri = Uri.parse(next.substring(1, next.length() - 1));
            if (uri == null) {
                break;
            }

            String p = uri.getQueryParameter("page");
            if (!TextUtils.isEmpty(p)) {
                nextPage = Integer.valueOf(p);
            }
            break;
        }

        return nextPage;
    }
}
