package com.jalnelin.common.media;

/**
 * Media types, each giving its standard name from toString() so it can be set as a Content-Type.
 */
public enum MimeType {

    APPLICATION_JSON("application/json");

    private final String value;

    MimeType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
