/*
 * Immutable holder for a single version number set at construction.
 */
package com.jalbevio.dnotes.model;

public class JsonMeta {
    private final int version;

    public JsonMeta(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
