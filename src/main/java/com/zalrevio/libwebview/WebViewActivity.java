/*
 * Hosts a Cordova web view that opens the URL passed in the launching intent and adjusts it with
 * an optional WebViewOptions parcelable: orientation, status bar padding, title bar, progress bar,
 * user agent, saving images on long press, and which plugins load. onCreate reads the extras and
 * sets window flags before Cordova's onCreate, then inflates the layout, binds views and calls
 * load. load may filter plugins on a background thread before calling loadUrl. Cordova then calls
 * createViews and init, which place the web view into contentLayout and install the chrome and
 * page clients. Engine events reach onMessage, which drives the error page, the cordova.js
 * injection and video orientation, while menu items and JS calls end in sharing, copying,
 * reloading or close.
 */
package com.zalrevio.libwebview;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrevio.core.utils.StrUtils;
import com.qmuiteam.qmui.util.QMUIStatusBarHelper;
import com.qmuiteam.qmui.util.QMUIViewHelper;
import com.qmuiteam.qmui.widget.QMUILoadingView;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Cordova WebView Activity
 */
public class WebViewActivity extends CordovaActivity implements View.OnClickListener, MenuDialog.OnItemClickListener {
    /**
     * Intent extra key for a WebViewOptions parcelable; when it is absent, options stays null and
     * every option-driven branch below is skipped.
     */
    public static final String EXTRA_OPTIONS = "extra_options";
    /**
     * Intent extra key for the start URL; initView calls startsWith on it when a navigation bar is
     * configured, so it must be present then.
     */
    public static final String EXTRA_URL = "extra_url";

    /**
     * Holds every Rx subscription started here so onDestroy can cancel pending work before the
     * views it touches go away.
     */
    final CompositeDisposable disposable = new CompositeDisposable();

    private String url;

    private WebViewOptions options;

    /**
     * Whether cordova.js has been injected into the current page; cleared on onPageStarted and set
     * on the first onPageFinished.
     */
    private boolean isInjectJS;

    private MenuDialog menuDialog;

    /**
     * Computed once, on the first showCustomView or hideCustomView, from the URL current at that
     * moment; later pages reuse the same answer.
     */
    private boolean canLandscapeVideo;

    private ImageView btnMenu;

    private ImageView btnClose;

    private ImageView btnBack;

    private TextView tvTitle;

    private FrameLayout contentLayout;

    private FrameLayout titleBar;

    private LinearLayout errorPage;

    private TextView btnNetwork;

    private TextView btnRefresh;

    private ImageView btnExit;

    private ProgressBar loadProgress;

    private final ShareInvoke shareInvoke = ShareInvoke.getInstance();

    /**
     * Guards that single computation of canLandscapeVideo.
     */
    private boolean firstCheckVideoWidth = true;

    QMUILoadingView loadIndicator;

    @Override
    public void onDestroy() {
        // Detaching the Cordova view from the layout comes before super.onDestroy, which tears
        // down appView.
        contentLayout.removeAllViews();
        disposable.dispose();
        // shareInvoke is a shared instance from getInstance, released here together with the Rx
        // work.
        shareInvoke.destroy();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and translucent status bar are applied before super.onCreate and
        // setContentView so the first layout already uses them.
        url = getIntent().getStringExtra(EXTRA_URL);
        options = getIntent().getParcelableExtra(EXTRA_OPTIONS);
        if (options != null) {
            if (options.isForceLandSpace()) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            if (options.isAdjustSafeArea()) {
                QMUIStatusBarHelper.translucent(this);
            }
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        // initView must run before load, because the first loadUrl leads Cordova to createViews,
        // which adds the web view into contentLayout.
        initView();
        initListener();
        load();
    }

    @Override
    protected void loadConfig() {
        // Cordova calls this from its onCreate to read preferences, launch URL and plugin list.
        ConfigXmlParser parser = new ConfigXmlParser();
        // getIdentifier returns 0 when no xml resource named supper_app exists; parse(this) then
        // reads the default Cordova config.
        int xid = getResources().getIdentifier("supper_app", "xml", getPackageName());
        if (0 == xid) {
            parser.parse(this);
        } else {
            parser.parse(getResources().getXml(xid));
        }

        preferences = parser.getPreferences();
        // Intent extras are layered over the xml preferences, so a launch extra can override a
        // configured value.
        preferences.setPreferencesBundle(getIntent().getExtras());
        launchUrl = parser.getLaunchUrl();
        pluginEntries = parser.getPluginEntries();
        // Forced after parsing, so these two values win over anything the xml or extras set.
        preferences.set("Fullscreen", true);
        preferences.set("FullscreenNotImmersive", false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Reset before every call so the base class always finds the immersiveMode flag false when
        // it handles the focus change.
        immersiveMode = false;
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void createViews() {
        // A generated id keeps the Cordova view from clashing with ids already in the layout.
        appView.getView().setId(View.generateViewId());
        appView.getView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Index 0 puts the web view under the other children of the FrameLayout, so the error page
        // and loading indicator draw above it.
        contentLayout.addView(appView.getView(), 0);

        if (appView.getView() instanceof WebView) {
            WebSettings settings = ((WebView) appView.getView()).getSettings();
            settings.setSupportZoom(true);
            // Pinch zoom works while the on-screen zoom buttons stay hidden.
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape hides the status bar and drops the title bar's top padding; portrait restores
        // both, padding by the status bar height only when safe-area adjustment is on.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar, 0);
            }
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (options != null && options.isAdjustSafeArea()) {
                QMUIViewHelper.setPaddingTop(titleBar, QMUIStatusBarHelper.getStatusbarHeight(this));
            }
        }
    }

    private void initView() {
        titleBar = findViewById(R.id.title_bar);
        btnBack = findViewById(R.id.btn_back);
        btnClose = findViewById(R.id.btn_close);
        tvTitle = findViewById(R.id.tv_title);
        btnMenu = findViewById(R.id.btn_menu);

        contentLayout = findViewById(R.id.content_layout);
        errorPage = findViewById(R.id.error_page);
        btnExit = findViewById(R.id.btn_exit);
        btnNetwork = findViewById(R.id.btn_network);
        btnRefresh = findViewById(R.id.btn_refresh);
        loadIndicator = findViewById(R.id.load_indicator);
        loadProgress = findViewById(R.id.load_progress);

        // With no options the title bar and progress bar keep their layout defaults.
        if (options != null) {
            WebViewOptions.NavigationBar navigationBar = options.getNavigationBar();
            if (navigationBar != null) {
                titleBar.setVisibility(View.VISIBLE);
                // The title bar replaces the floating exit button, so both are never shown
                // together by this path.
                btnExit.setVisibility(View.GONE);
                // Status bar padding is skipped when landscape is forced, matching
                // onConfigurationChanged, which drops it in landscape.
                if (!options.isForceLandSpace() && options.isAdjustSafeArea()) {
                    QMUIViewHelper.setPaddingTop(titleBar, QMUIStatusBarHelper.getStatusbarHeight(this));
                }
                WebUtils.tintColor(btnBack, navigationBar.getButtonColor());
                WebUtils.tintColor(btnClose, navigationBar.getButtonColor());
                tvTitle.setText(navigationBar.getTitle());
                tvTitle.setTextSize(navigationBar.getTitleSize());
                // Color.parseColor throws IllegalArgumentException on an unparsable string, so the
                // title color must be a form it accepts such as #RRGGBB.
                tvTitle.setTextColor(Color.parseColor(navigationBar.getTitleColor()));
                if (url.startsWith("http") && !navigationBar.isHideMenu()) {
                    btnMenu.setVisibility(View.VISIBLE);
                    WebUtils.tintColor(btnMenu, navigationBar.getButtonColor());
                }
                WebUtils.setBackground(titleBar, navigationBar.getColor());
            }

            if (!options.isProgressHide()) {
                loadProgress.setVisibility(View.VISIBLE);
                WebUtils.tintProgressColor(loadProgress, options.getProgressColor());
            }
        }
    }

    private void initListener() {
        btnBack.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        btnNetwork.setOnClickListener(this);
        btnRefresh.setOnClickListener(this);
    }

    /**
     * Cordova calls init after creating appView; super.init runs first so appView and its engine
     * exist before the settings below change.
     */
    @Override
    protected void init() {
        super.init();
        if (options == null) {
            return;
        }

        if (appView.getView() instanceof SystemWebView) {
            final WebView view = (WebView) appView.getView();
            final WebSettings settings = view.getSettings();
            // The token is appended to the default user agent, e.g. "<default> TJWebView" or, with
            // an extra value x, "<default> TJWebView x".
            if (TextUtils.isEmpty(options.getAppendUserAgent())) {
                settings.setUserAgentString(String.format("%s TJWebView", settings.getUserAgentString()));
            } else {
                settings.setUserAgentString(String.format("%s TJWebView %s", settings.getUserAgentString(), options.getAppendUserAgent()));
            }
            // Page scripts reach the two @JavascriptInterface close methods through the object
            // named webview.
            view.addJavascriptInterface(this, "webview");
            if (options.isAddImageLongPress()) {
                view.setOnLongClickListener(v -> {
                    // Only image hits, linked or not, open the save dialog; other long presses
                    // pass through.
                    final WebView.HitTestResult result = view.getHitTestResult();
                    int type = result.getType();
                    if (type == WebView.HitTestResult.IMAGE_TYPE
                            || type == WebView.HitTestResult.IMAGE_ANCHOR_TYPE
                            || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
                        final QMUIDialog.MessageDialogBuilder dialog = new QMUIDialog.MessageDialogBuilder(WebViewActivity.this)
                                .setMessage(getString(R.string.webviewplus_save_to_album))
                                .addAction(new QMUIDialogAction(getString(R.string.webviewplus_cancel))
                                        .prop(QMUIDialogAction.ACTION_PROP_NEGATIVE)
                                        .onClick((qmuiDialog, index) -> qmuiDialog.dismiss()))
                                .addAction(new QMUIDialogAction(getString(R.string.webviewplus_confirm))
                                        .prop(QMUIDialogAction.ACTION_PROP_POSITIVE)
                                        .onClick((qmuiDialog, index) -> {
                                            // For image hit types getExtra holds the image URL,
                                            // read only after the user confirms.
                                            final String url = result.getExtra();
                                            qmuiDialog.dismiss();
                                            // saveImage runs on the io scheduler and its Boolean
                                            // result comes back on the main thread to show a
                                            // toast.
                                            Observable.<Boolean>create(emitter -> {
                                                emitter.onNext(WebUtils.saveImage(this, url));
                                                emitter.onComplete();
                                            }).subscribeOn(Schedulers.io())
                                                    .observeOn(AndroidSchedulers.mainThread())
                                                    .subscribe(new Observer<Boolean>() {
                                                        @Override
                                                        public void onSubscribe(Disposable d) {
                                                            qmuiDialog.dismiss();
                                                            disposable.add(d);
                                                            loadIndicator.setVisibility(View.VISIBLE);
                                                        }

                                                        @Override
                                                        public void onNext(Boolean b) {
                                                            if (b) {
                                                                toast(getString(R.string.webviewplus_save_success));
                                                            } else {
                                                                toast(getString(R.string.webviewplus_save_failure));
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            loadIndicator.setVisibility(View.GONE);
                                                            toast(getString(R.string.webviewplus_save_failure));
                                                        }

                                                        @Override
                                                        public void onComplete() {
                                                            loadIndicator.setVisibility(View.GONE);
                                                        }
                                                    });
                                        }));
                        dialog.show();
                    }
                    // Returning false leaves the long press unconsumed, so the web view's default
                    // handling still runs.
                    return false;
                });
            }
            // The chrome and page clients below extend Cordova's own, so each override calls super
            // to keep Cordova's behaviour.
            if (appView.getEngine() instanceof SystemWebViewEngine) {
                view.setWebChromeClient(new SystemWebChromeClient((SystemWebViewEngine) appView.getEngine()) {
                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);
                        if (options != null) {
                            // A page title is shown only when no fixed navigation bar title was
                            // configured.
                            if (options.getNavigationBar() == null || TextUtils.isEmpty(options.getNavigationBar().getTitle())) {
                                tvTitle.setText(title);
                            }
                        } else {
                            tvTitle.setText(title);
                        }
                    }

                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        if (options != null && options.getNavigationBar() != null) {
                            // The close button shows once the page has history to go back to, next
                            // to the back button.
                            btnClose.setVisibility(view.canGoBack() ? View.VISIBLE : View.GONE);
                        }
                        if (options != null && !options.isProgressHide()) {
                            // At 100 the bar hides; any lower value shows it again with that
                            // value, so a new load brings it back.
                            if (newProgress == 100) {
                                loadProgress.setVisibility(View.GONE);
                            } else {
                                loadProgress.setVisibility(View.VISIBLE);
                                loadProgress.setProgress(newProgress);
                            }
                        }
                    }
                });
                // Answers the "/app_web<file>" scripts injected on onPageFinished with the file,
                // if it lies inside the www directory; other requests go to Cordova's asset loader.
                view.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                        String path = request.getUrl().getPath();
                        if (path != null && path.startsWith("/app_web/")) {
                            try {
                                // getCanonicalFile resolves ".." and links, so the prefix check
                                // tests where the file really is; e.g.
                                // /app_web/data/app/www/cordova.js maps to
                                // /data/app/www/cordova.js.
                                File file = new File(path.substring("/app_web".length())).getCanonicalFile();
                                // The trailing separator stops a sibling folder whose name merely
                                // starts with the www path from matching.
                                if (file.getPath().startsWith(new File(WebUtils.getWwwDir(WebViewActivity.this)).getCanonicalPath() + File.separator)) {
                                    // guessContentTypeFromName returns null for unknown
                                    // extensions, leaving the web view to handle the type.
                                    return new WebResourceResponse(URLConnection.guessContentTypeFromName(file.getName()), null, new FileInputStream(file));
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        return super.shouldInterceptRequest(view, request);
                    }
                });
            }
        }
    }

    private void load() {
        // Without options the URL loads with every configured plugin.
        if (options == null) {
            loadUrl(url);
            return;
        }
        // With plugins enabled and an inject list, the list is turned into service names on the io
        // thread and only those plugins stay before loadUrl runs.
        if (options.isUsePlugin()) {
            final List<String> services = options.getInjectPlugins();
            if (services != null && !services.isEmpty()) {
                Observable.<List<String>>create(emitter -> {
                    List<String> s = CordovaResParser.process(this, services);
                    // An empty or null result goes to onError, which only hides the indicator;
                    // loadUrl is not called on that path.
                    if (s == null || s.isEmpty()) {
                        emitter.onError(new Throwable("services为空"));
                    } else {
                        emitter.onNext(s);
                        emitter.onComplete();
                    }
                }).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<List<String>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                disposable.add(d);
                                loadIndicator.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onNext(List<String> strings) {
                                List<PluginEntry> entries = new ArrayList<>();
                                // Kept entries follow pluginEntries' order, not the list's; e.g.
                                // names [camera, MicCore] with entries Camera, MicCore, File keep
                                // Camera and MicCore.
                                for (PluginEntry entry : pluginEntries) {
                                    if ("MicCore".equals(entry.service)) {
                                        // The third PluginEntry argument marks the plugin to load
                                        // at startup; only a MicCore entry that also matches a
                                        // name is kept.
                                        entry = new PluginEntry(entry.service, entry.pluginClass, true);
                                    }
                                    for (String service : strings) {
                                        // Names compare ignoring case, and a name listed twice in
                                        // different cases adds the same entry twice.
                                        if (service.equalsIgnoreCase(entry.service)) {
                                            entries.add(entry);
                                        }
                                    }
                                }
                                // Edited in place because Cordova reads this list when loadUrl
                                // first creates the web view.
                                pluginEntries.clear();
                                pluginEntries.addAll(entries);
                                loadUrl(url);
                            }

                            @Override
                            public void onError(Throwable e) {
                                loadIndicator.setVisibility(View.GONE);
                            }

                            @Override
                            public void onComplete() {
                                loadIndicator.setVisibility(View.GONE);
                            }
                        });
            } else {
                // With an empty inject list every configured plugin stays, and only the first
                // MicCore entry is switched to load at startup.
                for (int i = 0; i < pluginEntries.size(); i++) {
                    final String service = "MicCore";
                    PluginEntry entry = pluginEntries.get(i);
                    if (service.equals(entry.service)) {
                        pluginEntries.set(i, new PluginEntry(entry.service, entry.pluginClass, true));
                        break;
                    }
                }
                loadUrl(url);
            }
        } else {
            loadUrl(url);
        }
    }

    @SuppressWarnings("all")
    @Override
    public Object onMessage(String id, Object data) {
        switch (id) {
            // Each new page clears the error page and allows one new script injection.
            case "onPageStarted":
                errorPage.setVisibility(View.GONE);
                isInjectJS = false;
                break;
            case "onReceivedError":
                errorPage.setVisibility(View.VISIBLE);
                break;
            case "onPageFinished":
                // onPageFinished may arrive more than once per page; the flag keeps cordova.js
                // from being added twice.
                if (!isInjectJS) {
                    CordovaWebViewEngine engine = appView.getEngine();
                    if (engine != null) {
                        if (null != options && options.isUsePlugin()) {
                            String path;
                            List<String> plugins = options.getInjectPlugins();
                            if (plugins != null && !plugins.isEmpty()) {
                                // The script path is the absolute www path, or its RESOURCE_DIR
                                // subfolder when plugins were filtered, e.g. /data/app/www gives
                                // src /app_web/data/app/www/cordova.js, which
                                // shouldInterceptRequest serves.
                                path = new File(WebUtils.getWwwDir(this), CordovaResParser.RESOURCE_DIR).getAbsolutePath();
                            } else {
                                path = WebUtils.getWwwDir(this);
                            }
                            final String js = String.format("var s=document.createElement('script');s.src='/app_web%s/cordova.js';document.head.appendChild(s);", path);
                            engine.evaluateJavascript(js, null);
                        }
                        // Set even when nothing was injected, so the check runs once per page;
                        // with a null engine it is retried on the next onPageFinished.
                        isInjectJS = true;
                    }
                }
                break;
            // Leaving fullscreen video shows the title bar again and returns to portrait if the
            // video was judged landscape.
            case "hideCustomView":
                if (options != null && options.getNavigationBar() != null) {
                    titleBar.setVisibility(View.VISIBLE);
                }
                //check if can landscape playing
                if (firstCheckVideoWidth) {
                    canLandscapeVideo = WebUtils.isLandscapeVideo(getUrl());
                    firstCheckVideoWidth = false;
                }
                if (canLandscapeVideo) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;
            // Entering fullscreen video hides the title bar and turns to landscape when the video
            // was judged landscape.
            case "showCustomView":
                titleBar.setVisibility(View.GONE);
                //check if can landscape playing
                if (firstCheckVideoWidth) {
                    canLandscapeVideo = WebUtils.isLandscapeVideo(getUrl());
                    firstCheckVideoWidth = false;
                }
                if (canLandscapeVideo) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
                break;
            default:
                break;
        }
        // Every message still reaches Cordova's handler after the cases above.
        return super.onMessage(id, data);
    }

    @Override
    public void onBackPressed() {
        // Back first walks web history; only at its start does the activity close with RESULT_OK.
        CordovaWebViewEngine engine = appView.getEngine();
        if (engine != null && engine.canGoBack()) {
            engine.goBack();
            return;
        }
        close();
    }

    @Override
    public void onClick(View v) {
        if (v == btnBack) {
            onBackPressed();
        } else if (v == btnClose || v == btnExit) {
            close();
        } else if (v == btnMenu) {
            if (menuDialog == null) {
                menuDialog = new MenuDialog(this);
                menuDialog.setOnItemClickListener(this);
            }
            if (!menuDialog.isShowing()) {
                menuDialog.show();
            }
        } else if (v == btnRefresh) {
            // Reloads the intent URL, not the page currently shown; the menu's refresh uses getUrl
            // instead.
            loadUrl(url);
        } else if (v == btnNetwork) {
            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
        }
    }

    @JavascriptInterface
    public void close() {
        close(null);
    }

    @JavascriptInterface
    public void close(String res) {
        // The result code is always RESULT_OK; EXTRA_RETURN_RESULT is added only for non-empty
        // text, so null and "" give an intent without it.
        Intent intent = new Intent();
        if (!TextUtils.isEmpty(res)) {
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, res);
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Prefers the engine's current page URL and falls back to the intent URL before a page has
     * loaded or when the engine reports none.
     */
    private String getUrl() {
        if (appView.getEngine() != null) {
            String url = appView.getEngine().getUrl();
            if (!TextUtils.isEmpty(url)) {
                return url;
            }
        }
        return url;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // Exceptions from the share callbacks are printed instead of reaching the activity.
            shareInvoke.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onShareItemClick(final int type) {
        // The browser type opens the current page in an external app instead of sharing it.
        if (type == ShareItem.browser) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getUrl()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        final String url = getUrl();
        final String title = tvTitle.getText().toString();
        // One-element arrays let the evaluateJavascript callbacks write values that the Rx block
        // reads later.
        final String[] desc = {""};
        final String[] imgUrl = {""};
        final AtomicInteger retries = new AtomicInteger(3);

        // evaluateJavascript returns the value JSON-encoded, so quotes are stripped, e.g. "\"Daily
        // news\"" becomes Daily news.
        appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['description'].content", value -> desc[0] = value.replaceAll("\"", ""));
        appView.getEngine().evaluateJavascript("document.getElementsByTagName('meta')['thumbnail'].content", value -> imgUrl[0] = value.replaceAll("\"", ""));
        Observable.<Boolean>create(emitter -> {
            // The first three attempts fail while either meta value is still empty; retryWhen
            // resubscribes one second after each failure, so attempts run near 0, 1, 2 and 3
            // seconds and the fourth shares with whatever was collected.
            if (retries.getAndDecrement() > 0) {
                if (StrUtils.isEmpty(desc[0]) || StrUtils.isEmpty(imgUrl[0])) {
                    emitter.onError(new Throwable("try again"));
                    return;
                }
            }
            boolean r = true;
            switch (type) {
                case ShareItem.wechat:
                    r = shareInvoke.shareWebToWeixin(this, false, title, url, desc[0], imgUrl[0]);
                    break;
                case ShareItem.pyq:
                    r = shareInvoke.shareWebToWeixin(this, true, title, url, desc[0], imgUrl[0]);
                    break;
                case ShareItem.qq:
                    // The QQ call returns nothing, so r stays true and a failure is never reported
                    // for QQ.
                    shareInvoke.shareWebToQQ(this, false, title, url, desc[0], imgUrl[0]);
                    break;
                case ShareItem.weibo:
                    r = shareInvoke.shareWebToWeibo(this, title, url, desc[0], imgUrl[0]);
                    break;
                default:
                    break;
            }
            emitter.onNext(r);
            emitter.onComplete();
        }).retryWhen(observable -> observable.flatMap(
                throwable -> Observable.timer(1000, TimeUnit.MILLISECONDS)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Boolean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposable.add(d);
                        loadIndicator.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNext(Boolean b) {
                        // A false result toasts the save-failure text, the same message used for a
                        // failed image save.
                        if (!b) {
                            toast(getString(R.string.webviewplus_save_failure));
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadIndicator.setVisibility(View.GONE);
                        toast(getString(R.string.webviewplus_save_failure));
                    }

                    @Override
                    public void onComplete() {
                        loadIndicator.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    public void onCopyItemClick() {
        ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (manager != null) {
            // The title text becomes the clip label and the current URL is the copied text.
            ClipData clipData = ClipData.newPlainText(tvTitle.getText(), getUrl());
            manager.setPrimaryClip(clipData);
            toast(getString(R.string.webviewplus_copied_to_clipboard));
        }
    }

    @Override
    public void onRefreshItemClick() {
        // Reloads the page currently shown rather than the URL the activity was opened with.
        loadUrl(getUrl());
    }

    /**
     * Callers reach this on the main thread: click handlers or Rx observers on
     * AndroidSchedulers.mainThread.
     */
    final void toast(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Overriding with an empty body keeps CordovaActivity's own error handling from running;
     * failures show the layout's error page from onMessage instead.
     */
    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {
        //no op
    }
}
