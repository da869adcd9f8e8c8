package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.SystemHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 启动页: shown over DaemonActivity while the web page loads, closed by CoreEvent 100.
 */
public class SplashActivity extends Activity {

    /**
     * The first splash is started for result with request code 10501: its RESULT_OK makes
     * DaemonActivity request the start-up permissions. A reload from the error page only shows it
     * again.
     */
    public static void start(Activity activity, boolean reload) {
        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (reload) {
            activity.startActivity(intent);
        } else {
            activity.startActivityForResult(intent, 10501);
        }
        activity.overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SystemHelper.setFullScreen(this);
        setContentView(R.layout.activity_splash);
        findViewById(R.id.tv_skip).setOnClickListener(v -> CoreEvent.post(100, "userClose"));
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        if (event.code == 100) {
            setResult(RESULT_OK);
            finish();
            overridePendingTransition(0, 0);
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
