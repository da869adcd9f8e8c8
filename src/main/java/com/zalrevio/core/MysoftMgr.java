package com.zalrevio.core;

import android.app.Application;

import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.PushPlugin;
import com.zalrevio.push.Push;

import timber.log.Timber;

/**
 * Holds the application and runs the app-wide set-up at start.
 */
public class MysoftMgr {
    private static Application application;

    /**
     * Keeps the app; runs from APPContext.attachBaseContext, before any static field (e.g.
     * LanguageManager's) reads getApplication().
     */
    public static void attachBaseContext(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }

    public static void onCreate(Application app) {
        // Robolectric creates a new Application per test in the same JVM, so plant only once.
        if (SystemHelper.isDebug(app) && Timber.treeCount() == 0) {
            Timber.plant(new Timber.DebugTree());
        }
        // PushPlugin inits Push only until allow_init is stored; from then on the start does it.
        if (PrefsHelper.getSharePrefs(PushPlugin.PREFS_NAME).getBoolean(PushPlugin.KEY_ALLOW_INIT, false)) {
            Push.getInstance().init(app);
        }
    }
}
