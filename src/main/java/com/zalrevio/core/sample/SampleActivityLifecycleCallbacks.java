package com.zalrevio.core.sample;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalrevio.core.utils.SystemHelper;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity in front so a configuration change can re-apply the app's language to it.
 */
public class SampleActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * The activity resumed last; weak so a finished activity is not kept alive.
     */
    private WeakReference<Activity> current;

    /**
     * A system change (e.g. the device language) resets the locale, so the language chosen in the
     * app is applied again to the activity in front.
     */
    public void onConfigurationChanged() {
        Activity activity = current == null ? null : current.get();
        if (activity != null) {
            SystemHelper.setLanguage(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        current = new WeakReference<>(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // only the resumed activity is tracked
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // only the resumed activity is tracked
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // stays current until another activity resumes
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // only the resumed activity is tracked
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // nothing to save
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // the weak reference lets the activity go
    }
}
