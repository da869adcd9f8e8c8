/*
 * Decides whether Firebase Cloud Messaging can run by checking Google Play services, and on init
 * turns on Firebase Messaging auto-init and requests the current token. The token request is
 * asynchronous: its result reaches PushCallbackHandler under the fcm channel as either a token or
 * an error string. The context checked here comes from BasePushClient.
 */
package com.zalrevio.push.fcm;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;

import timber.log.Timber;

public class FCMPushClient extends BasePushClient {


    public FCMPushClient(Context context) {
        super(context);
    }

    @Override
    public boolean isSupport() {
        // Any status other than SUCCESS, such as services missing, outdated or disabled, makes
        // this client report itself as unsupported.
        int code = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(this.context);
        return code == ConnectionResult.SUCCESS;
    }

    @Override
    public void init() {
        // 打开FCM自动初始化
        FirebaseMessaging instance = FirebaseMessaging.getInstance();
        // Auto-init is switched on before the token is requested, so the getToken task below runs
        // with it already enabled.
        instance.setAutoInitEnabled(true);
        instance
                // token
                .getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        // A complete listener runs for both outcomes, so success and failure are
                        // both handled here.
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            Timber.d("获取成功: %s", token);
                            PushCallbackHandler.onTokenSuccess(PushChannel.fcm, token);
                        } else {
                            Timber.e(task.getException(), "token获取失败");
                            // The error message sent to callers is the full stack trace text of
                            // the task's exception, not just its message.
                            PushCallbackHandler.onTokenError(PushChannel.fcm,
                                    Log.getStackTraceString(task.getException()));
                        }
                    }
                })
                // get token error
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        // On failure both listeners fire; this one only logs, so the error
                        // callback is still sent once, from the complete listener.
                        Timber.e(e, "token获取失败");
                    }
                });
    }
}
