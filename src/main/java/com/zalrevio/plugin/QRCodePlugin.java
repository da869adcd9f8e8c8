/*
 * Offers two actions, scanning and generating QR codes. Scanning asks for the camera permission
 * and launches the library's scanner activity through Cordova, so its result comes back to
 * onActivityResult and is reported through scanCallback. Generation writes a QR image to a given
 * path on an IO thread and replies with the file's absolute path. Scan replies are JSON arrays
 * whose first element names the outcome, such as ["onSuccess", text] or ["onCancel"], and the
 * callback is kept open. When the activity is recreated during a scan,
 * onRestoreStateForActivityResult rebuilds scanCallback.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libqrcode.QRCodeActivity;
import com.zalrevio.libqrcode.QRCodeStater;
import com.zalrevio.libqrcode.bean.QRCodeConfig;
import com.zalrevio.libqrcode.bean.QRCodeGenerateConfig;
import com.zalrevio.libqrcode.bean.QRCodeGenerateConfig.Options;
import com.zalrevio.libqrcode.utils.Utils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QRCodePlugin extends RxBaseCordovaPlugin {

    /**
     * Overwritten by each scanQRCode call, so only the latest scan request receives results. It is
     * also rebuilt after the activity is recreated.
     */
    private CallbackWrapper scanCallback;

    @Override
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        // Unknown actions get no reply but still return true.
        switch (action) {
            case "scanQRCode":
                scanCallback = callback;
                scanQRCode(params, callback);
                break;
            case "generateQRCode":
                generateQRCode(params, callback);
                break;
        }
        return true;
    }

    /**
     * 扫描二维码
     * @param params [配置参数]
     */
    private void scanQRCode(JSONArray params, CallbackWrapper callback) {
        JSONObject optionsJSON = params.optJSONObject(0);
        if (optionsJSON == null) {
            // A missing or non-object first argument falls back to an empty object, which GsonInit
            // maps into a QRCodeConfig.
            optionsJSON = new JSONObject();
        }
        final QRCodeConfig config = GsonInit.fromJson(optionsJSON, QRCodeConfig.class);
        // Denial and cancellation reply through postErrorResult with codes 1100 and 1101, as
        // ["onError", errorJSON].
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                QRCodeActivity.start(activity, config, new QRCodeStater() {
                    @Override
                    public void execute(Intent intent, int requestCode) {
                        // Starting through cordova.startActivityForResult makes Cordova deliver
                        // the scanner's result to this plugin's onActivityResult.
                        cordova.startActivityForResult(QRCodePlugin.this, intent, requestCode);
                    }
                });
            }

            @Override
            public void denied(String[] deniedArray) {
                postErrorResult(1100, "用户拒绝权限");
            }

            @Override
            public void cancel(String[] cancelArray) {
                postErrorResult(1101, "用户取消权限");
            }
        }, Manifest.permission.CAMERA);
    }

    /**
     * 生成二维码
     * @param params
     *   0. 内容
     *   1. 生成路径
     *   2. 配置参数
     */
    private void generateQRCode(JSONArray params, CallbackWrapper callback) {
        // optString returns "" for missing entries, so both content and output path are required.
        // For example, ("hello", "") fails with paramsError.
        String content = params.optString(0);
        String generatePath = params.optString(1);
        if(StrUtils.isEmpty(content) || StrUtils.isEmpty(generatePath)) {
            callback.paramsError("内容不能为空或生成二维码地址不能为空");
            return;
        }
        JSONObject optionJSON = params.optJSONObject(2);
        if (optionJSON == null) {
            optionJSON = new JSONObject();
        }
        // Fields absent from the options object keep the defaults of Options, and a null result is
        // replaced by a default Options.
        Options options = GsonInit.fromJson(optionJSON, Options.class);
        if (options == null) {
            options = new Options();
        }

        QRCodeGenerateConfig config = new QRCodeGenerateConfig();
        config.setContent(content);
        config.setGeneratePath(generatePath);
        config.setOptions(options);
        // Generation runs on an IO thread and replies on the main thread, and bindToLifecycle ties
        // the subscription to the plugin's lifecycle. The observer is built with the
        // barcode_generating_qr_code string resource.
        Observable.just(config)
                .map(new Function<QRCodeGenerateConfig, Boolean>() {
                    @Override
                    public Boolean apply(QRCodeGenerateConfig config) throws Exception {
                        return Utils.generateQRCode(cordova.getContext(), config);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindToLifecycle())
                .subscribe(new BaseCordovaPlugin.LoadObserver<Boolean>(ResFinder.string(activity, "barcode_generating_qr_code")){
                    @Override
                    public void onError(String errors) {
                        callback.defError(errors);
                    }

                    @Override
                    public void onNext(Boolean value) {
                        // If Utils.generateQRCode returns false, the reply is an error. If it
                        // returns true, the reply is the absolute form of generatePath.
                        if(value) {
                            callback.success(FileManager.getAbsolutePath(generatePath));
                        } else {
                            callback.defError("生成失败");
                        }
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results for any request code other than REQUEST_CODE are ignored.
        if (requestCode == QRCodeActivity.REQUEST_CODE) {
            // Without a stored scan callback there is nobody to reply to.
            if (scanCallback == null) {
                return;
            }

            switch (resultCode) {
                // Success sends ["onSuccess", the scanned text from EXTRA_RESULT].
                case Activity.RESULT_OK:
                    //返回二维码参数
                    postResult("onSuccess", intent.getStringExtra(QRCodeActivity.EXTRA_RESULT));
                    break;
                case Activity.RESULT_CANCELED:
                    // Cancellation sends ["onCancel"] with no payload.
                    postResult("onCancel");
                    break;
                // RESULT_FAIL is the "cannot scan" result. Any other result code sends no reply.
                case QRCodeActivity.RESULT_FAIL:
                    // 无法扫描
                    postResult("onCannotScan");
                    break;
            }
        }
    }

    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        super.onRestoreStateForActivityResult(state, callbackContext);
        //数据恢复
        if ("scanQRCode".equals(actionStr)) {
            // After recreation the earlier wrapper is gone. Wrapping the restored callbackContext
            // with the restored action and params lets the pending scan result still reach the
            // page; only a scanQRCode action is restored this way.
            scanCallback = new CallbackWrapper(this, actionStr, params, callbackContext);
        }
    }

    private void postErrorResult(int code, String message) {
        // For example, postErrorResult(1100, msg) sends ["onError",
        // CallbackWrapper.errorJSON(1100, msg)].
        postResult("onError", CallbackWrapper.errorJSON(code, message));
    }

    private void postResult(Object... result) {
        // The result is dropped when no scan callback is stored.
        if (scanCallback != null) {
            JSONArray arr = new JSONArray();
            if (result != null) {
                for (Object res : result) {
                    arr.put(res);
                }
            }

            // keep(true) leaves the callback open after this result.
            scanCallback.keep(true).success(arr);
        }
    }

}
