/*
 * Exercises LanguageManager's static language state: what currentLanguage reports with and without
 * an explicit language, the supported list, locale lookup and the web view user-agent suffix. Each
 * callback() records its result messages in sent, so sent.toString() lists every answer in call
 * order. The steps depend on their order because the language set by setLanguage persists for the
 * rest of the test.
 */
package com.zalrevio.plugin.utils;

import static org.junit.Assert.*;

import android.webkit.WebView;

import com.zalrevio.core.base.CallbackWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private final List<String> sent = new ArrayList<>();

    private CallbackWrapper callback() {
        // The overridden sendPluginResult keeps each result's message instead of delivering it to
        // a web view.
        return new CallbackWrapper(new CordovaPlugin(), "a", new JSONArray(), new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                sent.add(result.getMessage());
            }
        });
    }

    @Test
    public void languageLocaleAndUserAgent() {
        // With no language set, currentLanguage follows the default locale: ja_JP gives "ja-JP",
        // while fr_FR, which is not in the supported list, gives "zh-CN".
        Locale.setDefault(Locale.JAPAN);
        LanguageManager.currentLanguage(callback());
        Locale.setDefault(Locale.FRANCE);
        LanguageManager.currentLanguage(callback());
        assertEquals("", LanguageManager.getLanguage());
        LanguageManager.setLanguage("km-KH");
        assertEquals("km-KH", LanguageManager.getLanguage());
        LanguageManager.currentLanguage(callback());
        LanguageManager.supportedLanguages(callback());
        // Messages are JSON, so the three languages appear quoted and the supported list appears
        // as a JSON array.
        assertEquals("[\"ja-JP\", \"zh-CN\", \"km-KH\", [\"zh-CN\",\"en-US\",\"km-KH\",\"ja-JP\"]]", sent.toString());

        assertEquals("km", LanguageManager.getLocaleForLanguage("km-KH").getLanguage());
        // An empty language maps to the default locale, here FRANCE; an unsupported one maps to
        // null.
        assertEquals(Locale.getDefault(), LanguageManager.getLocaleForLanguage(""));
        assertNull(LanguageManager.getLocaleForLanguage("fr-FR"));

        WebView webView = new WebView(RuntimeEnvironment.getApplication());
        String userAgent = webView.getSettings().getUserAgentString();
        LanguageManager.updateWebViewUserAgent(webView);
        assertEquals(userAgent + " __locale__/km-KH", webView.getSettings().getUserAgentString());
        LanguageManager.setLanguage("ja-JP");
        // Calling again after setLanguage replaces the suffix rather than adding a second one.
        LanguageManager.updateWebViewUserAgent(webView);
        assertEquals(userAgent + " __locale__/ja-JP", webView.getSettings().getUserAgentString());
    }
}
