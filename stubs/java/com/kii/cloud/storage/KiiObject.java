package com.kii.cloud.storage;

import com.kii.cloud.storage.callback.KiiObjectCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Kii Cloud SDK's KiiObject: key/value pairs in a bucket. save stores a copy in
 * KiiStore, which sets _id, _created and _modified (milliseconds, unique and rising) and pushes
 * to the bucket's subscribers. Getters read this object's copy.
 */
public class KiiObject {
    private final KiiBucket mBucket;
    private String mId;
    private JSONObject mValues;

    KiiObject(KiiBucket bucket, String id, JSONObject values) {
        mBucket = bucket;
        mId = id;
        mValues = values;
    }

    public void set(String key, String value) {
        put(key, value);
    }

    public void set(String key, int value) {
        put(key, value);
    }

    public void set(String key, JSONArray value) {
        put(key, value);
    }

    public void set(String key, Boolean value) {
        put(key, value);
    }

    private void put(String key, Object value) {
        try {
            mValues.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Unlike the SDK, which saves on a background thread, this writes to the store on the calling
     * thread before returning; only the callback is posted to the main looper.
     */
    public void save(final KiiObjectCallBack callback) {
        Exception error = null;
        try {
            mValues = KiiStore.saveObject(mBucket, mId, mValues);
            mId = mValues.getString("_id");
        } catch (JSONException e) {
            error = e;
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onSaveCompleted(token, KiiObject.this, exception));
    }

    public KiiACL acl() {
        return new KiiACL(mBucket.path() + "/objects/" + mId, this);
    }

    public boolean has(String key) {
        return mValues.has(key);
    }

    public String getString(String key) {
        return mValues.has(key) ? mValues.optString(key) : null;
    }

    public int getInt(String key) {
        return mValues.optInt(key);
    }

    public boolean getBoolean(String key) {
        return mValues.optBoolean(key);
    }

    public JSONArray getJSONArray(String key, JSONArray fallback) {
        JSONArray value = mValues.optJSONArray(key);
        return value != null ? value : fallback;
    }

    public long getCreatedTime() {
        return mValues.optLong("_created", -1);
    }

    /** Spelled as the SDK spells it. */
    public long getModifedTime() {
        return mValues.optLong("_modified", -1);
    }

    KiiBucket getBucket() {
        return mBucket;
    }

    String getId() {
        return mId;
    }
}
