package com.zalrevio.core.utils;

/**
 * String helpers.
 */
public class StrUtils {

    /**
     * null 或长度为 0
     */
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    /**
     * 异常转为可读信息: its message, or its class name when it has none.
     */
    public static String transformThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String message = throwable.getLocalizedMessage();
        return isEmpty(message) ? throwable.getClass().getSimpleName() : message;
    }
}
