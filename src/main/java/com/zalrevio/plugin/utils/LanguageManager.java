/*
 * Keeps the app's chosen language code in shared preferences under app_language and turns it into
 * Locales, callback results and a WebView user-agent token. setLanguage writes the code, and
 * getLanguage, currentLanguage and updateWebViewUserAgent read it. The last two fill an unset
 * value from the device language, so only getLanguage can return an empty string. When the
 * MLOCALIZATIONS_ON resource flag is false, every reader reports zh-CN whatever is stored.
 */
package com.zalrevio.plugin.utils;

import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zalrevio.core.MysoftMgr;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageManager {
    public static final String LANGUAGE_KEY = "app_language";
    /**
     * Read once when the class loads, from a boolean resource of the running application, so the
     * value stays fixed for the life of the process.
     */
    public static final boolean LOCALIZATIONS_ON =
            ResFinder.bool(MysoftMgr.getApplication(), "MLOCALIZATIONS_ON");

    public static final String DEFAULT_LANGUAGE = "zh-CN";
    public static final String ENGLISH_LANGUAGE = "en-US";
    public static final String KHMER_LANGUAGE = "km-KH";
    public static final String JAPAN_LANGUAGE = "ja-JP";
    /**
     * Holds the same code as DEFAULT_LANGUAGE, so both name the single zh-CN case in
     * getLocaleForLanguage.
     */
    public static final String CHINESE_LANGUAGE = "zh-CN";

    private LanguageManager() {
    }

    /**
     * An empty code or the literal text "null" gives the device default, and the four known codes
     * give their language locale. Khmer is built from "km" because Locale has no constant for it.
     * Any other code, such as "fr-FR", returns null, which callers must check.
     */
    public static Locale getLocaleForLanguage(String language) {
        if (TextUtils.isEmpty(language) || "null".equals(language)) {
            return Locale.getDefault();
        }
        switch (language) {
            case DEFAULT_LANGUAGE:
                return Locale.CHINESE;
            case ENGLISH_LANGUAGE:
                return Locale.ENGLISH;
            case KHMER_LANGUAGE:
                return new Locale("km");
            case JAPAN_LANGUAGE:
                return Locale.JAPANESE;
            default:
                return null;
        }
    }

    public static void currentLanguage(CallbackWrapper callbackWrapper) {
        if (!LOCALIZATIONS_ON) {
            callbackWrapper.success(DEFAULT_LANGUAGE);
            return;
        }
        String language = PrefsHelper.getSharePrefs(LANGUAGE_KEY).getString(LANGUAGE_KEY, "");
        // A stored choice wins; with nothing stored the device language picks one of the four
        // codes, so a device set to "de" reports zh-CN.
        if (TextUtils.isEmpty(language)) {
            switch (Locale.getDefault().getLanguage()) {
                case "en":
                    language = ENGLISH_LANGUAGE;
                    break;
                case "km":
                    language = KHMER_LANGUAGE;
                    break;
                case "ja":
                    language = JAPAN_LANGUAGE;
                    break;
                default:
                    language = DEFAULT_LANGUAGE;
                    break;
            }
        }
        callbackWrapper.success(language);
    }

    public static void supportedLanguages(CallbackWrapper callbackWrapper) {
        // This order is the order of the JSON array passed to the callback.
        String[] languages = new String[]{CHINESE_LANGUAGE, ENGLISH_LANGUAGE, KHMER_LANGUAGE, JAPAN_LANGUAGE};
        try {
            callbackWrapper.success(new JSONArray(languages));
        } catch (JSONException e) {
            callbackWrapper.defError(e.getMessage());
        }

    }

    public static String getLanguage() {
        if (!LOCALIZATIONS_ON) {
            return DEFAULT_LANGUAGE;
        }
        // Unlike currentLanguage there is no device fallback here, so this returns "" when nothing
        // has been set.
        return PrefsHelper.getSharePrefs(LANGUAGE_KEY).getString(LANGUAGE_KEY, "");
    }

    public static void setLanguage(String language) {
        // apply() writes to disk in the background, but the in-memory preferences already hold the
        // new value for the next read.
        PrefsHelper.getSharePrefs(LANGUAGE_KEY).edit().putString(LANGUAGE_KEY, language).apply();
    }

    public static void updateWebViewUserAgent(WebView webView) {
        // Off localizations announce DEFAULT_LANGUAGE, as currentLanguage reports.
        String language = LOCALIZATIONS_ON ? PrefsHelper.getSharePrefs(LANGUAGE_KEY).getString(LANGUAGE_KEY, "") : DEFAULT_LANGUAGE;

        if (TextUtils.isEmpty(language)) {
            switch (Locale.getDefault().getLanguage()) {
                case "en":
                    language = "en-US";
                    break;
                case "km":
                    language = "km-KH";
                    break;
                case "ja":
                    language = "ja-JP";
                    break;
                default:
                    language = "zh-CN";
                    break;
            }
        }

        WebSettings webSettings = webView.getSettings();
        String userAgent = webSettings.getUserAgentString();
        // An existing token is rewritten in place, so repeated calls keep one token. replaceAll
        // swaps everything after "__locale__/" up to the next whitespace, so "...
        // __locale__/en-US" becomes "... __locale__/ja-JP". Without a token, one is appended after
        // a space.
        if (userAgent.indexOf("__locale__/") > 0) {
            userAgent = userAgent.replaceAll("__locale__/" + "\\S+", "__locale__/" + language);
        } else {
            userAgent += (" __locale__/" + language);
        }
        webSettings.setUserAgentString(userAgent);
    }
}
