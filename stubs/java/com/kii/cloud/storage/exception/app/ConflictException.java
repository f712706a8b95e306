package com.kii.cloud.storage.exception.app;

/** Stand-in for the Kii Cloud SDK's ConflictException: status 409 (exists already, already subscribed). */
public class ConflictException extends AppException {
    public ConflictException() {
        super(409);
    }
}
