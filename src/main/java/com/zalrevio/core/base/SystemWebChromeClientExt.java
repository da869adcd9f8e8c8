package com.zalrevio.core.base;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Chrome client set on the SystemWebView by SystemHelper.setWebChromeClient. It declares
 * onShowFileChooser itself so the HookOnShowFileChooserMethod aspect can advise it.
 */
public class SystemWebChromeClientExt extends SystemWebChromeClient {

    public SystemWebChromeClientExt(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathsCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        return super.onShowFileChooser(webView, filePathsCallback, fileChooserParams);
    }
}
