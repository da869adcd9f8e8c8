package com.zalrevio.core.rxlifecycle_cordova;

import com.zalrevio.core.base.BaseCordovaPlugin;

import io.reactivex.ObservableTransformer;
import io.reactivex.subjects.BehaviorSubject;

/**
 * BaseCordovaPlugin whose streams can be bound to the plugin's life: they end when the plugin is
 * destroyed.
 */
public abstract class RxBaseCordovaPlugin extends BaseCordovaPlugin {

    /** Emits once in onDestroy; a BehaviorSubject so streams bound later end at once too. */
    private final BehaviorSubject<Boolean> destroySubject = BehaviorSubject.create();

    /**
     * 绑定插件生命周期, onDestroy 时结束流 (onComplete)
     */
    protected <T> ObservableTransformer<T, T> bindToLifecycle() {
        return upstream -> upstream.takeUntil(destroySubject);
    }

    @Override
    public void onDestroy() {
        destroySubject.onNext(true);
        super.onDestroy();
    }
}
