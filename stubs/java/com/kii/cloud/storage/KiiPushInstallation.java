package com.kii.cloud.storage;

import com.kii.cloud.storage.exception.app.AppException;

/**
 * Stand-in for the Kii Cloud SDK's KiiPushInstallation: install(regId) ties the GCM registration
 * id to the current user in KiiStore (blocking, as the SDK's synchronous call is).
 */
public class KiiPushInstallation {
    KiiPushInstallation() {
    }

    public void install(String registrationId) throws AppException {
        KiiStore.install(registrationId);
    }
}
