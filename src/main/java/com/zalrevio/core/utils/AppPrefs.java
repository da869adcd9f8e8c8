package com.zalrevio.core.utils;

import android.content.SharedPreferences;

/**
 * The app's own settings, read through PrefsHelper.getPrefs(AppPrefs.class).
 */
public class AppPrefs {
    private static final String OPEN_SPLASH = "open_splash";
    private static final String WEB_TEXT_ZOOM = "web_text_zoom";
    private static final String START_UP_TIME = "start_up_time";
    private static final String X5_INSTALL = "x5_install";
    private static final String USE_X5_ENGINE = "use_x5_engine";
    private static final String GUIDE_VALUE = "guide_value";
    private static final String IDENTIFIER = "identifier";

    private final SharedPreferences prefs;

    public AppPrefs(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * The splash is shown unless it was stored as off.
     */
    public boolean isOpenSplash() {
        return prefs.getBoolean(OPEN_SPLASH, true);
    }

    /**
     * WebView text zoom in percent, 100 being normal size.
     */
    public int getWebTextZoom() {
        return prefs.getInt(WEB_TEXT_ZOOM, 100);
    }

    /**
     * Average start-up time in ms; 0 until the first launch is timed.
     */
    public int getStartUpTime() {
        return prefs.getInt(START_UP_TIME, 0);
    }

    public void setStartUpTime(int startUpTime) {
        prefs.edit().putInt(START_UP_TIME, startUpTime).apply();
    }

    public boolean isX5Install() {
        return prefs.getBoolean(X5_INSTALL, false);
    }

    public boolean isUseX5Engine() {
        return prefs.getBoolean(USE_X5_ENGINE, false);
    }

    /**
     * guide_version_code of the guide shown last; 0 when none was shown.
     */
    public int getGuideValue() {
        return prefs.getInt(GUIDE_VALUE, 0);
    }

    /**
     * Sub-folder of the www directory that holds the web content; empty for the directory itself.
     */
    public String getIdentifier() {
        return prefs.getString(IDENTIFIER, "");
    }
}
