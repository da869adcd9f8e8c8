/*
 * Registry of share targets shown in the web menu, built once when the class loads. A target is
 * added only when its handler class is on the classpath, and the browser entry is always added
 * last.
 */
package com.zalrevio.libwebview;

import java.util.LinkedHashMap;
import java.util.Map;

class ShareItem {

    public final static String wxClassName = "com.zalrevio.plugin.weixin.ShareHandler";
    public final static String wbClassName = "com.zalrevio.plugin.sinaweibo.ShareHandler";
    public final static String qqClassName = "com.zalrevio.plugin.qq.ShareHandler";
    public final static int wechat = 1;
    public final static int pyq = 2;
    public final static int qq = 3;
    public final static int weibo = 4;
    public final static int browser = 5;

    /**
     * Stay null when the matching handler class can't be loaded.
     */
    public static Class<?> wxClazz;
    public static Class<?> wbClazz;
    public static Class<?> qqClazz;

    private final int resId;
    private final int textStringId;

    /**
     * Insertion ordered, so the menu shows wechat, pyq, weibo, qq, then browser regardless of the
     * numeric keys.
     */
    private static final Map<Integer, ShareItem> items;

    static {
        items = new LinkedHashMap<>();
        try {
            // Each lookup only checks that the handler class exists; a missing class skips its
            // entries. The wx class adds two entries.
            wxClazz = Class.forName(wxClassName);
            items.put(wechat, new ShareItem(R.drawable.icon_web_share_weixin, R.string.webviewplus_wechat));
            items.put(pyq, new ShareItem(R.drawable.icon_web_share_pyq, R.string.webviewplus_moments));
        } catch (ClassNotFoundException ignored) {
        }
        try {
            wbClazz = Class.forName(wbClassName);
            items.put(weibo, new ShareItem(R.drawable.icon_web_share_weibo, R.string.webviewplus_weibo));
        } catch (ClassNotFoundException ignored) {
        }
        try {
            qqClazz = Class.forName(qqClassName);
            items.put(qq, new ShareItem(R.drawable.icon_web_share_qq, R.string.webviewplus_qq));
        } catch (ClassNotFoundException ignored) {
        }

        items.put(browser, new ShareItem(R.drawable.icon_web_share_browser, R.string.webviewplus_browser));
    }

    private ShareItem(int resId, int textStringId) {
        this.resId = resId;
        this.textStringId = textStringId;
    }

    /**
     * Returns the shared map itself, so any change to it is seen by every caller.
     */
    public static Map<Integer, ShareItem> getItems() {
        return items;
    }

    public int getResId() {
        return resId;
    }

    public int getTextStringId() {
        return textStringId;
    }
}
