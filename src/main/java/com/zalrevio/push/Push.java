/*
 * Singleton entry point that sets up at most one supported vendor push client plus one further
 * client, collects the tokens and errors they report, and forwards incoming messages to registered
 * listeners. Clients report through the static PushCallbackHandler, whose callback init installs;
 * that callback fills the token and error maps and passes messages on to each OnPushListener.
 * getBindInfo answers at once when the outcome is already settled, and otherwise queues the
 * listener and polls once per second for up to 15 ticks. All shared state is guarded by the
 * instance lock, and getBindInfo reports an error until init has added a client.
 */
package com.zalrevio.push;

import android.content.Context;
import android.util.Log;

import com.zalrevio.push.common.BasePushClient;
import com.zalrevio.push.common.PushCallback;
import com.zalrevio.push.common.PushCallbackHandler;
import com.zalrevio.push.common.PushChannel;
import com.zalrevio.push.common.PushUtils;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * 推送对外入口
 */
public class Push {

    /**
     * Filled only by init, vendor client first; its size is the number of tokens getBindInfo waits
     * for.
     */
    private final List<BasePushClient> pushClients = new ArrayList<>();

    /**
     * One token per channel, written by the handler callback; a later token for the same channel
     * replaces the earlier one, and entries are never removed.
     */
    private final Map<PushChannel, String> pushTokenMap = new HashMap<>();

    /**
     * Error text per channel; getBindInfo and its poll also store an entry under
     * PushChannel.unknown when there is no client, or the poll fails or ends without any recorded
     * error.
     */
    private final Map<PushChannel, String> pushErrorMap = new HashMap<>();

    /**
     * Callers of getBindInfo still waiting on the poll; each is removed as soon as it has been
     * answered.
     */
    private final Set<OnTokenListener> onTokenListeners = new HashSet<>();

    private final Set<OnPushListener> onPushListeners = new HashSet<>();

    /**
     * The running poll, which is disposed and replaced when a newer getBindInfo starts one.
     */
    private volatile Disposable checkTokenDisposable;

    /**
     * This is the same object the synchronized methods lock, so callbacks on other threads and the
     * public methods exclude each other.
     */
    private final Object mutex = this;

    private Push() {
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once, so a single instance exists.
     */
    private static class Singleton {
        private static final Push instance = new Push();
    }

    public static Push getInstance() {
        return Singleton.instance;
    }

    /**
     * 初始化支持的厂商推送及极光推送
     */
    public synchronized void init(Context context) {
        // Secondary processes return here and leave the client list empty.
        if (!PushUtils.shouldInit(context)) {
            Timber.d("非主进程，不初始化推送");
            return;
        }

        // A non-empty list marks a finished init; an init that found no supported client leaves it
        // empty, so a later call runs all the setup again.
        if (!pushClients.isEmpty()) {
            Timber.e("已初始化过，无需重复调用");
            return;
        }

        // Installed before any client is created, because the handler drops events while no
        // callback is set and a client may report during its own init.
        PushCallbackHandler.setPushCallback(new PushCallback() {
            @Override
            public void onTokenSuccess(PushChannel channel, String token) {
                // Client callbacks can arrive on any thread, so each map write takes the same lock
                // as getBindInfo.
                synchronized (mutex) {
                    pushTokenMap.put(channel, token);
                }
            }

            @Override
            public void onTokenError(PushChannel channel, String error) {
                synchronized (mutex) {
                    pushErrorMap.put(channel, error);
                }
            }

            @Override
            public void onPassThrough(String message) {
                synchronized (mutex) {
                    // Listeners are called with the lock held, so registration from other threads
                    // waits until they return.
                    for (OnPushListener onPushListener : onPushListeners) {
                        onPushListener.onPassThrough(message);
                    }
                }
            }

            @Override
            public void onMessageReceived(String message) {
                synchronized (mutex) {
                    for (OnPushListener onPushListener : onPushListeners) {
                        onPushListener.onMessageReceived(message);
                    }
                }
            }
        });

        // Clients are built with the application context, while the notification channel below
        // uses the context as passed.
        Context appContext = context.getApplicationContext();

        // 反射创建厂商推送客户端，只取第一个支持的
        String[] clientClasses = {
                "com.zalrevio.push.huawei.HuaweiPushClient",
                "com.zalrevio.push.xiaomi.XiaomiPushClient",
                "com.zalrevio.push.oppo.OppoPushClient",
                "com.zalrevio.push.vivo.VivoPushClient",
                "com.zalrevio.push.meizu.MeizuPushClient",
                "com.zalrevio.push.honor.HonorPushClient",
                "com.zalrevio.push.fcm.FCMPushClient"
        };
        // Array order sets priority: a class missing from the build yields null and is skipped,
        // and the first one that loads and reports support is initialized and ends the loop.
        for (String clientClass : clientClasses) {
            BasePushClient client = PushUtils.newPushClient(appContext, clientClass);
            if (client == null || !client.isSupport()) {
                continue;
            }
            client.init();
            pushClients.add(client);
            break;
        }

        // Added independently of the loop, so pushClients ends with zero, one or two entries; a
        // supported vendor client plus this one gives two, and getBindInfo then waits for two
        // tokens.
        BasePushClient client = PushUtils.newPushClient(appContext, "com.zalrevio.push.jiguang.JGPushClient");
        if (client != null && client.isSupport()) {
            client.init();
            pushClients.add(client);
        }
        Timber.d("pushClients: %s", pushClients);

        PushUtils.createNotificationChannel(context);
    }

    /**
     * 获取各推送通道的 token
     */
    public synchronized void getBindInfo(OnTokenListener onTokenListener) {
        // An empty list means init was not called, ran in a secondary process, or found nothing
        // supported; the listener gets an error map holding the unknown entry.
        if (pushClients.isEmpty()) {
            Timber.e("请检查推送配置信息");
            pushErrorMap.put(PushChannel.unknown, "请检查推送配置信息");
            onTokenListener.onTokenError(pushErrorMap);
            return;
        }

        // Compares the number of channels with a token to the number of clients, e.g. two clients
        // with tokens for both gives 2 == 2 and an immediate success.
        if (pushClients.size() == pushTokenMap.size()) {
            Timber.d("pushTokenMap: %s", pushTokenMap);
            onTokenListener.onTokenSuccess(pushTokenMap);
            return;
        }

        // Errors end the call only while no token has come in.
        if (pushTokenMap.isEmpty() && pushClients.size() == pushErrorMap.size()) {
            // Example: two clients with one token and one error give 2 != 1 above and a non-empty
            // token map here, so polling starts; unless the missing token arrives, onComplete
            // reports success with the single token.
            Timber.e("pushErrorMap: %s", pushErrorMap);
            onTokenListener.onTokenError(pushErrorMap);
            return;
        }

        // Answered later by the poll, and kept queued if a newer call restarts it.
        onTokenListeners.add(onTokenListener);

        // Ticks 0 to 14 arrive one second apart starting at once, so a poll gives up about 14
        // seconds after it starts.
        Observable.interval(0, 1, TimeUnit.SECONDS)
                .take(15)
                .subscribeOn(Schedulers.io())
                .subscribe(new Observer<Long>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        synchronized (mutex) {
                            // Stops an earlier poll so only one runs; the listeners it held stay
                            // queued and are answered by this one.
                            if (checkTokenDisposable != null && !checkTokenDisposable.isDisposed()) {
                                checkTokenDisposable.dispose();
                            }
                            checkTokenDisposable = d;
                        }
                    }

                    @Override
                    public void onNext(Long aLong) {
                        synchronized (mutex) {
                            Timber.d("retryCount: %s, pushTokenMap: %s", aLong, pushTokenMap);
                            // Success needs a token for every client; all queued listeners are
                            // then answered and removed, and disposing stops further ticks, so
                            // onComplete never runs for this poll.
                            if (pushClients.size() == pushTokenMap.size()) {
                                Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                                while (iterator.hasNext()) {
                                    OnTokenListener listener = iterator.next();
                                    listener.onTokenSuccess(pushTokenMap);
                                    iterator.remove();
                                }
                                checkTokenDisposable.dispose();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Timber.e(e);
                        synchronized (mutex) {
                            // Keeps real channel errors when there are any; otherwise the stack
                            // trace is stored under unknown.
                            if (pushErrorMap.isEmpty()) {
                                pushErrorMap.put(PushChannel.unknown, Log.getStackTraceString(e));
                            }

                            Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                            while (iterator.hasNext()) {
                                OnTokenListener listener = iterator.next();
                                listener.onTokenError(pushErrorMap);
                                iterator.remove();
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        synchronized (mutex) {
                            Timber.d("pushTokenMap: %s", pushTokenMap);
                            Timber.e("pushErrorMap: %s", pushErrorMap);
                            // Ensures listeners never receive an empty error map, even when no
                            // client reported an error.
                            if (pushErrorMap.isEmpty()) {
                                pushErrorMap.put(PushChannel.unknown, "未知异常");
                            }

                            Iterator<OnTokenListener> iterator = onTokenListeners.iterator();
                            // Partial results count as success: any token at all sends the token
                            // map, which may hold fewer entries than there are clients.
                            if (pushTokenMap.isEmpty()) {
                                while (iterator.hasNext()) {
                                    OnTokenListener listener = iterator.next();
                                    listener.onTokenError(pushErrorMap);
                                    iterator.remove();
                                }
                            } else {
                                while (iterator.hasNext()) {
                                    OnTokenListener listener = iterator.next();
                                    listener.onTokenSuccess(pushTokenMap);
                                    iterator.remove();
                                }
                            }
                        }
                    }
                });
    }

    /**
     * 获取设备使用的推送厂商
     */
    public synchronized PushChannel getPushManufacturer() {
        if (pushTokenMap.isEmpty()) {
            return PushChannel.unknown;
        }
        // Returns the first non-jiguang channel; HashMap order is unspecified, so with several
        // such tokens the pick among them is arbitrary.
        for (PushChannel pushChannel : pushTokenMap.keySet()) {
            if (pushChannel != PushChannel.jiguang) {
                return pushChannel;
            }
        }
        // Reached only when every stored token belongs to jiguang.
        return PushChannel.jiguang;
    }

    /**
     * 添加推送监听
     */
    public synchronized void addOnPushListener(OnPushListener onPushListener) {
        onPushListeners.add(onPushListener);
    }

    /**
     * 移除推送监听
     */
    public synchronized void removeOnPushListener(OnPushListener onPushListener) {
        onPushListeners.remove(onPushListener);
    }

    /**
     * 设置角标数
     */
    public void setBadgeCount(int count) {
        // Forwarded to each initialized client; an empty list does nothing.
        for (BasePushClient basePushClient : pushClients) {
            basePushClient.setBadgeCount(count);
        }
    }

    /**
     * 请求通知权限
     */
    public void requestNotificationPermission() {
        for (BasePushClient basePushClient : pushClients) {
            basePushClient.requestNotificationPermission();
        }
    }

}
