package com.taldelor.api360.net.http;

/** A key and its value: a query parameter or a header. */
public final class RequestParam {
    private final String key;
    private final String value;

    public RequestParam(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
