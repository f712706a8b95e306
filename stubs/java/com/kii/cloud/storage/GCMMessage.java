package com.kii.cloud.storage;

/** Stand-in for the Kii Cloud SDK's GCMMessage (GCM options of a push; none are used). */
public class GCMMessage {
    public static class Builder {
        public GCMMessage build() {
            return new GCMMessage();
        }
    }

    private GCMMessage() {
    }

    public static Builder builder() {
        return new Builder();
    }
}
