/*
 * Sends device and user profile data to a remote logging service with Volley. postUserLog builds
 * the profile on a new thread, because the advertising-ID lookups inside it block, and then queues
 * one POST. On success it sometimes follows up with a second POST of the measured round-trip time
 * to the analytics endpoint. Failures to read the advertising ID are reported to that same
 * endpoint through postException. Every method is static, all requests go through the caller's
 * RequestQueue and ignore their responses and errors, and no state is kept between calls apart
 * from constants.
 */
package jp.co.evbelio.a_suiro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ASuiroClient {
    private static final String TAG = "a-suiro";
    private static final String DEBUG_BASE_URL = "https://staging.adlog.example/";
    private static final String RELEASE_BASE_URL = "https://adlog.example/";

    /**
     * Relative API paths; getAbsoluteUrl joins them onto the base URL.
     */
    private static final String URL_API_LOG_AD = "api/log/ad";
    private static final String URL_API_LOG_USER_INFO = "api/log/user/info";
    private static final String URL_API_ANALYTICS = "api/analytics";

    private static final String PARAM_AD_ID = "ad_id";
    private static final String PARAM_APP_VERSION = "app_version";
    private static final String PARAM_APP_USER_ID = "app_user_id";
    private static final String PARAM_PROJECT_ID = "project_id";
    /**
     * Key under which the Android advertising ID is sent.
     */
    private static final String PARAM_IDFA = "idfa";
    private static final String PARAM_AGE = "age";
    private static final String PARAM_SEX = "sex";
    private static final String PARAM_CARRIER = "carrier";
    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_DEVICE = "device";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_LOGIN = "login";
    private static final String PARAM_LOGIN_VALUE = "1";
    private static final String PARAM_OS = "os";
    private static final String PARAM_OS_VALUE = "android";
    private static final String PARAM_OS_VERSION = "os_version";
    private static final String PARAM_LOG_TYPE = "log_type";
    private static final String PARAM_LOG_VALUE = "log_value";
    private static final String PARAM_PURCHASE_VALUE = "purchase_value";
    private static final String PARAM_PURCHASE_CURRENCY = "purchase_currency";
    private static final String PARAM_IS_LIMIT_TRACKING = "is_limit_tracking";
    private static final String PARAM_RESPONSE_TIME = "response_time";
    private static final String PARAM_EXCEPTION_CLASS = "exception_class";
    private static final String PARAM_EXCEPTION_MESSAGE = "exception_message";

    private static final String AD_LOG_TYPE_IMP = "0";
    private static final String AD_LOG_TYPE_CLICK = "1";
    private static final String AD_LOG_TYPE_CONVERSION = "2";

    /**
     * Returns at once. Each call starts its own thread and enqueues its own request, so repeated
     * calls send repeated logs. The queue must stay usable after the first response, since the
     * response-time follow-up is added to it too.
     */
    public static void postUserLog(final Context context, final RequestQueue requestQueue,
                                   final String projectId, final String userId) {
        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject params = createUserParams(context, requestQueue, projectId, userId);
                // createUserParams returns whatever it set before any JSONException, so only a
                // completely empty object stops the post.
                if (params.length() != 0) {
                    // Taken just before enqueueing, so the measured time covers Volley queueing as
                    // well as the network round trip. The same value seeds the Random used for
                    // sampling, so the one-in-three decision is fixed by this millisecond.
                    final long start = System.currentTimeMillis();
                    JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST,
                            getAbsoluteUrl(URL_API_LOG_USER_INFO), params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    // roughly one in three responses reports its response time
                                    if (new Random(start).nextInt(3) == 0) {
                                        long stop = System.currentTimeMillis();
                                        // Example: start 1000 and stop 1250 give 250, which is
                                        // sent as the string "250".
                                        long msec = (stop - start);
                                        // params is the same object sent in the first request;
                                        // only its country, project_id and idfa are copied into
                                        // the follow-up.
                                        postResponseTime(requestQueue, String.valueOf(msec), params);
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // do nothing
                                }
                            });
                    requestQueue.add(req);
                }
            }
        });
        th.start();
    }

    /**
     * Builds a small analytics record: the response time plus whichever of country, project_id and
     * idfa the user params hold as non-empty. optString returns "" for a missing key, so absent
     * fields are left out rather than sent blank. An empty responseTime sends nothing.
     */
    private static void postResponseTime(RequestQueue req, String responseTime, JSONObject params) {
        if (!TextUtils.isEmpty(responseTime)) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(PARAM_RESPONSE_TIME, responseTime);
                if (!TextUtils.isEmpty(params.optString(PARAM_COUNTRY))) {
                    obj.put(PARAM_COUNTRY, params.optString(PARAM_COUNTRY));
                }
                if (!TextUtils.isEmpty(params.optString(PARAM_PROJECT_ID))) {
                    obj.put(PARAM_PROJECT_ID, params.optString(PARAM_PROJECT_ID));
                }
                if (!TextUtils.isEmpty(params.optString(PARAM_IDFA))) {
                    obj.put(PARAM_IDFA, params.optString(PARAM_IDFA));
                }
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                        getAbsoluteUrl(URL_API_ANALYTICS), obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // do nothing
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // do nothing
                            }
                        });
                req.add(jsonRequest);
            } catch (JSONException e) {
                // do nothing
            }
        }
    }

    /**
     * Reports a failure by class name and, when there is one, its message; a null exception sends
     * nothing. It is called from getAdvertisingId, so it runs on the postUserLog worker thread and
     * only enqueues.
     */
    private static void postException(RequestQueue req, Exception e) {
        if (e != null) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(PARAM_EXCEPTION_CLASS, e.getClass().getName());
                if (!TextUtils.isEmpty(e.getMessage())) {
                    obj.put(PARAM_EXCEPTION_MESSAGE, e.getMessage());
                }
                JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST,
                        getAbsoluteUrl(URL_API_ANALYTICS), obj,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // do nothing
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // do nothing
                            }
                        });
                req.add(jsonRequest);
            } catch (JSONException ex) {
                // do nothing
            }
        }
    }

    /**
     * Collects the profile fields in a fixed order and adds each optional one only when it is
     * non-empty, so the server never receives blank strings. login is always "1" and os is always
     * "android". A JSONException ends the collection early and returns what was added so far.
     */
    private static JSONObject createUserParams(Context context, RequestQueue req,
                                               String projectId, String userId) {
        JSONObject params = new JSONObject();
        try {
            params.put(PARAM_PROJECT_ID, projectId);
            // IDFA
            String idfa = getAdvertisingId(context, req);
            if (!TextUtils.isEmpty(idfa)) {
                params.put(PARAM_IDFA, idfa);
            }
            // Login
            params.put(PARAM_LOGIN, PARAM_LOGIN_VALUE);
            // OS
            params.put(PARAM_OS, PARAM_OS_VALUE);
            // OS Version
            if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
                // Build values are checked one by one, so an empty value drops only its own key.
                params.put(PARAM_OS_VERSION, Build.VERSION.RELEASE);
            }
            // Device
            if (!TextUtils.isEmpty(Build.MODEL)) {
                params.put(PARAM_DEVICE, Build.MODEL);
            }
            if (!TextUtils.isEmpty(Build.BRAND)) {
                params.put(PARAM_CARRIER, Build.BRAND); // NOTE: Carrierじゃなくてメーカーが入る
            }
            // Version
            String version = getVersionName(context);
            if (!TextUtils.isEmpty(version)) {
                params.put(PARAM_APP_VERSION, version);
            }
            // Language
            String language = getLanguage();
            if (!TextUtils.isEmpty(language)) {
                params.put(PARAM_LANGUAGE, language);
            }
            // Country
            String country = getCountry();
            if (!TextUtils.isEmpty(country)) {
                params.put(PARAM_COUNTRY, country);
            }
            // AppUserID
            if (!TextUtils.isEmpty(userId)) {
                params.put(PARAM_APP_USER_ID, userId);
            }
            // IsLimitTracking
            String isLimitTracking = getLimitAdTrackingEnabled(context);
            if (!TextUtils.isEmpty(isLimitTracking)) {
                params.put(PARAM_IS_LIMIT_TRACKING, isLimitTracking);
            }
        } catch (JSONException e) {
            // do nothing
        }
        return params;
    }

    /**
     * Returns the advertising ID, or null when one of the listed exceptions is thrown. Both that
     * case and an empty ID are reported to the analytics endpoint, but an empty ID is still
     * returned as is, and the caller then skips it.
     */
    private static String getAdvertisingId(Context context, RequestQueue req) {
        String adId = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            adId = info.getId();
            if (TextUtils.isEmpty(adId)) {
                postException(req, new Exception("AdvertisingId is empty."));
            }
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            postException(req, e);
        }
        return adId;
    }

    /**
     * Gives the limit-ad-tracking flag as the text "true" or "false" for the JSON body. Lookup
     * failures are swallowed without a report and give null.
     */
    private static String getLimitAdTrackingEnabled(Context context) {
        String isLimitAdTrackingEnabled = null;
        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            isLimitAdTrackingEnabled = String.valueOf(info.isLimitAdTrackingEnabled());
        } catch (IllegalStateException | GooglePlayServicesRepairableException | IOException | GooglePlayServicesNotAvailableException e) {
            // do nothing
        }
        return isLimitAdTrackingEnabled;
    }

    /**
     * Prefixes RELEASE_BASE_URL, which ends in a slash, so relative paths are written without a
     * leading one.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return RELEASE_BASE_URL + relativeUrl;
    }

    /**
     * Reads this app's own versionName. If the package lookup fails it returns "", which
     * createUserParams treats as absent.
     */
    private static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String version = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Country and language come from the default Locale, so they follow the device setting; either
     * can be an empty string, which createUserParams skips.
     */
    private static String getCountry() {
        Locale loc = Locale.getDefault();
        return loc.getCountry();
    }

    private static String getLanguage() {
        Locale loc = Locale.getDefault();
        return loc.getLanguage();
    }
}
