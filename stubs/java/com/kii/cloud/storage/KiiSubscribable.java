package com.kii.cloud.storage;

/** Stand-in for the Kii Cloud SDK's KiiSubscribable: a bucket or topic one can subscribe to for push. */
public interface KiiSubscribable {
}
