package com.kii.cloud.storage;

/** Stand-in for the Kii Cloud SDK's KiiACLEntry: subject, action (a KiiACL enum) and grant. */
public class KiiACLEntry {
    private final String mKey;

    public KiiACLEntry(KiiAnyAuthenticatedUser subject, Enum<?> action, boolean grant) {
        mKey = subject + ":" + action.name() + ":" + grant;
    }

    String key() {
        return mKey;
    }
}
