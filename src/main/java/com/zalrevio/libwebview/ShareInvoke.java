package com.zalrevio.libwebview;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands web shares on to the optional share handler classes that ShareItem looks up
 * (com.zalrevio.plugin.weixin / .sinaweibo / .qq.ShareHandler). A handler is reached by
 * reflection and must have a public no-arg constructor, the share method of the same name and
 * parameters as here, and onActivityResult(int, int, Intent) and destroy(). When a handler class is
 * absent, its share returns false or does nothing.
 */
public class ShareInvoke {

    /**
     * Handler instances by class, created on first use and dropped by destroy.
     */
    private final Map<Class<?>, Object> handlers = new HashMap<>();

    private ShareInvoke() {
    }

    private static class Singleton {
        private static final ShareInvoke instance = new ShareInvoke();
    }

    public static ShareInvoke getInstance() {
        return Singleton.instance;
    }

    /**
     * 分享网页到微信
     *
     * @param timeline true 朋友圈，false 微信好友
     */
    public boolean shareWebToWeixin(Activity activity, boolean timeline, String title, String url, String desc, String img) {
        if (ShareItem.wxClazz == null) {
            return false;
        }
        return (Boolean) invoke(handler(ShareItem.wxClazz), "shareWebToWeixin",
                new Class<?>[]{Activity.class, boolean.class, String.class, String.class, String.class, String.class},
                activity, timeline, title, url, desc, img);
    }

    /**
     * 分享网页到 QQ
     *
     * @param qzone true QQ 空间，false QQ 好友
     */
    public void shareWebToQQ(Activity activity, boolean qzone, String title, String url, String desc, String img) {
        if (ShareItem.qqClazz == null) {
            return;
        }
        invoke(handler(ShareItem.qqClazz), "shareWebToQQ",
                new Class<?>[]{Activity.class, boolean.class, String.class, String.class, String.class, String.class},
                activity, qzone, title, url, desc, img);
    }

    /**
     * 分享网页到微博
     */
    public boolean shareWebToWeibo(Activity activity, String title, String url, String desc, String img) {
        if (ShareItem.wbClazz == null) {
            return false;
        }
        return (Boolean) invoke(handler(ShareItem.wbClazz), "shareWebToWeibo",
                new Class<?>[]{Activity.class, String.class, String.class, String.class, String.class},
                activity, title, url, desc, img);
    }

    /**
     * Passes an activity result to every handler in use (the QQ and Weibo SDKs report their share
     * outcome this way).
     */
    public synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Object handler : handlers.values()) {
            invoke(handler, "onActivityResult", new Class<?>[]{int.class, int.class, Intent.class},
                    requestCode, resultCode, data);
        }
    }

    /**
     * Releases the handlers, which may hold the activity they shared from.
     */
    public synchronized void destroy() {
        for (Object handler : handlers.values()) {
            invoke(handler, "destroy", new Class<?>[0]);
        }
        handlers.clear();
    }

    /**
     * Shares run on a background thread while results and destroy come on the main thread, hence
     * the lock.
     */
    private synchronized Object handler(Class<?> clazz) {
        Object handler = handlers.get(clazz);
        if (handler == null) {
            try {
                handler = clazz.getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            handlers.put(clazz, handler);
        }
        return handler;
    }

    private static Object invoke(Object target, String name, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(name, types).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
