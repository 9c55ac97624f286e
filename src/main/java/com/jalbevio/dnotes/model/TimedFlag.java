/*
 * Immutable pair of a boolean flag and a long timestamp, both fixed at construction and exposed
 * through getters.
 */
package com.jalbevio.dnotes.model;

public class TimedFlag {
    private final boolean enabled;
    private final long timestamp;

    public TimedFlag(boolean enabled, long timestamp) {
        this.enabled = enabled;
        this.timestamp = timestamp;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
