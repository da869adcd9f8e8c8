package com.zalrevio.core.utils;

import android.content.Context;
import android.view.View;

/**
 * Looks resources up by name, for resources an app build may or may not define.
 */
public class ResFinder {

    /**
     * The bool resource, false when absent.
     */
    public static boolean bool(Context context, String name) {
        int id = identifier(context, name, "bool");
        return id != 0 && context.getResources().getBoolean(id);
    }

    /**
     * The string resource, "" when absent.
     */
    public static String string(Context context, String name) {
        int id = identifier(context, name, "string");
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * The mipmap's id, 0 when absent.
     */
    public static int mipmapId(Context context, String name) {
        return identifier(context, name, "mipmap");
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    private static int identifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
