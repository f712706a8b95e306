package com.kii.cloud.storage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.kii.cloud.storage.exception.ACLOperationException;
import com.kii.cloud.storage.exception.app.AppException;
import com.kii.cloud.storage.exception.app.ConflictException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the Kii Cloud server: one in-memory store shared by every user in this JVM, so
 * that what one user saves, another user's query finds. It keeps users (password checked on
 * log-in), the one logged in now, groups with members, bucket objects with _id/_created/_modified,
 * ACL entries as sets, saved topics, push subscriptions and each user's push installations.
 * Saving an object (or its ACL) in a subscribed bucket, or sending to a subscribed topic, pushes
 * a bundle (see PushMessageBundleHelper) to every installation of every subscriber through the
 * GCM stand-in. The SDK classes call it synchronously and post their callbacks to the main looper.
 */
final class KiiStore {
    static final class UserRecord {
        final String id = newId();
        String username;
        String password;
        final JSONObject fields = new JSONObject();
        final Set<String> installations = new LinkedHashSet<>();
    }

    static final class GroupRecord {
        final String id = newId();
        String name;
        final Set<String> memberIds = new LinkedHashSet<>();
    }

    private static final Map<String, UserRecord> users = new HashMap<>();
    private static final Map<String, GroupRecord> groups = new HashMap<>();
    private static final Map<String, Map<String, JSONObject>> buckets = new HashMap<>();
    private static final Map<String, Set<String>> acls = new HashMap<>();
    private static final Set<String> topics = new HashSet<>();
    private static final Map<String, Set<String>> subscribers = new HashMap<>();
    private static String currentUserId;
    private static long lastTime;

    private static final AtomicInteger tokens = new AtomicInteger();

    interface Callback {
        void call(int token);
    }

    private KiiStore() {
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Runs an SDK callback on the main looper with a new task token, as the SDK's asynchronous calls do. */
    static void post(final Callback callback) {
        final int token = tokens.incrementAndGet();
        new Handler(Looper.getMainLooper()).post(() -> callback.call(token));
    }

    // ---- users

    static synchronized String currentUserId() {
        return currentUserId;
    }

    static synchronized UserRecord user(String id) {
        return users.get(id);
    }

    static synchronized UserRecord register(String username, String password) throws AppException {
        if (findUser(username) != null) {
            throw new ConflictException();
        }
        UserRecord user = new UserRecord();
        user.username = username;
        user.password = password;
        users.put(user.id, user);
        currentUserId = user.id;
        return user;
    }

    /** An unknown user or a wrong password fails with status 400, as Kii's token request does. */
    static synchronized UserRecord logIn(String username, String password) throws AppException {
        UserRecord user = findUser(username);
        if (user == null || !user.password.equals(password)) {
            throw new AppException(400);
        }
        currentUserId = user.id;
        return user;
    }

    private static UserRecord findUser(String username) {
        for (UserRecord user : users.values()) {
            if (user.username.equalsIgnoreCase(username)) {
                return user;
            }
        }
        return null;
    }

    static synchronized void updateUser(String id, JSONObject fields) throws JSONException {
        JSONObject target = users.get(id).fields;
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            target.put(key, fields.get(key));
        }
    }

    static synchronized void install(String registrationId) throws AppException {
        if (currentUserId == null) {
            throw new AppException(401);
        }
        users.get(currentUserId).installations.add(registrationId);
    }

    // ---- groups

    static synchronized GroupRecord group(String id) {
        return groups.get(id);
    }

    /** A new group (id null) is owned by the current user, who is also a member. */
    static synchronized GroupRecord saveGroup(String id, String name, List<String> memberIds) {
        GroupRecord group = id != null ? groups.get(id) : null;
        if (group == null) {
            group = new GroupRecord();
            group.name = name;
            group.memberIds.add(currentUserId);
            groups.put(group.id, group);
        }
        group.memberIds.addAll(memberIds);
        return group;
    }

    static synchronized List<GroupRecord> groupsOf(String userId) {
        List<GroupRecord> result = new ArrayList<>();
        for (GroupRecord group : groups.values()) {
            if (group.memberIds.contains(userId)) {
                result.add(group);
            }
        }
        return result;
    }

    // ---- objects

    /** Stores a copy of values (a new object when id is null) and returns the stored copy. */
    static JSONObject saveObject(KiiBucket bucket, String id, JSONObject values) throws JSONException {
        JSONObject stored;
        boolean created;
        synchronized (KiiStore.class) {
            Map<String, JSONObject> objects = objects(bucket.path());
            long now = Math.max(System.currentTimeMillis(), lastTime + 1);
            lastTime = now;
            stored = new JSONObject(values.toString());
            created = id == null || !objects.containsKey(id);
            if (created) {
                stored.put("_id", id != null ? id : newId());
                stored.put("_created", now);
            } else {
                stored.put("_created", objects.get(id).getLong("_created"));
            }
            stored.put("_modified", now);
            objects.put(stored.getString("_id"), stored);
            stored = new JSONObject(stored.toString());
        }
        pushBucketEvent(bucket, created ? "DATA_OBJECT_CREATED" : "DATA_OBJECT_UPDATED", stored.getString("_id"));
        return stored;
    }

    static synchronized List<JSONObject> objectsOf(KiiBucket bucket) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject object : objects(bucket.path()).values()) {
            result.add(new JSONObject(object.toString()));
        }
        return result;
    }

    private static Map<String, JSONObject> objects(String bucketPath) {
        Map<String, JSONObject> objects = buckets.get(bucketPath);
        if (objects == null) {
            objects = new LinkedHashMap<>();
            buckets.put(bucketPath, objects);
        }
        return objects;
    }

    // ---- ACL

    /** Adds the entries; one that is there already fails the save, as Kii answers 409 to it. */
    static synchronized void putACL(String path, List<String> entries) throws ACLOperationException {
        Set<String> acl = acls.get(path);
        if (acl == null) {
            acl = new HashSet<>();
            acls.put(path, acl);
        }
        boolean existed = false;
        for (String entry : entries) {
            existed |= !acl.add(entry);
        }
        if (existed) {
            throw new ACLOperationException();
        }
    }

    // ---- topics and push

    static synchronized void saveTopic(String path) throws AppException {
        if (!topics.add(path)) {
            throw new ConflictException();
        }
    }

    static synchronized void subscribe(String path, String userId) throws AppException {
        Set<String> ids = subscribers.get(path);
        if (ids == null) {
            ids = new HashSet<>();
            subscribers.put(path, ids);
        }
        if (!ids.add(userId)) {
            throw new ConflictException();
        }
    }

    static synchronized void unsubscribe(String path, String userId) throws AppException {
        Set<String> ids = subscribers.get(path);
        if (ids == null || !ids.remove(userId)) {
            throw new AppException(404);
        }
    }

    static void pushBucketEvent(KiiBucket bucket, String type, String objectId) {
        Bundle data = new Bundle();
        data.putString(PushMessageBundleHelper.PUSH_TYPE_KEY, PushMessageBundleHelper.PUSH_TO_APP_TYPE);
        data.putString("type", type);
        data.putString("bucketID", bucket.getName());
        data.putString("bucketType", "rw");
        data.putString("objectID", objectId);
        data.putString("objectScopeType", bucket.scopeType);
        if (bucket.scopeType.equals(KiiBucket.USER_SCOPE)) {
            data.putString("objectScopeUserID", bucket.scopeId);
        } else if (bucket.scopeType.equals(KiiBucket.GROUP_SCOPE)) {
            data.putString("objectScopeGroupID", bucket.scopeId);
        }
        data.putString("sender", currentUserId());
        data.putString("when", Long.toString(System.currentTimeMillis()));
        push(bucket.path(), data);
    }

    /** Sends data once to each installation of the subscribers of path. */
    static void push(String path, Bundle data) {
        Set<String> registrationIds = new LinkedHashSet<>();
        synchronized (KiiStore.class) {
            Set<String> userIds = subscribers.get(path);
            if (userIds != null) {
                for (String userId : userIds) {
                    UserRecord user = users.get(userId);
                    if (user != null) {
                        registrationIds.addAll(user.installations);
                    }
                }
            }
        }
        for (String registrationId : registrationIds) {
            GoogleCloudMessaging.send(registrationId, data);
        }
    }
}
