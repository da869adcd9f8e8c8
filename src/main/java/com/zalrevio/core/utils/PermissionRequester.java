package com.zalrevio.core.utils;

import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission result handling shared by the plugins.
 */
public final class PermissionRequester {

    private PermissionRequester() {
    }

    /**
     * Hands a permission result to the callback: an empty result (the request was interrupted)
     * is cancel, any refused permission is denied, otherwise granted.
     */
    public static void dispatch(Callback callback, String[] permissions, int[] grantResults) {
        if (grantResults == null || grantResults.length == 0) {
            callback.cancel(permissions);
            return;
        }
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        if (denied.isEmpty()) {
            callback.granted();
        } else {
            callback.denied(denied.toArray(new String[0]));
        }
    }

    public interface Callback {
        /**
         * 全部权限已授予
         */
        void granted();

        /**
         * 用户拒绝权限
         *
         * @param deniedArray 被拒绝的权限
         */
        default void denied(String[] deniedArray) {
        }

        /**
         * 权限请求被取消
         *
         * @param cancelArray 请求的权限
         */
        default void cancel(String[] cancelArray) {
        }
    }
}
