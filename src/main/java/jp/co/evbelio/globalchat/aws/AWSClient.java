package jp.co.evbelio.globalchat.aws;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.UUID;

import jp.co.evbelio.globalchat.R;
import jp.co.evbelio.globalchat.api.ApiClient;

/**
 * Single shared client that uploads images to the image host (the image_upload_base_url
 * resource) with an HTTP PUT of the JPEG bytes. It sends requests on ApiClient's Volley queue.
 */
public class AWSClient {

    private static final int JPEG_QUALITY = 90;
    private static final int TIMEOUT_MS = 30000;

    private static AWSClient sharedInstance;

    private RequestQueue requestQueue;
    private String baseURL;

    /**
     * Created lazily on the first call. Later calls ignore their context argument.
     */
    public static AWSClient sharedClient(Context context) {
        if (sharedInstance == null)
            sharedInstance = new AWSClient(context);

        return sharedInstance;
    }

    private AWSClient(Context context) {
        this.requestQueue = ApiClient.getInstance(context.getApplicationContext()).getRequestQueue();
        this.baseURL = context.getApplicationContext().getString(R.string.image_upload_base_url);
    }

    /**
     * Puts the bitmap at base + type + "/" + a random UUID + ".jpg". The callback runs on the main
     * thread with that URL on success, or with false and null on failure.
     */
    public void upload(final Bitmap bitmap, ImageType type, final OnUploadCallback callback) {
        final String url = baseURL + type.name().toLowerCase(Locale.US) + "/" + UUID.randomUUID().toString() + ".jpg";

        Request<Boolean> request = new Request<Boolean>(Request.Method.PUT, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onUpload(false, null);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return "image/jpeg";
            }

            /**
             * Called on Volley's network thread, so the compression runs off the main thread.
             */
            @Override
            public byte[] getBody() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                return out.toByteArray();
            }

            @Override
            protected Response<Boolean> parseNetworkResponse(NetworkResponse response) {
                return Response.success(Boolean.TRUE, null);
            }

            @Override
            protected void deliverResponse(Boolean response) {
                callback.onUpload(true, url);
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        requestQueue.add(request);
    }

    /**
     * Also names the folder the image is stored in, in lower case.
     */
    public enum ImageType {
        CHAT,
        TOPIC,
        USER_PROFILE
    }

    public interface OnUploadCallback {
        void onUpload(boolean success, String url);
    }
}
