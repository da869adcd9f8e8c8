/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: hands the HTTP work
 * to okhttp3.
 */
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;
import com.lzy.okgo.request.HeadRequest;

import okhttp3.OkHttpClient;

/**
 * Entry point: builds requests that all run on one shared OkHttpClient.
 */
public class OkGo {

    /** One client for every request, so connections and threads are shared. */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** A GET request to url; call execute() to run it. */
    public static GetRequest get(String url) {
        return new GetRequest(url, CLIENT);
    }

    /** A HEAD request to url (headers only); call execute() to run it. */
    public static HeadRequest head(String url) {
        return new HeadRequest(url, CLIENT);
    }
}
