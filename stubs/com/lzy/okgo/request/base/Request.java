/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: the common part of
 * its requests, run synchronously by okhttp3.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.model.HttpHeaders;

import java.io.IOException;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * A request of one HTTP method to one url, with the headers added to it.
 *
 * @param <R> the concrete request, returned by the chained setters
 */
public abstract class Request<R extends Request<R>> {
    private final String url;
    private final String method;
    private final OkHttpClient client;
    private final HttpHeaders headers = new HttpHeaders();

    protected Request(String url, String method, OkHttpClient client) {
        this.url = url;
        this.method = method;
        this.client = client;
    }

    /** Adds these headers to the request (a later value replaces an earlier one of the same name). */
    @SuppressWarnings("unchecked")
    public R headers(HttpHeaders httpHeaders) {
        headers.getHeaders().putAll(httpHeaders.getHeaders());
        return (R) this;
    }

    /** Runs the request on the calling thread; the caller reads and closes the response. */
    public Response execute() throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder()
                .url(url)
                .method(method, null);
        for (Map.Entry<String, String> entry : headers.getHeaders().entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        return client.newCall(builder.build()).execute();
    }
}
