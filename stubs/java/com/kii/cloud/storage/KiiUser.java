/*
 * Registers users, logs them in and keeps their fields and groups through KiiStore calls, and
 * answers each call through KiiStore.post.
 */
package com.kii.cloud.storage;

import android.net.Uri;

import com.kii.cloud.storage.callback.KiiUserCallBack;
import com.kii.cloud.storage.callback.KiiUserUpdateCallback;
import com.kii.cloud.storage.exception.app.AppException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kii Cloud SDK's KiiUser, backed by KiiStore: register / logIn (an unknown user
 * or a wrong password fails with AppException status 400, a taken username with
 * ConflictException 409), the current user, custom fields, user-scope buckets and topics, group
 * membership, push installation and subscriptions. URI form: kiicloud://users/&lt;id&gt;.
 */
public class KiiUser {
    private String mId;
    private final String mUsername;

    private KiiUser(String id, String username) {
        mId = id;
        mUsername = username;
    }

    /** The user logged in (or registered) last in this process, or null. */
    public static KiiUser getCurrentUser() {
        String id = KiiStore.currentUserId();
        return id == null ? null : new KiiUser(id, null);
    }

    public static KiiUser createWithUsername(String username) {
        return new KiiUser(null, username);
    }

    public static KiiUser createByUri(Uri uri) {
        if (!"kiicloud".equals(uri.getScheme()) || !"users".equals(uri.getHost())) {
            throw new IllegalArgumentException("not a user URI: " + uri);
        }
        return new KiiUser(uri.getLastPathSegment(), null);
    }

    public static void logIn(final KiiUserCallBack callback, String username, String password) {
        KiiUser user = null;
        Exception error = null;
        try {
            user = new KiiUser(KiiStore.logIn(username, password).id, null);
        } catch (AppException e) {
            error = e;
        }
        final KiiUser result = user;
        final Exception exception = error;
        KiiStore.post(token -> callback.onLoginCompleted(token, result, exception));
    }

    public void register(final KiiUserCallBack callback, String password) {
        Exception error = null;
        try {
            mId = KiiStore.register(mUsername, password).id;
        } catch (AppException e) {
            error = e;
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onRegisterCompleted(token, KiiUser.this, exception));
    }

    /** Installs for the current user; a push to that user goes to each of their installations. */
    public static KiiPushInstallation pushInstallation() {
        return new KiiPushInstallation();
    }

    public KiiPushSubscription pushSubscription() {
        return new KiiPushSubscription(mId);
    }

    public KiiBucket bucket(String name) {
        return new KiiBucket(KiiBucket.USER_SCOPE, mId, name);
    }

    public KiiTopic topicOfThisUser(String name) {
        return new KiiTopic("users/" + mId + "/topics/" + name, KiiBucket.USER_SCOPE, mId);
    }

    public void memberOfGroups(final KiiUserCallBack callback) {
        final List<KiiGroup> groups = new ArrayList<>();
        for (KiiStore.GroupRecord group : KiiStore.groupsOf(mId)) {
            groups.add(new KiiGroup(group.id, group.name));
        }
        // Always reports a null exception, whereas the SDK passes the error when the group lookup
        // fails.
        KiiStore.post(token -> callback.onMemberOfGroupsCompleted(token, KiiUser.this, groups, null));
    }

    public void update(UserFields fields, final KiiUserUpdateCallback callback) {
        Exception error = null;
        try {
            KiiStore.updateUser(mId, fields.values);
        } catch (Exception e) {
            error = e;
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onUpdateCompleted(KiiUser.this, exception));
    }

    public Uri toUri() {
        return Uri.parse("kiicloud://users/" + mId);
    }

    public String getUsername() {
        KiiStore.UserRecord user = KiiStore.user(mId);
        return user != null ? user.username : mUsername;
    }

    public boolean has(String key) {
        KiiStore.UserRecord user = KiiStore.user(mId);
        return user != null && user.fields.has(key);
    }

    public int getInt(String key) {
        KiiStore.UserRecord user = KiiStore.user(mId);
        if (user == null || !user.fields.has(key)) {
            throw new IllegalArgumentException("no field " + key);
        }
        return user.fields.optInt(key);
    }

    String getId() {
        return mId;
    }
}
