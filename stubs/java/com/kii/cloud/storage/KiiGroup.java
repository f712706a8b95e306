package com.kii.cloud.storage;

import android.net.Uri;

import com.kii.cloud.storage.callback.KiiGroupCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kii Cloud SDK's KiiGroup, backed by KiiStore: a named group owned by the user
 * who saves it first (also a member), its added members and its group-scope buckets. URI form:
 * kiicloud://groups/&lt;id&gt;.
 */
public class KiiGroup {
    private String mId;
    private String mName;
    private final List<String> mAddedUserIds = new ArrayList<>();

    KiiGroup(String id, String name) {
        mId = id;
        mName = name;
    }

    public static KiiGroup createWithName(String name) {
        return new KiiGroup(null, name);
    }

    public static KiiGroup createByUri(Uri uri) {
        if (!"kiicloud".equals(uri.getScheme()) || !"groups".equals(uri.getHost())) {
            throw new IllegalArgumentException("not a group URI: " + uri);
        }
        String id = uri.getLastPathSegment();
        KiiStore.GroupRecord group = KiiStore.group(id);
        return new KiiGroup(id, group != null ? group.name : null);
    }

    public void addUser(KiiUser user) {
        mAddedUserIds.add(user.getId());
    }

    public void save(final KiiGroupCallBack callback) {
        KiiStore.GroupRecord group = KiiStore.saveGroup(mId, mName, mAddedUserIds);
        mId = group.id;
        mName = group.name;
        mAddedUserIds.clear();
        KiiStore.post(token -> callback.onSaveCompleted(token, KiiGroup.this, null));
    }

    public KiiBucket bucket(String name) {
        return new KiiBucket(KiiBucket.GROUP_SCOPE, mId, name);
    }

    public String getGroupName() {
        return mName;
    }

    public Uri toUri() {
        return Uri.parse("kiicloud://groups/" + mId);
    }
}
