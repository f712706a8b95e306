/*
 * Sends the app's REST calls through one static Volley queue and exposes each as an RxJava
 * observable. The public helpers build params and call get, post, put or delete, which go through
 * request: accessToken first yields a token, then send builds the URL and body and enqueues an
 * ApiRequest once subscribed. ApiRequest parses the body on Volley's network thread and delivers
 * one Response; failures pass through handleError, which can drop the token or restart
 * MainActivity. Calls that return the user go through updateCurrentUser so the stored current user
 * follows the server. Static state is shared by all callers: the queue, the in-flight token fetch
 * and the finishing flag.
 */
package jp.co.evbelio.globalchat.api;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.globalchat.MainActivity;
import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.dialog.notification.Notification;
import jp.co.evbelio.globalchat.settings.NotificationSetting;
import jp.co.evbelio.globalchat.topics.Topic;
import jp.co.evbelio.globalchat.users.User;
import jp.co.evbelio.globalchat.utils.URLUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.subscriptions.Subscriptions;

/**
 * Client of the app's REST API. Each call is sent on a shared Volley queue when the returned
 * observable is subscribed, and emits one Response and completes on the main thread. Paths are
 * relative to the api_base_url resource. Without a stored access token, one is first obtained
 * with the current user's username and password.
 */
public class ApiClient {

    /**
     * Used with zero retries, so each request gets one attempt of this length and the backoff
     * multiplier never applies.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * Statuses that end the app: maintenance, banned user and forced update.
     */
    private static final int STATUS_MAINTENANCE = 503;
    private static final int STATUS_BANNED = 403;
    private static final int STATUS_UPDATE_REQUIRED = 409;

    private static ApiClient mInstance;
    private static RequestQueue mRequestQueue;
    /**
     * The token fetch in progress, non-null only while its post runs; read and written only under
     * the ApiClient.class lock.
     */
    private static Observable<String> mAccessTokenRequest;
    /**
     * Set once MainActivity has been asked to end the app, so that parallel failures show one
     * message only. Cleared by clean().
     */
    private static boolean mFinishing;

    protected Context mContext;
    private final String mBaseUrl;
    private final Gson mGson = new Gson();

    protected ApiClient(Context context) {
        // The application context is kept because the shared instance outlives any activity passed
        // in.
        mContext = context.getApplicationContext();
        mBaseUrl = mContext.getString(R.string.api_base_url);
        // The queue is static and guarded by the same class lock that accessToken uses, so it is
        // created once even if several instances were built.
        synchronized (ApiClient.class) {
            if (mRequestQueue == null) {
                mRequestQueue = Volley.newRequestQueue(mContext);
            }
        }
    }

    /**
     * The first caller's context is kept for the life of the process.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ApiClient(context);
        }
        return mInstance;
    }

    /**
     * Also used by other Volley clients, e.g. YouTubeClient and AWSClient.
     */
    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    /**
     * Called when MainActivity starts normally: a later maintenance, ban or update status ends
     * the app again.
     */
    public void clean() {
        mFinishing = false;
    }

    /**
     * GET with params in the query string; a List value is joined with commas.
     */
    public <T> Observable<Response<T>> get(String path, Map<String, Object> params, TypeToken<T> type) {
        // Only GET turns params into a query string; the other verbs send them as a JSON body.
        return request(Request.Method.GET, path, params, type);
    }

    public <T> Observable<Response<T>> post(String path, Map<String, Object> params, TypeToken<T> type) {
        return request(Request.Method.POST, path, params, type);
    }

    public <T> Observable<Response<T>> put(String path, Map<String, Object> params, TypeToken<T> type) {
        return request(Request.Method.PUT, path, params, type);
    }

    /**
     * Volley sends DELETE without a body, so params are not sent; no caller passes any.
     */
    public <T> Observable<Response<T>> delete(String path, Map<String, Object> params, TypeToken<T> type) {
        return request(Request.Method.DELETE, path, params, type);
    }

    /**
     * The current user is updated from the response, and the response carries that instance.
     */
    public Observable<Response<User>> getMe() {
        // The result is always the current user instance, never a separate copy parsed from the
        // body.
        return updateCurrentUser(get("me", null, TypeToken.get(User.class)));
    }

    public Observable<Response<User>> updateMe(HashMap<String, Object> params) {
        return updateCurrentUser(put("me", params, TypeToken.get(User.class)));
    }

    public Observable<Response<List<Notification>>> getNotifications(Map<String, Object> params) {
        return get("notifications", params, new TypeToken<List<Notification>>() {});
    }

    public Observable<Response<Notification>> createNotification(int notifyType, User target) {
        return createNotification(notifyType, target, null);
    }

    public Observable<Response<Notification>> createNotification(int notifyType, User target, Topic topic) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("notify_type", notifyType);
        params.put("target_user_id", target.getId());
        // topic_id is sent only for topic notifications; without a topic the key is absent rather
        // than null.
        if (topic != null) {
            params.put("topic_id", topic.getId());
        }
        return post("notifications", params, TypeToken.get(Notification.class));
    }

    public Observable<Response<User>> mute(long userId) {
        return updateCurrentUser(post("users/" + userId + "/mute", null, TypeToken.get(User.class)));
    }

    public Observable<Response<User>> unmute(long userId) {
        return updateCurrentUser(delete("users/" + userId + "/mute", null, TypeToken.get(User.class)));
    }

    public Observable<Response<User>> follow(long userId) {
        return updateCurrentUser(post("users/" + userId + "/follow", null, TypeToken.get(User.class)));
    }

    public Observable<Response<User>> unfollow(long userId) {
        return updateCurrentUser(delete("users/" + userId + "/follow", null, TypeToken.get(User.class)));
    }

    /**
     * The setting belongs to the user the access token identifies, so user is not sent.
     */
    public Observable<Response<NotificationSetting>> setNotificationSetting(int notifyType, User user, boolean enabled) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("notify_type", notifyType);
        params.put("enabled", enabled);
        return put("notification_settings", params, TypeToken.get(NotificationSetting.class));
    }

    /**
     * Each response is mapped: a non-null result is copied into the current user, then a new
     * Response wraps the current user with the original status and headers. An empty body, e.g. a
     * 204 from unmute, still gives the unchanged current user, so the result is not null.
     */
    private Observable<Response<User>> updateCurrentUser(Observable<Response<User>> observable) {
        return observable.map(new Func1<Response<User>, Response<User>>() {
            @Override
            public Response<User> call(Response<User> response) {
                User currentUser = User.currentUser(mContext);
                if (response.getResult() != null) {
                    currentUser.setCurrentUser(response.getResult());
                }
                return new Response<>(currentUser, response.getStatusCode(), response.getHeaders());
            }
        });
    }

    private <T> Observable<Response<T>> request(final int method, final String path,
                                                final Map<String, Object> params, final TypeToken<T> type) {
        // Every call waits for a token first; if the token post fails, the request is never sent
        // and the subscriber gets that error.
        return accessToken().flatMap(new Func1<String, Observable<Response<T>>>() {
            @Override
            public Observable<Response<T>> call(String accessToken) {
                return send(method, path, params, type, accessToken);
            }
        });
    }

    /**
     * Emits the stored token, or posts the credentials to access_tokens and stores the answer.
     * Calls made while that post is running share it.
     */
    private Observable<String> accessToken() {
        // Deferred so the stored token is read at subscribe time; a token dropped by a 401 after
        // the observable was built is fetched again.
        return Observable.defer(new Func0<Observable<String>>() {
            @Override
            public Observable<String> call() {
                User user = User.currentUser(mContext);
                String accessToken = user.getAccessToken();
                if (accessToken != null) {
                    return Observable.just(accessToken);
                }
                synchronized (ApiClient.class) {
                    // Checked under the lock so concurrent callers create one post and all receive
                    // the same cached observable.
                    if (mAccessTokenRequest == null) {
                        HashMap<String, Object> params = new HashMap<>();
                        params.put("username", user.getUsername());
                        params.put("password", user.getPassword());
                        // A null token here means the post carries no Authorization header.
                        mAccessTokenRequest = send(Request.Method.POST, "access_tokens", params,
                                new TypeToken<Map<String, String>>() {}, null)
                                .map(new Func1<Response<Map<String, String>>, String>() {
                                    @Override
                                    public String call(Response<Map<String, String>> response) {
                                        String token = response.getResult().get("access_token");
                                        User.currentUser(mContext).setAccessToken(token);
                                        return token;
                                    }
                                })
                                .doOnTerminate(new Action0() {
                                    @Override
                                    public void call() {
                                        synchronized (ApiClient.class) {
                                            mAccessTokenRequest = null;
                                        }
                                    }
                                })
                                .cache();
                    }
                    return mAccessTokenRequest;
                }
            }
        });
    }

    private <T> Observable<Response<T>> send(final int method, final String path, final Map<String, Object> params,
                                             final TypeToken<T> type, final String accessToken) {
        // Nothing is sent until subscription, and each subscription sends its own request.
        return Observable.create(new Observable.OnSubscribe<Response<T>>() {
            @Override
            public void call(Subscriber<? super Response<T>> subscriber) {
                String url;
                String body = null;
                if (method == Request.Method.GET) {
                    url = URLUtils.createGetURL(mBaseUrl, path, toQuery(params));
                } else {
                    url = URLUtils.createGetURL(mBaseUrl, path, null);
                    // Non-GET requests always carry a JSON body; null params become an empty
                    // object.
                    body = mGson.toJson(params != null ? params : new HashMap<String, Object>());
                }
                final ApiRequest<T> request = new ApiRequest<>(method, url, body, accessToken, type, subscriber);
                // Unsubscribing cancels the Volley request, so neither the response nor the error
                // is delivered after that.
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        request.cancel();
                    }
                }));
                mRequestQueue.add(request);
            }
        });
    }

    /**
     * Returns null for null params. Example: params ids=[1, 2, 3], page=2, q=null give ids "1,2,3"
     * and page "2"; q is dropped. The LinkedHashMap keeps the order in which params iterates.
     */
    private static Map<String, String> toQuery(Map<String, Object> params) {
        if (params == null) {
            return null;
        }
        Map<String, String> query = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                query.put(entry.getKey(), TextUtils.join(",", (List<?>) value));
            } else if (value != null) {
                query.put(entry.getKey(), value.toString());
            }
        }
        return query;
    }

    /**
     * An empty body gives a null result. JSONObject and JSONArray are read with org.json, every
     * other type with Gson.
     */
    @SuppressWarnings("unchecked")
    private <T> T parse(String body, TypeToken<T> type) throws JSONException {
        // A blank body, such as whitespace only or a 204 reply, yields null instead of a parse
        // error.
        if (TextUtils.isEmpty(body.trim())) {
            return null;
        }
        // Compared by raw type, so these two org.json types bypass Gson, which would not build
        // them from the text.
        if (type.getRawType() == JSONObject.class) {
            return (T) new JSONObject(body);
        }
        if (type.getRawType() == JSONArray.class) {
            return (T) new JSONArray(body);
        }
        return mGson.fromJson(body, type.getType());
    }

    /**
     * Runs on the main thread, where Volley delivers errors. A rejected token is dropped so the
     * next call obtains a new one.
     */
    private void handleError(VolleyError error) {
        // Timeouts and connection failures carry no response; they only reach the subscriber.
        if (error.networkResponse == null) {
            return;
        }
        int statusCode = error.networkResponse.statusCode;
        // Only the token is cleared; the failed call is not retried and its subscriber still gets
        // the error.
        if (statusCode == 401) {
            User.currentUser(mContext).setAccessToken(null);
        }
        if (statusCode == STATUS_MAINTENANCE || statusCode == STATUS_BANNED || statusCode == STATUS_UPDATE_REQUIRED) {
            // Later failures while the app is already ending start no second MainActivity.
            if (mFinishing) {
                return;
            }
            // Set before starting the activity; it stays set until clean() is called.
            mFinishing = true;
            // A new task without the screens below, so finishing MainActivity leaves the app.
            Intent intent = new Intent(mContext, MainActivity.class);
            // MainActivity reads this status to choose the message it shows before ending.
            intent.putExtra(MainActivity.EXTRA_FINISH_STATUS_KEY, statusCode);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Parses the body on Volley's network thread and keeps the status code and headers.
     */
    private class ApiRequest<T> extends Request<Response<T>> {
        private final String mBody;
        private final String mAccessToken;
        private final TypeToken<T> mType;
        private final Subscriber<? super Response<T>> mSubscriber;

        ApiRequest(int method, String url, String body, String accessToken, TypeToken<T> type,
                   final Subscriber<? super Response<T>> subscriber) {
            // handleError runs before the subscriber sees the error, so a subscriber that retries
            // on error already finds a 401 token cleared.
            super(method, url, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    handleError(error);
                    subscriber.onError(error);
                }
            });
            mBody = body;
            mAccessToken = accessToken;
            mType = type;
            mSubscriber = subscriber;
            // Responses are not stored in Volley's cache, so every call reaches the server.
            setShouldCache(false);
            // No retry, so a POST is never sent twice.
            setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            // A new map per call; the Authorization header is added only when a token was passed
            // to send.
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept", "application/json");
            if (mAccessToken != null) {
                headers.put("Authorization", "Bearer " + mAccessToken);
            }
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() throws AuthFailureError {
            // Only GET requests have a null body here, and Volley then writes none.
            return mBody == null ? null : mBody.getBytes(StandardCharsets.UTF_8);
        }

        @Override
        protected com.android.volley.Response<Response<T>> parseNetworkResponse(NetworkResponse response) {
            try {
                // The body is decoded as UTF-8 whatever charset the response declares.
                T result = parse(new String(response.data, StandardCharsets.UTF_8), mType);
                return com.android.volley.Response.success(
                        new Response<>(result, response.statusCode, response.headers), null);
            } catch (JSONException | JsonParseException e) {
                // A ParseError made this way has no network response, so handleError returns early
                // and the subscriber just gets the error.
                return com.android.volley.Response.error(new ParseError(e));
            }
        }

        @Override
        protected void deliverResponse(Response<T> response) {
            // Volley calls this on the main thread; one onNext followed by onCompleted matches the
            // single-response contract of every call.
            mSubscriber.onNext(response);
            mSubscriber.onCompleted();
        }
    }
}
