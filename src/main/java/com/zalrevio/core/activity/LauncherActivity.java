/*
 * Entry activity that, one main-loop turn after creation, hands the launching intent to
 * DaemonActivity with no transition animation and then finishes itself.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //在主线程下一次循环中把启动Intent转交给DaemonActivity
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = getIntent();
            if (intent != null) {
                // Retargeting the original intent keeps its action, data and extras for
                // DaemonActivity.
                intent.setClass(LauncherActivity.this, DaemonActivity.class);
            } else {
                intent = new Intent(LauncherActivity.this, DaemonActivity.class);
            }
            startActivity(intent);
            //禁用动画
            overridePendingTransition(0, 0);
            finish();
        });
    }
}
