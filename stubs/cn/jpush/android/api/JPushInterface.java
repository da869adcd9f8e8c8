/*
 * Stand-in for the JPush Android SDK (cn.jpush.android.api), which no registry serves: keeps this
 * install's registration id and badge number in the app's SharedPreferences; no push server is
 * reached.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

/**
 * The push service's client-side entry points.
 */
public class JPushInterface {
    private static final String TAG = "JPushInterface";
    private static final String PREFS_NAME = "jpush_interface";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final String KEY_BADGE_NUMBER = "badge_number";
    private static volatile boolean debugMode;

    /** Whether the service logs what it does. */
    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    /** Registers this install: it gets a registration id on its first init, kept from then on. */
    public static void init(Context context) {
        SharedPreferences prefs = prefs(context);
        String registrationId = prefs.getString(KEY_REGISTRATION_ID, "");
        if (registrationId.isEmpty()) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_REGISTRATION_ID, registrationId).apply();
        }
        if (debugMode) {
            Log.d(TAG, "init, registration id " + registrationId);
        }
    }

    /** This install's registration id; empty until init has registered it. */
    public static String getRegistrationID(Context context) {
        return prefs(context).getString(KEY_REGISTRATION_ID, "");
    }

    /** Keeps the number the app icon's badge shows. */
    public static void setBadgeNumber(Context context, int number) {
        prefs(context).edit().putInt(KEY_BADGE_NUMBER, number).apply();
        if (debugMode) {
            Log.d(TAG, "badge number " + number);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
