/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: a HEAD request run
 * by okhttp3.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.request.base.Request;

import okhttp3.OkHttpClient;

/**
 * An HTTP HEAD request (status and headers, no body); OkGo.head(url) makes it.
 */
public class HeadRequest extends Request<HeadRequest> {

    public HeadRequest(String url, OkHttpClient client) {
        super(url, "HEAD", client);
    }
}
