/*
 * Application subclass that hands the attach and create steps to MysoftMgr, registers activity
 * lifecycle callbacks, relays configuration changes to them, and trims or clears Glide's memory
 * cache when memory runs low. get returns whatever application MysoftMgr holds.
 */
package com.zalrevio.core;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.zalrevio.core.sample.SampleActivityLifecycleCallbacks;
import com.zalrevio.core.utils.glide.GlideApp;

public class APPContext extends Application {
    private SampleActivityLifecycleCallbacks activityLifecycleCallbacks;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MysoftMgr.attachBaseContext(this);
        activityLifecycleCallbacks = new SampleActivityLifecycleCallbacks();
        // Registering in attachBaseContext, before onCreate, means the callbacks are in place
        // before any activity is created.
        registerActivityLifecycleCallbacks(activityLifecycleCallbacks);
    }

    public static Application get() {
        return MysoftMgr.getApplication();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MysoftMgr.onCreate(this);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Passes the level straight through, so Glide decides how much to drop; onLowMemory below
        // clears the whole memory cache.
        GlideApp.get(this).trimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (activityLifecycleCallbacks != null) {
            activityLifecycleCallbacks.onConfigurationChanged();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        GlideApp.get(this).clearMemory();
    }
}
