/*
 * Intercepts, with AspectJ around-advice, the file-chooser handlers of Cordova's
 * SystemWebChromeClient, SystemWebChromeClientExt and XWebView's WebChromeClientImpl. A
 * capture-enabled image or video request opens the camera behind a camera-permission check, and a
 * plain XWebView request opens the system chooser. Cordova results return through anonymous
 * CordovaPlugin callbacks. For XWebView, the page's ValueCallback is written into the target's
 * uploadMessageAboveL field, and an intercepted onActivityResult reads it back by request code.
 * The static tempUri carries the camera output location from launch to result.
 */
package com.zalrevio.plugin.webviewplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.ResFinder;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.json.JSONException;

@Aspect
public class HookOnShowFileChooserMethod {

    /**
     * These request codes are shared by the permission request, the camera or chooser launch and
     * the result dispatch, and onWebViewActivityResult claims any result carrying either code.
     */
    private static final int CAMERA_REQUEST_CODE = 7000;
    private static final int OTHER_REQUEST_CODE = 7001;
    /**
     * Holds the output Uri of the pending capture; it is set just before the camera starts and
     * cleared after a successful result.
     */
    private static volatile Uri tempUri;


    @Pointcut("execution(* org.apache.cordova.engine.SystemWebChromeClient.onShowFileChooser(..))")
    public void SystemWebChromeClientOnShowFileChooser() {

    }

    @Pointcut("execution(* com.zalrevio.core.base.SystemWebChromeClientExt.onShowFileChooser(..))")
    public void SystemWebChromeClientExtOnShowFileChooser() {

    }

    @Around("SystemWebChromeClientOnShowFileChooser() || SystemWebChromeClientExtOnShowFileChooser()")
    public boolean onCordovaShowFileChooser(ProceedingJoinPoint joinPoint) throws Throwable {
        // Returns true in both branches, so the WebView treats the request as handled; when the
        // helper declines, the original method runs and answers the callback itself.
        if (onShowFileChooser(joinPoint, true)) {
            return true;
        }
        joinPoint.proceed();//调用原有方法
        return true;
    }

    @Around("execution(* com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl.onShowFileChooser(..))")
    public boolean onWebViewShowFileChooser(ProceedingJoinPoint joinPoint) throws Throwable {
        if (onShowFileChooser(joinPoint, false)) {
            return true;
        }
        //调用原有逻辑
        joinPoint.proceed();
        return true;
    }


    /**
     * Delivers camera and file chooser results to uploadMessageAboveL; other results go to the original method.
     */

    @Around("execution(* com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl.onActivityResult(..))")
    public void onWebViewActivityResult(ProceedingJoinPoint joinPoint) throws Throwable {
        Object[] args = joinPoint.getArgs();
        // Any call other than the three-argument (requestCode, resultCode, Intent) form goes to
        // the original method unchanged.
        if (args == null || args.length != 3) {
            joinPoint.proceed();
            return;
        }
        int requestCode = (int) args[0];
        int resultCode = (int) args[1];
        Intent data = (Intent) args[2];

        if (requestCode == CAMERA_REQUEST_CODE || requestCode == OTHER_REQUEST_CODE) {
            try {
                // Reads back, by reflection from the intercepted instance, the callback stored by
                // onShowFileChooser or openCameraInWebView.
                Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
                field.setAccessible(true);
                ValueCallback<Uri[]> uploadMessageAboveL = (ValueCallback<Uri[]>) field.get(joinPoint.getTarget());
                switch (requestCode) {
                    case CAMERA_REQUEST_CODE: {
                        // With no pending capture Uri, the break leads past the switch to the
                        // original method.
                        if (tempUri == null) {
                            break;
                        }
                        if (resultCode == Activity.RESULT_OK) {
                            uploadMessageAboveL.onReceiveValue(new Uri[]{tempUri});
                            tempUri = null;
                        } else {
                            uploadMessageAboveL.onReceiveValue(null);
                        }
                        return;
                    }
                    case OTHER_REQUEST_CODE: {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // A multi-select result arrives as ClipData, so three picked files
                            // give a three-element array. A single pick is read through
                            // parseResult, and if neither is present the callback receives null.
                            if (resultCode == Activity.RESULT_OK && data != null) {
                                Uri[] results = null;
                                if (data.getClipData() != null) {
                                    int count = data.getClipData().getItemCount();
                                    results = new Uri[count];
                                    for (int i = 0; i < count; i++) {
                                        results[i] = data.getClipData().getItemAt(i).getUri();
                                    }
                                } else if (data.getData() != null) {
                                    results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                                }
                                uploadMessageAboveL.onReceiveValue(results);
                            } else {
                                uploadMessageAboveL.onReceiveValue(null);
                            }
                            return;
                        }
                        // Below Lollipop the result is left to the original method.
                        break;
                    }
                }
            } catch (Exception e) {
                // A failed reflection lookup or cast is only printed, and the original method
                // still runs afterwards.
                e.printStackTrace();
            }
        }
        joinPoint.proceed();

    }

    private boolean onShowFileChooser(ProceedingJoinPoint joinPoint, boolean isCordova) throws Throwable {
        // FileChooserParams exists only from Lollipop, so older devices keep the original
        // behaviour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        Object[] args = joinPoint.getArgs();
        if (args == null || args.length != 3) {
            return false;
        }

        WebView webView = (WebView) args[0];
        ValueCallback<Uri[]> filePathsCallback = (ValueCallback<Uri[]>) args[1];
        WebChromeClient.FileChooserParams fileChooserParams = (WebChromeClient.FileChooserParams) args[2];

        // Capture outside Cordova needs an Activity to start the camera from.
        if (fileChooserParams.isCaptureEnabled() && (isCordova || webView.getContext() instanceof Activity)) {
            for (String acceptType : fileChooserParams.getAcceptTypes()) {
                if (TextUtils.isEmpty(acceptType)) {
                    continue;
                }
                if (acceptType.contains("image")) {
                    if (isCordova) {
                        openCameraInCordova(joinPoint, webView.getContext(), true, filePathsCallback);
                    } else {
                        openCameraInWebView(joinPoint, webView.getContext(), true, filePathsCallback);
                    }

                    return true;
                } else if (acceptType.contains("video")) {
                    if (isCordova) {
                        openCameraInCordova(joinPoint, webView.getContext(), false, filePathsCallback);
                    } else {
                        openCameraInWebView(joinPoint, webView.getContext(), false, filePathsCallback);
                    }
                    return true;
                }
            }
        }

        // Cordova keeps its own chooser for non-capture requests, and without an Activity no
        // result can be started, so both cases fall back to the original method.
        if (isCordova || !(webView.getContext() instanceof Activity)) {
            return false;
        }
        Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
        field.setAccessible(true);

        // Stored on the instance so onWebViewActivityResult can answer the page when
        // OTHER_REQUEST_CODE comes back.
        field.set(joinPoint.getTarget(), filePathsCallback);

        Intent fileChooserIntent = fileChooserParams.createIntent();
        boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        // Multiple selection is allowed only when the page asked for MODE_OPEN_MULTIPLE.
        fileChooserIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
        ((Activity) webView.getContext()).startActivityForResult(fileChooserIntent, OTHER_REQUEST_CODE);
        return true;
    }

    private Uri generateCameraUri(Context context, boolean isImage) {
        // Uses the external cache first and the internal cache when getExternalCacheDir returns
        // null. Random UUID names keep captures from overwriting each other, and the extension
        // follows the media type.
        File tempDir = context.getExternalCacheDir();
        if (tempDir == null) {
            tempDir = context.getCacheDir();
        }
        if (isImage) {
            File tempFile = new File(tempDir, UUID.randomUUID().toString() + ".jpg");
            return FileManager.getUriForFile(context, tempFile);
        } else {
            File tempFile = new File(tempDir, UUID.randomUUID().toString() + ".mp4");
            return FileManager.getUriForFile(context, tempFile);
        }
    }

    private Intent generateCameraIntent(Context context, boolean isImage) {
        if (isImage) {
            return SystemHelper.generateSystemIntent(context, MediaStore.ACTION_IMAGE_CAPTURE);
        }
        return SystemHelper.generateSystemIntent(context, MediaStore.ACTION_VIDEO_CAPTURE);
    }

    private void showDeniedDialog(Context context, ValueCallback<Uri[]> filePathsCallback) {
        // Both buttons answer the callback with null, so the page's pending chooser is released.
        // The dialog cannot be dismissed by back or an outside touch, which forces a choice
        // between them.
        AlertDialog alertDialog = new AlertDialog.Builder(context)
                .setMessage(ResFinder.string(context, "webviewplus_unauthorized_camera"))
                .setCancelable(false)
                .setNegativeButton(ResFinder.string(context,
                        "webviewplus_cancel"), (dialog, which) -> {
                    filePathsCallback.onReceiveValue(null);
                })
                .setPositiveButton(ResFinder.string(context, "webviewplus_setting"), (dialog, which) -> {
                    Uri packageURI = Uri.fromParts("package", context.getPackageName(), null);
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intent);
                    filePathsCallback.onReceiveValue(null);
                }).create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    private void openCameraInCordova(ProceedingJoinPoint joinPoint, Context context, boolean isImage, ValueCallback<Uri[]> filePathsCallback) throws Exception {
        // Reaches the Cordova engine through SystemWebChromeClient's private parentEngine field;
        // if it is null, the method returns without answering the callback.
        Field parentEngineF = SystemWebChromeClient.class.getDeclaredField("parentEngine");
        parentEngineF.setAccessible(true);
        SystemWebViewEngine engine = (SystemWebViewEngine) parentEngineF.get(joinPoint.getTarget());
        if (engine == null) {
            return;
        }

        Field cordovaF;
        // Looks for the cordova field on the engine's own class first, then one superclass up,
        // which covers engines that subclass the one declaring it.
        try {
            cordovaF = engine.getClass().getDeclaredField("cordova");
        } catch (NoSuchFieldException e) {
            cordovaF = engine.getClass().getSuperclass().getDeclaredField("cordova");
        }
        cordovaF.setAccessible(true);
        CordovaInterface cordovaInterface = (CordovaInterface) cordovaF.get(engine);

        cordovaInterface.requestPermission(new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions,
                                                  int[] grantResults) throws JSONException {
                if (requestCode != CAMERA_REQUEST_CODE) {
                    return;
                }

                // An empty grantResults array leaves allGranted true, so the camera still opens.
                boolean allGranted = true;
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        allGranted = false;
                        break;
                    }
                }

                if (allGranted) {
                    tempUri = generateCameraUri(context, isImage);
                    Intent cameraIntent = generateCameraIntent(context, isImage);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                    // A second anonymous plugin receives the camera result and answers the
                    // callback with tempUri on success or null otherwise.
                    cordovaInterface.startActivityForResult(new CordovaPlugin() {
                        @Override
                        public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                            if (requestCode != CAMERA_REQUEST_CODE) {
                                return;
                            }
                            if (resultCode == Activity.RESULT_OK) {
                                filePathsCallback.onReceiveValue(new Uri[]{tempUri});
                                tempUri = null;
                            } else {
                                filePathsCallback.onReceiveValue(null);
                            }
                        }
                    }, cameraIntent, CAMERA_REQUEST_CODE);
                } else {
                    showDeniedDialog(context, filePathsCallback);
                }
            }
        }, CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
    }


    private void openCameraInWebView(ProceedingJoinPoint joinPoint, Context context, boolean isImage, ValueCallback<Uri[]> filePathsCallback) throws Exception {
        // onShowFileChooser calls this only after checking for an Activity, so this throw covers
        // other callers.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context is not Activity type");
        }
        Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
        field.setAccessible(true);

        // Stored before asking for permission, so the result dispatch finds the callback when
        // CAMERA_REQUEST_CODE returns.
        field.set(joinPoint.getTarget(), filePathsCallback);

        PermissionRequester.request(context, new String[]{Manifest.permission.CAMERA}, new PermissionRequester.Callback() {
            @Override
            public void onGranted() {
                tempUri = generateCameraUri(context, isImage);
                Intent cameraIntent = generateCameraIntent(context, isImage);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                ((Activity) context).startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            }

            @Override
            public void onDenied() {
                showDeniedDialog(context, filePathsCallback);
            }
        });
    }
}
