/*
 * Gathers static helpers the app calls on its own: process identity, version lookup, install,
 * browser and clipboard intents, network and package checks, guide and language setup, full-screen
 * window flags, and Cordova WebView configuration. The methods share no state; each takes the
 * Context, Activity or view it needs per call. Several read values reflectively (BuildConfig
 * fields, WebView settings, the engine field of SystemWebView and the language classes of a plugin
 * package), so they work without a compile-time link to those classes and fall back, log or return
 * a default when the lookup fails.
 */
package com.zalrevio.core.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.mcxiaoke.packer.helper.PackerNg;
import com.zalrevio.core.base.SystemWebChromeClientExt;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import timber.log.Timber;

public class SystemHelper {
    /**
     * 判断是否主进程
     */
    public static boolean isMainProcess(Context context) {
        // True only when some running process has both our pid and a name equal to the package
        // name; a process named like "pkg:remote" never matches and gets false, as does an
        // unavailable ActivityManager.
        int pid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
            String mainProcessName = context.getPackageName();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid && mainProcessName.equals(processInfo.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取进程名字
     */
    public static String getProcessName(Context context) {
        // /proc/<pid>/cmdline holds the process name ending in a NUL byte, which trim() drops
        // because it removes chars up to U+0020. Any read failure, including an empty file giving
        // a null line, is logged and yields an empty string.
        String path = String.format("/proc/%s/cmdline", android.os.Process.myPid());
        File file = new File(path);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            return reader.readLine().trim();
        } catch (Exception e) {
            Timber.e(e);
        }
        return "";
    }

    /**
     * 获取App versionName
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            // Reads VERSION_NAME from the BuildConfig class under the package name first; if that
            // class or field is missing or the value is empty, the PackageManager entry is used
            // instead, and null comes back when both fail.
            Class<?> c = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = c.getField("VERSION_NAME");
            versionName = (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!TextUtils.isEmpty(versionName)) {
            return versionName;
        }

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 获取App versionCode
     */
    public static int getAppVersionCode(Context context) {
        // -1 marks "not found": the BuildConfig VERSION_CODE is tried first, then PackageManager,
        // and -1 is returned only when both fail.
        int versionCode = -1;
        try {
            Class<?> c = Class.forName(context.getPackageName() + ".BuildConfig");
            Field field = c.getField("VERSION_CODE");
            versionCode = (int) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (versionCode != -1) {
            return versionCode;
        }

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * 打开apk安装界面
     */
    public static void installApk(Context context, File apk) {
        // The content URI from FileManager needs FLAG_GRANT_READ_URI_PERMISSION so the installer
        // can read the APK; FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
        Uri uri = FileManager.getUriForFile(context, apk);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 打开默认浏览器
     */
    public static void openBrowser(Context context, String url) {
        Intent intent;
        // Any failure, such as no activity handling the URL, is printed and swallowed, so callers
        // get no signal that nothing opened.
        try {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * copy数据
     */
    public static void copyText(Context context, CharSequence label, CharSequence content) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm != null) {
                ClipData data = ClipData.newPlainText(label, content);
                cm.setPrimaryClip(data);
                // The success toast appears only after the clip is set; if no clipboard service
                // exists, nothing is copied and no toast shows.
                UIToast.show(context, ResFinder.string(context, "copy_success"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断网络
     */
    public static boolean isNetworkValid(Context context) {
        boolean networkState = false;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
            // Both isConnected() and a CONNECTED state are required; a connecting network or no
            // active network yields false.
            if (networkInfo != null && networkInfo.isConnected()) {
                if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
                    networkState = true;
                }
            }
        }
        return networkState;
    }

    /**
     * 是否安装
     */
    public static boolean isInstalled(Context context, String pkgName) {
        try {
            // A NameNotFoundException means the package is absent and becomes false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 是否需要打开引导页
     */
    public static boolean canLaunchGuide(Context context) {
        try {
            // Shows the guide only when the resource version is higher than the one stored in
            // AppPrefs: resource "3" with stored 2 gives true, equal values give false, and a
            // missing or non-numeric resource lands in the catch and gives false.
            String strCode = ResFinder.string(context, "guide_version_code");
            int curValue = Integer.parseInt(strCode);
            int preValue = PrefsHelper.getPrefs(AppPrefs.class).getGuideValue();
            if (curValue > preValue) {
                return true;
            }
        } catch (Exception e) {
            Timber.d("不打开引导页");
        }
        return false;
    }

    /**
     * 自适应配置webview
     */
    public static void autoSetWebViewEngine(CordovaPreferences prefs) {
        AppPrefs appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // The X5 engine is chosen only when a non-empty webview preference is already set and
        // AppPrefs reports X5 both installed and enabled; in every other case the preference is
        // overwritten with the system engine.
        if (!TextUtils.isEmpty(prefs.getString("webview", "")) && appPrefs.isX5Install() && appPrefs.isUseX5Engine()) {
            prefs.set("webview", "org.apache.cordova.x5engine.X5WebViewEngine");
        } else {
            prefs.set("webview", "org.apache.cordova.engine.SystemWebViewEngine");
        }
    }

    /**
     * 获取渠道
     */
    public static String getChannel(Context context) {
        // Turns a null or empty channel into an empty string so callers never get null.
        String ch = PackerNg.getChannel(context);
        if (TextUtils.isEmpty(ch)) {
            return "";
        }
        return ch;
    }

    /**
     * 设置全屏
     */
    public static void setFullScreen(Activity activity) {
        Window window = activity.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // Adds hide-navigation to the flags already present rather than replacing them; sticky
            // immersive keeps bars hidden after a swipe shows them briefly, and is added only from
            // KitKat where it exists.
            int option = decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                option |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
            decorView.setSystemUiVisibility(option);

            QMUIDisplayHelper.setFullScreen(activity);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From Android P, short-edges cutout mode lets the window extend into the display
                // cutout area.
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }
    }

    /**
     * 判断是否是正式包
     */
    public static boolean isRelease(Context context) {
        // isRelease and isDebug test the same FLAG_DEBUGGABLE bit, so they always return opposite
        // values.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    /**
     * 判断是否是debug包
     */
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * 设置网页字体
     *
     * @param textZoom 100为正常,例如150,放大1.5倍
     */
    public static void setWebTextZoom(View webView, int textZoom) throws Exception {
        // 获取WebView的Settings
        Method getSettingsMethod = webView.getClass().getMethod("getSettings");
        // Reflection lets any View exposing getSettings() with a setTextZoom(int) method be
        // passed; a missing method or failed call is thrown to the caller.
        Object webSettings = getSettingsMethod.invoke(webView);

        // 设置放大倍数
        Method setTextZoomMethod = webSettings.getClass().getMethod("setTextZoom", int.class);
        setTextZoomMethod.invoke(webSettings, textZoom);
    }

    /**
     * 为SystemWebView设置SystemWebChromeClientExt
     */
    public static void setWebChromeClient(View web) {
        if (web instanceof SystemWebView) {
            Class<?> base = web.getClass();
            try {
                // getDeclaredField looks only at the runtime class, so a subclass that does not
                // itself declare parentEngine goes to the NoSuchFieldException branch and keeps
                // its current chrome client; the private field is made accessible to reuse the
                // engine already bound to this view.
                Field field = base.getDeclaredField("parentEngine");
                field.setAccessible(true);
                SystemWebViewEngine engine = (SystemWebViewEngine) field.get(web);
                ((SystemWebView) web).setWebChromeClient(new SystemWebChromeClientExt(engine));
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 产生安卓系统通用的跳转intent
     */
    public static Intent generateSystemIntent(Context context, String action) {
        Intent intent = new Intent(action);
        // Pins the intent to the first resolved activity whose app carries FLAG_SYSTEM, so that
        // system handler is targeted directly; if none qualifies, the bare implicit intent is
        // returned unchanged.
        List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            for (ResolveInfo resolveInfo : resolveInfoList) {
                //取第一个系统应用
                if ((resolveInfo.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    break;
                }
            }
        }
        return intent;
    }

    public static void setLanguage(Context context) {
        try {
            // The language classes are looked up by name, so when the plugin is absent the
            // ClassNotFoundException falls into the catch and the method only logs.
            Class<?> languageManager = Class.forName("com.zalrevio.plugin.utils.LanguageManager");
            Method languageMethod = languageManager.getDeclaredMethod("getLanguage");
            String language = (String) languageMethod.invoke(null);
            if (TextUtils.isEmpty(language)) {
                Timber.d("Following system");
                return;
            }
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            String currentLanguage = configuration.locale.getLanguage();
            // A contains check: stored "zh-CN" with current locale language "zh" counts as a match
            // and nothing changes; only a mismatch calls UtilsPlugin.setLanguage on a fresh
            // instance.
            if (language.contains(currentLanguage)) {
                Timber.d("If yes, no modification is required" + language + "======" + currentLanguage);
            } else {
                Class<?> utilsPlugin = Class.forName("com.zalrevio.plugin.UtilsPlugin");
                Method setLanguageMethod = utilsPlugin.getMethod("setLanguage", Context.class, String.class);
                setLanguageMethod.invoke(utilsPlugin.newInstance(), context, language);
            }
        } catch (Exception e) {
            Timber.d("%s=？not install right utils or uninstall utils", context);
        }
    }
}
