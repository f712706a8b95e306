package com.kii.cloud.storage;

/** Stand-in for the Kii Cloud SDK's KiiAnyAuthenticatedUser: the ACL subject "any logged-in user". */
public class KiiAnyAuthenticatedUser {
    private KiiAnyAuthenticatedUser() {
    }

    public static KiiAnyAuthenticatedUser create() {
        return new KiiAnyAuthenticatedUser();
    }

    @Override
    public String toString() {
        return "ANY_AUTHENTICATED_USER";
    }
}
