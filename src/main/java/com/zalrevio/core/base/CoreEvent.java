package com.zalrevio.core.base;

import org.greenrobot.eventbus.EventBus;

/**
 * App-wide event sent over the default EventBus.
 * <p>
 * Codes in use: 100 close the splash (first arg "timeoutClose", "checkClose" or "userClose"),
 * 1200 permission denied, 1300 tracking (first arg names what happened).
 */
public class CoreEvent {

    public final int code;
    public final String[] args;

    public CoreEvent(int code, String... args) {
        this.code = code;
        this.args = args;
    }

    /**
     * 发送事件
     */
    public static void post(int code, String... args) {
        EventBus.getDefault().post(new CoreEvent(code, args));
    }

    /**
     * The first argument, or "" when the event carries none.
     */
    public String firstArg() {
        return args != null && args.length > 0 && args[0] != null ? args[0] : "";
    }
}
