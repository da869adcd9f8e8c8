/*
 * Carries the page options for WebViewActivity, filled by Gson from JSON keys or rebuilt from a
 * Parcel when passed as an Intent extra. An optional nested NavigationBar travels inside the same
 * parcel. Field initialisers supply defaults only through the no-arg constructors. The Parcel
 * constructors overwrite every field, so a value written as null comes back null. writeToParcel
 * and each Parcel constructor must keep one field order.
 */
package com.zalrevio.libwebview;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * WebViewActivity 的页面参数，通过 EXTRA_OPTIONS 以 Parcelable 传入
 */
public class WebViewOptions implements Parcelable {

    /**
     * 是否强制横屏，默认 false
     */
    @SerializedName("forceLandSpace")
    private boolean forceLandSpace;

    /**
     * 是否适配安全区域（沉浸式状态栏，标题栏下移状态栏高度），默认 false
     */
    @SerializedName("adjustSafeArea")
    private boolean adjustSafeArea;

    /**
     * 导航栏配置，为空时不显示导航栏
     */
    @SerializedName("navigationBar")
    private NavigationBar navigationBar;

    /**
     * 是否隐藏加载进度条，默认 false
     */
    @SerializedName("progressHide")
    private boolean progressHide;

    /**
     * 进度条颜色，默认：#248BF2
     */
    @SerializedName("progressColor")
    private String progressColor = "#248BF2";

    /**
     * 追加到 UserAgent 末尾的内容
     */
    @SerializedName("appendUserAgent")
    private String appendUserAgent;

    /**
     * 是否长按图片保存到相册，默认 false
     */
    @SerializedName("addImageLongPress")
    private boolean addImageLongPress;

    /**
     * 是否注入 Cordova 插件，默认 false
     */
    @SerializedName("usePlugin")
    private boolean usePlugin;

    /**
     * 要注入的插件 id 列表，为空时注入全部插件
     */
    @SerializedName("injectPlugins")
    private List<String> injectPlugins;

    /**
     * Keeps the field defaults, also when Gson builds the options.
     */
    public WebViewOptions() {
    }

    /**
     * Reads fields in the order writeToParcel writes them.
     */
    protected WebViewOptions(Parcel in) {
        // Each boolean travels as one byte, 1 or 0, and any nonzero byte reads back as true.
        forceLandSpace = in.readByte() != 0;
        adjustSafeArea = in.readByte() != 0;
        // Uses NavigationBar's class loader so its CREATOR can be found; a null bar written by
        // writeParcelable reads back as null, meaning no navigation bar.
        navigationBar = in.readParcelable(NavigationBar.class.getClassLoader());
        progressHide = in.readByte() != 0;
        // A null colour read here replaces the #248BF2 default, since this constructor assigns
        // every field.
        progressColor = in.readString();
        appendUserAgent = in.readString();
        addImageLongPress = in.readByte() != 0;
        usePlugin = in.readByte() != 0;
        // A null list written by writeStringList comes back null, so the meaning of injecting
        // every plugin survives the trip.
        injectPlugins = in.createStringArrayList();
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public boolean isAdjustSafeArea() {
        return adjustSafeArea;
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public String getAppendUserAgent() {
        return appendUserAgent;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public boolean isUsePlugin() {
        return usePlugin;
    }

    public List<String> getInjectPlugins() {
        return injectPlugins;
    }

    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Same order as the Parcel constructor; inserting or moving a field here without the same
        // change there shifts every later read.
        dest.writeByte((byte) (forceLandSpace ? 1 : 0));
        dest.writeByte((byte) (adjustSafeArea ? 1 : 0));
        // The nested bar is written with its class name and its own writeToParcel, and the flags
        // pass through unchanged.
        dest.writeParcelable(navigationBar, flags);
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeString(appendUserAgent);
        dest.writeByte((byte) (addImageLongPress ? 1 : 0));
        dest.writeByte((byte) (usePlugin ? 1 : 0));
        // Writes the list length first, -1 for null, then each string.
        dest.writeStringList(injectPlugins);
    }

    /**
     * Android finds this field by the name CREATOR to rebuild options from the EXTRA_OPTIONS extra
     * and to size arrays.
     */
    public static final Creator<WebViewOptions> CREATOR = new Creator<WebViewOptions>() {
        @Override
        public WebViewOptions createFromParcel(Parcel source) {
            return new WebViewOptions(source);
        }

        @Override
        public WebViewOptions[] newArray(int size) {
            return new WebViewOptions[size];
        }
    };

    /**
     * 导航栏配置
     */
    public static class NavigationBar implements Parcelable {

        /**
         * 返回、关闭、菜单按钮的颜色，默认：#333333
         */
        @SerializedName("buttonColor")
        private String buttonColor = "#333333";

        /**
         * 固定标题，为空时显示网页标题
         */
        @SerializedName("title")
        private String title;

        /**
         * 标题字号(sp)，默认 17
         */
        @SerializedName("titleSize")
        private float titleSize = 17f;

        /**
         * 标题颜色，默认：#333333
         */
        @SerializedName("titleColor")
        private String titleColor = "#333333";

        /**
         * 是否隐藏右上角菜单，默认 false
         */
        @SerializedName("hideMenu")
        private boolean hideMenu;

        /**
         * 导航栏背景：以 # 开头的颜色值，或背景图片地址，默认：#ffffff
         */
        @SerializedName("color")
        private String color = "#ffffff";

        /**
         * No-arg constructor for Gson and callers, keeping the field defaults such as a 17sp title
         * and a #ffffff background.
         */
        public NavigationBar() {
        }

        /**
         * Reads in writeToParcel's order: two strings, the float size, a string, a byte for
         * hideMenu, then the background string.
         */
        protected NavigationBar(Parcel in) {
            buttonColor = in.readString();
            title = in.readString();
            titleSize = in.readFloat();
            titleColor = in.readString();
            hideMenu = in.readByte() != 0;
            color = in.readString();
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public String getTitle() {
            return title;
        }

        public float getTitleSize() {
            return titleSize;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public boolean isHideMenu() {
            return hideMenu;
        }

        public String getColor() {
            return color;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Must mirror the Parcel constructor's order; the float is written raw, so titleSize
            // keeps its exact value.
            dest.writeString(buttonColor);
            dest.writeString(title);
            dest.writeFloat(titleSize);
            dest.writeString(titleColor);
            dest.writeByte((byte) (hideMenu ? 1 : 0));
            dest.writeString(color);
        }

        /**
         * Used by readParcelable in the outer options constructor to rebuild the bar.
         */
        public static final Creator<NavigationBar> CREATOR = new Creator<NavigationBar>() {
            @Override
            public NavigationBar createFromParcel(Parcel source) {
                return new NavigationBar(source);
            }

            @Override
            public NavigationBar[] newArray(int size) {
                return new NavigationBar[size];
            }
        };
    }
}
