package com.kii.cloud.storage;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Kii Cloud SDK's UserFields: custom fields for KiiUser.update. */
public class UserFields {
    final JSONObject values = new JSONObject();

    public void set(String key, int value) {
        try {
            values.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
