/*
 * Controls the Android status bar for the web page. At startup it applies the
 * StatusBarOverlaysWebView, StatusBarBackgroundColor and StatusBarStyle preferences. Afterwards,
 * page actions change overlay, style, color and visibility on the UI thread, while _ready and
 * _height answer directly. isLightStyle and isOverlaysWebView remember the last applied values
 * because setOverlaysWebView replaces the whole system UI visibility mask. It therefore reapplies
 * the style, and setStatusBarVisible reapplies the overlay, so the calls chain visibility, then
 * overlay, then style.
 */
package com.zalrevio.plugin;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class StatusBarPlugin extends BaseCordovaPlugin {

    /**
     * Last style applied. It is updated only on API 23 and later, where
     * SYSTEM_UI_FLAG_LIGHT_STATUS_BAR exists.
     */
    private boolean isLightStyle = false;
    /**
     * Last overlay choice, which setStatusBarVisible reapplies.
     */
    private boolean isOverlaysWebView = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        runOnUiThread(() -> {
            // Defaults are overlay on, fully transparent color "#00000000", and style "default",
            // which gives dark icons.
            boolean isStatusBarOverlaysWebView = preferences.getBoolean("StatusBarOverlaysWebView", true);
            String statusBarBackgroundColor = preferences.getString("StatusBarBackgroundColor", "#00000000");
            String statusBarStyle = preferences.getString("StatusBarStyle", "default");
            final Window window = activity.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // Because it is posted to the decor view, the overlay runs after this runnable has
                // set color and style. setOverlaysWebView then restores the style recorded in
                // isLightStyle.
                window.getDecorView().post(() -> setOverlaysWebView(isStatusBarOverlaysWebView));
                setStatusBarBackgroundColor(statusBarBackgroundColor);
                // Only "lightcontent", in any letter case, selects light icons; any other value
                // selects dark icons.
                setStatusBarStyle("lightcontent".equalsIgnoreCase(statusBarStyle));
            }
        });
    }

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        switch (action) {
            case "_ready":
                if(activity.getWindow() != null) {
                    // Replies true when the window's FLAG_FULLSCREEN is clear, meaning the window
                    // flag is not hiding the bar. Replies false when there is no window.
                    callback.success((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0);
                } else {
                    callback.success(false);
                }
                break;
            case "_height":
                Resources resources = activity.getResources();
                // Reads the framework's status_bar_height dimension in pixels. getIdentifier
                // returns 0 when the dimension is not found, and the reply is then 0.
                int statusBarHeightId = resources.getIdentifier("status_bar_height", "dimen", "android");
                if (statusBarHeightId != 0) {
                    callback.success(resources.getDimensionPixelSize(statusBarHeightId));
                } else {
                    callback.success(0);
                }
                break;
            case "overlaysWebView":
                // A missing argument defaults to true, matching the startup default.
                runOnUiThread(() -> setOverlaysWebView(params.optBoolean(0, true)));
                break;
            case "styleDefault":
                runOnUiThread(() -> setStatusBarStyle(false));
                break;
            case "styleLightContent":
                runOnUiThread(() -> setStatusBarStyle(true));
                break;
            case "setBackgroundColor":
                // A missing color falls back to transparent, and setStatusBarBackgroundColor also
                // turns an unparseable color into transparent.
                runOnUiThread(() -> setStatusBarBackgroundColor(params.optString(0, "#00000000")));
                break;
            case "hide":
                runOnUiThread(() -> setStatusBarVisible(false));
                break;
            case "show":
                runOnUiThread(() -> setStatusBarVisible(true));
                break;
            default:
                // Unknown actions reply with an error; the window-changing actions above send no
                // reply.
                callback.defError("not support " + action);
                break;
        }
        return true;
    }

    /**
     * 是否使内容扩展到状态栏上
     *
     * @param overlaysWebView 是否扩展
     */
    private void setOverlaysWebView(boolean overlaysWebView) {
        final Window window = activity.getWindow();
        if (window != null) {
            View view = window.getDecorView();
            if (overlaysWebView) {
                // setSystemUiVisibility replaces every flag, so LIGHT_STATUS_BAR and FULLSCREEN
                // are dropped here. The style call below restores the light-bar flag.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            isOverlaysWebView = overlaysWebView;
            setStatusBarStyle(isLightStyle);
        }
    }

    /**
     * 设置状态栏背景色
     *
     * @param color 颜色值
     */
    private void setStatusBarBackgroundColor(String color) {
        final Window window = activity.getWindow();
        if (window != null) {
            // The status bar color takes effect only with TRANSLUCENT_STATUS cleared and
            // DRAWS_SYSTEM_BAR_BACKGROUNDS set.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            try {
                // parseColor accepts #RRGGBB or #AARRGGBB, so "#80FF0000" is half-transparent red.
                // An invalid string such as "abc" throws, and transparent is used instead.
                window.setStatusBarColor(Color.parseColor(color));
            } catch (Exception e) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 设置状态栏样式
     *
     * @param isLightStyle true 浅色文字图标， false 深色文字图标
     */
    private void setStatusBarStyle(boolean isLightStyle) {
        final Window window = activity.getWindow();
        // Below API 23 nothing changes, and isLightStyle keeps its old value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && window != null) {
            View view = window.getDecorView();
            // Light content means light icons, so this clears LIGHT_STATUS_BAR, the flag that
            // draws dark icons; the default style sets it.
            if (isLightStyle) {
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            } else {
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
            this.isLightStyle = isLightStyle;
        }
    }

    /**
     * 设置状态栏是否可见
     *
     * @param visible 是否可见
     */
    private void setStatusBarVisible(boolean visible) {
        Window window = activity.getWindow();
        if (window != null) {
            View view = window.getDecorView();
            if (visible) {
                // Showing clears both fullscreen view flags and the window's FLAG_FULLSCREEN.
                view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                // Hiding sets the view flags and FLAG_FULLSCREEN. The setOverlaysWebView call
                // below then rewrites the view flags, leaving the window flag to keep the bar
                // hidden.
                view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Restores the last overlay choice, which in turn reapplies the style.
            setOverlaysWebView(isOverlaysWebView);
        }
    }

}
