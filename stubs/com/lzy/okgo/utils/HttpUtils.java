/*
 * Stand-in for the OkGo HTTP library (com.lzy.okgo), which no registry serves: names the file a
 * response downloads.
 */
package com.lzy.okgo.utils;

import android.net.Uri;
import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;

/**
 * HTTP helpers.
 */
public class HttpUtils {
    /** filename="x" or filename=x, or RFC 5987 filename*=charset'lang'x (percent-encoded). */
    private static final Pattern DISPOSITION_NAME = Pattern.compile(
            "filename(\\*?)\\s*=\\s*(?:([\\w-]+)'[^']*')?\"?([^\";]+)\"?", Pattern.CASE_INSENSITIVE);

    /**
     * The name of the file the response carries: the Content-Disposition filename, else the last
     * path segment of url, else a name made from the url's hash.
     */
    public static String getNetFileName(Response response, String url) {
        String fileName = getHeaderFileName(response.header("Content-Disposition"));
        if (TextUtils.isEmpty(fileName)) {
            fileName = Uri.parse(url).getLastPathSegment();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = Integer.toHexString(url.hashCode());
        }
        return fileName;
    }

    private static String getHeaderFileName(String disposition) {
        if (disposition == null) {
            return null;
        }
        Matcher matcher = DISPOSITION_NAME.matcher(disposition);
        if (!matcher.find()) {
            return null;
        }
        String name = matcher.group(3).trim();
        if (matcher.group(1).isEmpty()) {
            return name;
        }
        try {
            return URLDecoder.decode(name, matcher.group(2) == null ? "UTF-8" : matcher.group(2));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return name;
        }
    }
}
