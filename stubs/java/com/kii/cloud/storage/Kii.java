package com.kii.cloud.storage;

import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for the Kii Cloud SDK's Kii entry point. The backend is the in-process KiiStore, so
 * initialize has nothing to set up, and the instance state needs no saving: the logged-in user
 * lives as long as the process.
 */
public class Kii {
    public enum Site {
        JP
    }

    private Kii() {
    }

    public static void initialize(Context context, String appId, String appKey, Site site) {
    }

    /** An app-scope topic. */
    public static KiiTopic topic(String name) {
        return new KiiTopic("topics/" + name, KiiBucket.APP_SCOPE, null);
    }

    public static void onSaveInstanceState(Bundle outState) {
    }

    public static void onRestoreInstanceState(Bundle savedInstanceState) {
    }
}
