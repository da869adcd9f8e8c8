package com.zalrevio.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.zalrevio.core.MysoftMgr;

/**
 * Access to the app's SharedPreferences, by file name or as a typed preferences class.
 */
public class PrefsHelper {

    /**
     * Typed preferences: the class takes its SharedPreferences (file named after the class) in
     * its constructor, e.g. getPrefs(AppPrefs.class).
     */
    public static <T> T getPrefs(Class<T> clazz) {
        try {
            return clazz.getConstructor(SharedPreferences.class).newInstance(getSharePrefs(clazz.getSimpleName()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(clazz + " needs a public (SharedPreferences) constructor", e);
        }
    }

    public static SharedPreferences getSharePrefs(String name) {
        return MysoftMgr.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
