package com.kii.cloud.storage;

import com.kii.cloud.storage.callback.KiiACLCallBack;
import com.kii.cloud.storage.exception.ACLOperationException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Kii Cloud SDK's KiiACL of a bucket, object or topic: putACLEntry collects
 * entries, save adds them to the set KiiStore keeps for the target. An entry that is there
 * already makes save fail with ACLOperationException. Saving an object's ACL pushes
 * DATA_OBJECT_ACL_MODIFIED to its bucket's subscribers. Entries are not enforced.
 */
public class KiiACL {
    public enum TopicAction {
        SEND_MESSAGE_TO_TOPIC
    }

    public enum BucketAction {
        QUERY_OBJECTS_IN_BUCKET,
        CREATE_OBJECTS_IN_BUCKET
    }

    public enum ObjectAction {
        READ_EXISTING_OBJECT
    }

    private final String mPath;
    private final KiiObject mObject;
    private final List<String> mEntries = new ArrayList<>();

    KiiACL(String path, KiiObject object) {
        mPath = path;
        mObject = object;
    }

    public void putACLEntry(KiiACLEntry entry) {
        mEntries.add(entry.key());
    }

    public void save(final KiiACLCallBack callback) {
        Exception error = null;
        try {
            KiiStore.putACL(mPath, mEntries);
        } catch (ACLOperationException e) {
            error = e;
        }
        mEntries.clear();
        if (error == null && mObject != null) {
            KiiStore.pushBucketEvent(mObject.getBucket(), "DATA_OBJECT_ACL_MODIFIED", mObject.getId());
        }
        final Exception exception = error;
        KiiStore.post(token -> callback.onSaveCompleted(token, KiiACL.this, exception));
    }
}
