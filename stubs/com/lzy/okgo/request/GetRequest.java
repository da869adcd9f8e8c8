/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: a GET request run by
 * okhttp3.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.OkHttpClient;

/**
 * An HTTP GET request; OkGo.get(url) makes it.
 */
public class GetRequest extends Request<GetRequest> {

    public GetRequest(String url, OkHttpClient client) {
        super(url, "GET", client);
    }
}
