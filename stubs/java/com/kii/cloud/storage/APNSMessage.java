package com.kii.cloud.storage;

/** Stand-in for the Kii Cloud SDK's APNSMessage (the iOS part of a push): built and not delivered. */
public class APNSMessage {
    public static class Builder {
        public Builder withAlertBody(String body) {
            return this;
        }

        public Builder withBadge(int badge) {
            return this;
        }

        public Builder withSound(String sound) {
            return this;
        }

        public APNSMessage build() {
            return new APNSMessage();
        }
    }

    private APNSMessage() {
    }

    public static Builder builder() {
        return new Builder();
    }
}
