/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: the headers a
 * request hands to okhttp3.
 */
package com.lzy.okgo.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Request headers by name, in the order they were put.
 */
public class HttpHeaders {
    private final Map<String, String> headers = new LinkedHashMap<>();

    /** Sets a header; putting the same name again replaces its value. */
    public void put(String key, String value) {
        headers.put(key, value);
    }

    /** The headers put so far (live view), read by the request that sends them. */
    public Map<String, String> getHeaders() {
        return headers;
    }
}
