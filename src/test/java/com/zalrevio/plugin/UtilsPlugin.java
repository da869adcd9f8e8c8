package com.zalrevio.plugin;

import android.content.Context;

/**
 * Test stand-in for the optional utils plugin that SystemHelper.setLanguage reaches by reflection: keeps the
 * language it was asked to apply.
 */
public class UtilsPlugin {
    public static String applied;

    public void setLanguage(Context context, String language) {
        applied = language;
    }
}
