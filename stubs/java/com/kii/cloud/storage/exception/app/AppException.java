package com.kii.cloud.storage.exception.app;

/** Stand-in for the Kii Cloud SDK's AppException: the server refused a request with an HTTP status. */
public class AppException extends Exception {
    private final int mStatus;

    public AppException(int status) {
        super("Kii Cloud answered " + status);
        mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }
}
