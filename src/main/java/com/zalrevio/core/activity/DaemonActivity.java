/*
 * Cordova host activity that builds the WebView, can show a splash screen, loads the start page
 * and lays an error overlay over the page when loading fails. onCreate runs a fixed sequence:
 * EventBus registration, prefs, the optional mPaaS class check, the splash, the WebView and
 * overlay, and then the URL load. Splash closing arrives as CoreEvent code 100. "timeoutClose"
 * shows the overlay, while "checkClose" and "userClose" cancel pending timers and fold the elapsed
 * time into a stored startup time that sizes later timers. All Rx work shares one
 * CompositeDisposable, which is cleared on close or reload and disposed in onDestroy.
 */
package com.zalrevio.core.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrevio.core.R;
import com.zalrevio.core.base.CoreEvent;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.DaemonAtyHelper;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.TestCase;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * <p>
 * 守护 Activity
 */
public class DaemonActivity extends CordovaActivity {

    private AppPrefs appPrefs;
    /**
     * Set only when the mPaaS helper class is present. It gates the cold-start network check and
     * the reload-by-timeout timer.
     */
    private boolean hasPaaS;
    /**
     * Makes onPageFinished handling run once per load. The reload button resets it.
     */
    private boolean isPageFinished;
    private View loadErrorView;
    private TextView tvErrorMes;
    /**
     * Read from resources only when the splash is opened, so it stays false otherwise. The close
     * timers run only when it is true; when it is false, checkWebFinish runs on page finish
     * instead.
     */
    private boolean notCheckSplashScreen;
    private final CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A value of zero means no startup measurement is pending, which blocks a second close from
     * being counted.
     */
    private long mStartTime;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // Must run before openSplash and initView, because the timer setup and checkNetwork both
        // read hasPaaS.
        checkPaas();
        openSplash();
        initView();
        preCordovaLoad();
    }

    private void checkPaas() {
        //检查是否集成mPaaS
        try {
            Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            hasPaaS = true;
        } catch (Exception e) {
            Timber.d("not install MPaaSHelper");
        }
    }


    private void openSplash() {
        if (!appPrefs.isOpenSplash()) {
            return;
        }
        // Must be assigned before startCloseSplashTimer, which returns early when it is false.
        notCheckSplashScreen = ResFinder.bool(this, "NOT_CHECK_SPLASH_SCREEN");
        startCloseSplashTimer();
        SplashActivity.start(this, false);
        mStartTime = System.currentTimeMillis();
    }

    /**
     * init WebView
     */
    private void initView() {
        SystemHelper.autoSetWebViewEngine(preferences);

        this.appView = makeWebView();
        this.appView.getView().setId(ResFinder.generateViewId());
        //设置WebView文字大小
        int textZoom = appPrefs.getWebTextZoom();
        // A zoom of zero or less keeps the WebView's default text size.
        if (textZoom > 0) {
            try {
                SystemHelper.setWebTextZoom(appView.getView(), textZoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.setContentView(appView.getView(), new FrameLayout.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT));
        // Added after setContentView, so the overlay sits above the WebView in the same frame.
        setLoadErrorView();
        if (!this.appView.isInitialized()) {
            this.appView.init(cordovaInterface, pluginEntries, preferences);
        }
        this.cordovaInterface.onCordovaInit(this.appView.getPluginManager());

        // Wire the hardware volume controls to control media if desired.
        String volumePref = preferences.getString("DefaultVolumeStream", "");
        // Lowercasing with a fixed English locale keeps the comparison independent of the device
        // language.
        if ("media".equals(volumePref.toLowerCase(Locale.ENGLISH))) {
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
        appView.getView().requestFocusFromTouch();
        SystemHelper.setWebChromeClient(appView.getView());
    }

    @Override
    protected CordovaWebView makeWebView() {
        CordovaWebView view = super.makeWebView();
        View webView = view.getEngine().getView();
        try {
            // Reflection is used because the engine exposes only a plain View. It exposes this
            // activity to page scripts as "fireAndroid", which makes setUnFireEvent callable from
            // JavaScript. On failure the call is only logged, and the view is still returned.
            Method addJavascriptInterface = webView.getClass().getMethod("addJavascriptInterface", Object.class, String.class);
            addJavascriptInterface.invoke(webView, this, "fireAndroid");
        } catch (Exception e) {
            Timber.d(e);
        }
        return view;
    }

    @JavascriptInterface
    public void setUnFireEvent(String message) {
        Timber.d("setUnFireEvent: %s", message);
        CoreEvent.post(1300, "device_ready_timeout", message);
    }


    /**
     * init load error view
     */
    private void setLoadErrorView() {
        // Inflated without a parent, so the full-screen layout params are supplied by
        // addContentView instead.
        loadErrorView = LayoutInflater.from(this).inflate(R.layout.layout_load_error, null);
        this.addContentView(loadErrorView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tvErrorMes = findViewById(R.id.tv_error_mes);
        // With mPaaS present and no network, this shows the overlay straight away at cold start.
        checkNetwork();
        findViewById(R.id.btn_reload).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CoreEvent.post(1300, "user_click_reload_in_error_page");
                // Without a network the click only records the event, and the overlay stays up.
                if (!SystemHelper.isNetworkValid(DaemonActivity.this)) {
                    return;
                }
                try {
                    //修改状态, 使关闭时可以继续
                    isPageFinished = false;
                    Method reload = appView.getView().getClass().getMethod("reload");
                    reload.invoke(appView.getView());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Clears timers from the previous load so they cannot fire for the new one, before
                // fresh timers are started.
                disposables.clear();
                //重新加载启动页
                startCloseSplashTimer();
                SplashActivity.start(DaemonActivity.this, true);
                setErrorViewStatus(View.GONE);
            }
        });
    }

    private void checkNetwork() {
        if (!hasPaaS) {
            return;
        }
        boolean network = SystemHelper.isNetworkValid(this);
        if (network) {
            setErrorViewStatus(View.GONE);
        } else {
            setLoadErrorViewMes("no_network_when_app_cold_start");
            CoreEvent.post(1300, "no_network_when_app_cold_start");
        }
    }

    /**
     * Does nothing until setLoadErrorView has inflated the overlay.
     */
    public void setLoadErrorViewMes(String msg) {
        if (loadErrorView != null) {
            tvErrorMes.setText(msg);
            setErrorViewStatus(View.VISIBLE);
        }
    }

    private void setErrorViewStatus(int visible) {
        if (loadErrorView != null) {
            loadErrorView.setVisibility(visible);
        }
    }

    private void preCordovaLoad() {
        try {
            Class<?> clazz = Class.forName("com.zalrevio.mpaas.MPaaSHelper");
            Method method = clazz.getMethod("preCordovaLoad", Activity.class);
            // Static method, so it is invoked with a null receiver.
            method.invoke(null, this);
        } catch (Exception e) {
            Timber.d("not found preCordovaLoad");
        } finally {
            if ("debug".equals(preferences.getString("BUILD_MODE", ""))) {
                // In debug builds, assets are copied on an IO thread and the returned URL is
                // loaded on the main thread; other builds hand launchUrl to DaemonAtyHelper.
                disposables.add(Observable.create((ObservableOnSubscribe<String>) emitter -> {
                    emitter.onNext(TestCase.copyAssets(DaemonActivity.this));
                    emitter.onComplete();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::loadUrl));
            } else {
                DaemonAtyHelper.loadUrl(this, launchUrl, disposables);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // When the screen started with request 10501 returns OK, the permission flow is run again
        // with the current preferences.
        if (requestCode == 10501 && resultCode == RESULT_OK) {
            DaemonAtyHelper.priorityPermissions(this, disposables, preferences.getAll());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10501) {
            for (int code : grantResults) {
                // The event is posted once, on the first result that is not granted.
                if (code != PackageManager.PERMISSION_GRANTED) {
                    CoreEvent.post(1200, getString(R.string.core_permission_granted));
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering first stops new CoreEvents from starting work after the disposables are
        // gone.
        EventBus.getDefault().unregister(this);
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public Object onMessage(String event, Object data) {
        switch (event) {
            case "onPageStarted":
                //do nothing
                break;
            case "onReceivedError":
                // Assumes the payload is a JSONObject. If either key is missing, the message stays
                // "onReceivedError".
                JSONObject jsonObject = (JSONObject) data;
                String errorMes = "onReceivedError";
                try {
                    errorMes = jsonObject.getString("description") + " \n (" + jsonObject.getString("url") + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                setLoadErrorViewMes(errorMes);
                // Returning here skips the superclass handling for this event.
                return null;
            case "onPageFinished":
                // Repeated finish events for the same load are ignored after the first, for
                // example those from subframes.
                if (!isPageFinished) {
                    if (!notCheckSplashScreen) {
                        DaemonAtyHelper.checkWebFinish(appView.getView(), disposables);
                    }
                    //filter all finish event
                    appView.getView().setBackgroundColor(Color.WHITE);
                    isPageFinished = true;
                }
                break;
            default:
                break;
        }
        return super.onMessage(event, data);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCoreEvent(CoreEvent event) {
        // Only code 100, the splash-close signal posted by the timer below, is handled here.
        if (event.code == 100) {
            String closeType = event.firstArg();
            switch (closeType) {
                case "timeoutClose":
                    //超时关闭
                    setLoadErrorViewMes(getString(R.string.core_loading_timeout));
                    break;
                case "checkClose":
                case "userClose":
                    //主动关闭
                    disposables.clear();
                    // Zero means the time was already recorded or the splash never opened. This
                    // keeps a second close event from skewing the average.
                    if (mStartTime == 0) {
                        return;
                    }
                    //保存平均启动时长
                    int duration = (int) (System.currentTimeMillis() - mStartTime);
                    mStartTime = 0;
                    int startUpTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
                    if (startUpTime > 0) {
                        // Halves toward the new sample, not a true mean. For example, a stored
                        // 8000 ms and a measured 12000 ms save 10000 ms.
                        duration = (startUpTime + duration) / 2;
                    }
                    PrefsHelper.getPrefs(AppPrefs.class).setStartUpTime(duration);
                    break;
                default:
                    //do nothing
                    break;
            }
        }
    }

    /**
     * 默认20秒关闭启动页
     */
    private void startCloseSplashTimer() {
        if (!notCheckSplashScreen) {
            return;
        }
        int seconds = 20;
        // The stored startup time sizes both timers. For example, a stored 16000 ms gives a
        // 25-second close and no reload timer, while 6000 ms gives 20 seconds and a reload at
        // 10000 ms.
        int startUpTime = PrefsHelper.getPrefs(AppPrefs.class).getStartUpTime();
        if (startUpTime > 15000) {
            // 已记录的平均启动时长较大时延长至25秒
            seconds = 25;
        }
        disposables.add(Observable.timer(seconds, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long countdown) throws Exception {
                CoreEvent.post(100, "timeoutClose");
            }
        }));
        //平均启动时长加2秒（至少10秒）后仍未关闭则重新加载页面
        if (hasPaaS && startUpTime > 0 && startUpTime < 16000) {
            int time = startUpTime + 2000;
            if (time < 10000) {
                time = 10000;
            }
            disposables.add(Observable.timer(time, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Long>() {
                @Override
                public void accept(Long countdown) throws Exception {
                    //超过阈值后刷新webView
                    CoreEvent.post(1300, "reload_by_timeout");
                    // Reloads the engine's current URL into the same view.
                    appView.getEngine().getCordovaWebView().loadUrlIntoView(appView.getEngine().getUrl(), false);
                }
            }));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reapplies the app's language, since a configuration change can reset the locale.
        SystemHelper.setLanguage(this);
    }
}
