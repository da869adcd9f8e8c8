/*
 * Cordova calls execute, which records the action and its arguments and passes them, with a
 * CallbackWrapper, to the subclass's onExecute. onSaveInstanceState writes that pair to a Bundle,
 * and onRestoreStateForActivityResult reads it back after the activity is recreated.
 * requestPermission skips the system dialog for permissions already held. The remaining ones get a
 * fresh request code, and the callback waits in a map until onRequestPermissionResult removes it
 * and PermissionRequester.dispatch picks granted, denied or cancel. LoadObserver ties a
 * non-cancelable progress dialog to an Rx stream, showing it on subscribe and dismissing it on
 * error or completion, with both steps run through the UI thread.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.SparseArray;

import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * Base of the app's Cordova plugins: each call arrives in {@link #onExecute} with a
 * {@link CallbackWrapper}; the last action and its params are kept so that a plugin waiting for an
 * activity result can rebuild its wrapper after the activity was recreated.
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {

    /** 用户拒绝权限 */
    public static final int PERMISSION_DENIED_CODE = 1100;
    /** 用户取消权限 */
    public static final int PERMISSION_CANCEL_CODE = 1101;

    /**
     * Bundle keys under which the last action and its params, as JSON text, are saved and
     * restored.
     */
    private static final String STATE_ACTION = "actionStr";
    private static final String STATE_PARAMS = "params";

    /**
     * Taken from the Cordova activity in initialize; LoadObserver builds its dialogs on it, so it
     * is null before initialize runs.
     */
    protected Activity activity;
    /** 最近一次调用的action */
    protected String actionStr;
    /** 最近一次调用的参数 */
    protected JSONArray params;

    /**
     * Pending permission callbacks keyed by request code; an entry lives from requestPermission
     * until its result arrives, and every access holds the lock on this array.
     */
    private final SparseArray<PermissionRequester.Callback> permissionCallbacks = new SparseArray<>();
    /**
     * Last request code handed out; it is incremented before use, so the first request gets 1.
     */
    private int permissionRequestCode;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        activity = cordova.getActivity();
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stored before onExecute runs so that onSaveInstanceState can persist this call if the
        // activity is recreated while the plugin waits for a result.
        actionStr = action;
        params = args;
        return onExecute(action, args, new CallbackWrapper(this, action, args, callbackContext));
    }

    /**
     * @return true if the action is handled
     */
    protected abstract boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException;

    @Override
    public Bundle onSaveInstanceState() {
        // No call has run yet, so no state is returned for this plugin.
        if (actionStr == null) {
            return null;
        }
        Bundle state = new Bundle();
        state.putString(STATE_ACTION, actionStr);
        // A Bundle has no JSONArray type, so params go in as text, e.g. ["a",1]; null params stay
        // null.
        state.putString(STATE_PARAMS, params == null ? null : params.toString());
        return state;
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        if (state == null) {
            return;
        }
        actionStr = state.getString(STATE_ACTION);
        String paramsStr = state.getString(STATE_PARAMS);
        try {
            // A missing or unparsable params string becomes an empty array, so subclasses can read
            // params after a restore without a null check.
            params = paramsStr == null ? new JSONArray() : new JSONArray(paramsStr);
        } catch (JSONException e) {
            Timber.e(e);
            params = new JSONArray();
        }
    }

    /**
     * 请求权限, 拒绝或取消时以错误码 1100 / 1101 回复 JS
     */
    protected void requestPermission(CallbackWrapper callbackWrapper, PermissionRequester.Callback callback, String... permissions) {
        // Wraps the caller's callback so that a refusal also ends the JS call: after denied or
        // cancel runs, error 1100 or 1101 is sent. granted only forwards, so replying to JS is
        // then up to the caller.
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                callback.granted();
            }

            @Override
            public void denied(String[] deniedArray) {
                callback.denied(deniedArray);
                callbackWrapper.error(PERMISSION_DENIED_CODE, "用户拒绝权限");
            }

            @Override
            public void cancel(String[] cancelArray) {
                callback.cancel(cancelArray);
                callbackWrapper.error(PERMISSION_CANCEL_CODE, "用户取消权限");
            }
        }, permissions);
    }

    /**
     * 请求权限, 已全部授予时直接回调 granted()
     */
    protected void requestPermission(PermissionRequester.Callback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            // Only permissions not yet held are requested, so the arrays later passed to denied or
            // cancel list only those, not every permission asked for.
            if (!PermissionHelper.hasPermission(this, permission)) {
                missing.add(permission);
            }
        }
        // Nothing is missing, which includes an empty argument list: granted runs at once on the
        // calling thread and no request code is used.
        if (missing.isEmpty()) {
            callback.granted();
            return;
        }
        int requestCode;
        synchronized (permissionCallbacks) {
            // The increment and the store happen under one lock, so two requests can't share a
            // code or overwrite each other's callback.
            requestCode = ++permissionRequestCode;
            permissionCallbacks.put(requestCode, callback);
        }
        PermissionHelper.requestPermissions(this, requestCode, missing.toArray(new String[0]));
    }

    /**
     * CordovaInterfaceImpl delivers permission results through this (deprecated) method.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        PermissionRequester.Callback callback;
        synchronized (permissionCallbacks) {
            // The entry is read and removed in one locked step, so a second result with the same
            // code finds nothing; an unknown code is ignored.
            callback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);
        }
        if (callback != null) {
            PermissionRequester.dispatch(callback, permissions, grantResults);
        }
    }

    protected void runOnUiThread(Runnable runnable) {
        cordova.getActivity().runOnUiThread(runnable);
    }

    /**
     * Observer that shows a loading dialog with the given text while the stream runs.
     */
    public abstract class LoadObserver<T> implements Observer<T> {
        private final String text;
        private ProgressDialog dialog;

        public LoadObserver(String text) {
            this.text = text;
        }

        @Override
        public void onSubscribe(Disposable d) {
            runOnUiThread(() -> {
                // Built and shown inside runOnUiThread because onSubscribe runs on whatever thread
                // subscribes to the stream.
                dialog = new ProgressDialog(activity);
                dialog.setMessage(text);
                dialog.setCancelable(false);
                dialog.show();
            });
        }

        @Override
        public void onError(Throwable e) {
            hideLoading();
            // The throwable is turned into text by StrUtils.transformThrowable for the subclass's
            // onError(String); onNext is left to the subclass.
            onError(StrUtils.transformThrowable(e));
        }

        @Override
        public void onComplete() {
            hideLoading();
        }

        public abstract void onError(String errors);

        private void hideLoading() {
            runOnUiThread(() -> {
                // The dialog may already be dismissed or never built, so it is checked first;
                // clearing the field lets a later onSubscribe build a new one.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
            });
        }
    }
}
