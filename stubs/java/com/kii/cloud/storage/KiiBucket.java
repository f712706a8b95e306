package com.kii.cloud.storage;

import com.kii.cloud.storage.callback.KiiQueryCallBack;
import com.kii.cloud.storage.query.KiiQuery;
import com.kii.cloud.storage.query.KiiQueryResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kii Cloud SDK's KiiBucket: a user- or group-scope bucket in KiiStore. Its
 * objects, its ACL, and queries that filter and sort the stored objects for real; the whole
 * match comes back in one result (no next page).
 */
public class KiiBucket {
    static final String APP_SCOPE = "APP";
    static final String USER_SCOPE = "APP_AND_USER";
    static final String GROUP_SCOPE = "APP_AND_GROUP";

    final String scopeType;
    final String scopeId;
    private final String mName;

    KiiBucket(String scopeType, String scopeId, String name) {
        this.scopeType = scopeType;
        this.scopeId = scopeId;
        mName = name;
    }

    public KiiObject object() {
        return new KiiObject(this, null, new JSONObject());
    }

    public void query(final KiiQueryCallBack<KiiObject> callback, KiiQuery query) {
        final List<KiiObject> objects = new ArrayList<>();
        Exception error = null;
        try {
            for (JSONObject values : query.run(KiiStore.objectsOf(this))) {
                objects.add(new KiiObject(this, values.getString("_id"), values));
            }
        } catch (Exception e) {
            error = e;
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onQueryCompleted(token,
                exception == null ? new KiiQueryResult<>(objects, null) : null, exception));
    }

    public KiiACL acl() {
        return new KiiACL(path(), null);
    }

    public String getName() {
        return mName;
    }

    String path() {
        if (scopeType.equals(USER_SCOPE)) {
            return "users/" + scopeId + "/buckets/" + mName;
        } else if (scopeType.equals(GROUP_SCOPE)) {
            return "groups/" + scopeId + "/buckets/" + mName;
        }
        return "buckets/" + mName;
    }
}
