package com.kii.cloud.storage.exception;

/** Stand-in for the Kii Cloud SDK's ACLOperationException: saving an ACL entry failed (here: it exists already). */
public class ACLOperationException extends Exception {
    public ACLOperationException() {
        super("ACL entry already exists");
    }
}
