package com.zalrevio.core.utils;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.plugin.HotUpdatePlugin;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;

/**
 * Start-up steps of DaemonActivity: the start page, closing the splash, the start-up permissions.
 */
public class DaemonAtyHelper {
    /**
     * config.xml preference listing the permissions asked for at start, comma-separated, e.g.
     * "android.permission.CAMERA,android.permission.ACCESS_FINE_LOCATION". Cordova keeps
     * preference names in lower case.
     */
    private static final String PRIORITY_PERMISSIONS = "prioritypermissions";
    /**
     * Time the engine gets after onPageFinished to draw the page before the splash goes.
     */
    private static final long RENDER_DELAY_MS = 300;

    /**
     * Loads the index.html that HotUpdatePlugin unpacked into the web dir when there is one, else
     * launchUrl. The file is checked on the io thread, the page loaded on the main thread.
     */
    public static void loadUrl(CordovaActivity activity, String launchUrl, CompositeDisposable disposables) {
        disposables.add(Observable.fromCallable(() -> {
            File index = new File(HotUpdatePlugin.getWebDir(activity), "index.html");
            return index.isFile() ? Uri.fromFile(index).toString() : launchUrl;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(activity::loadUrl));
    }

    /**
     * Called on the first onPageFinished: posts CoreEvent 100 "checkClose" once the page has had
     * time to render, so the splash does not uncover a blank view.
     */
    public static void checkWebFinish(View webView, CompositeDisposable disposables) {
        disposables.add(Observable.timer(RENDER_DELAY_MS, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread())
                .subscribe(t -> CoreEvent.post(100, "checkClose")));
    }

    /**
     * Requests the permissions of the PriorityPermissions preference with request code 10501,
     * on the next main-loop turn so the dialog comes over the resumed activity. The answer
     * reaches DaemonActivity.onRequestPermissionsResult.
     */
    public static void priorityPermissions(Activity activity, CompositeDisposable disposables, Map<String, String> preferences) {
        String names = preferences.get(PRIORITY_PERMISSIONS);
        if (TextUtils.isEmpty(names)) {
            return;
        }
        String[] permissions = names.trim().split("\\s*,\\s*");
        disposables.add(AndroidSchedulers.mainThread().scheduleDirect(
                () -> ActivityCompat.requestPermissions(activity, permissions, 10501)));
    }
}
