/*
 * Holds the scan screen's settings: the title and tip text, button visibility, scan-frame colors,
 * and which barcode family to decode. Instances come from Gson, where fields map to the
 * @SerializedName keys and "title" is also accepted for the tip, or from setters, or from a Parcel
 * when passed as an intent extra. The Parcel constructor, writeToParcel and readFromParcel all use
 * the same seven-field order, and that order must stay in step for the data to round-trip.
 */
package com.zalrevio.libqrcode.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * 二维码扫描页配置参数
 */
public class QRCodeConfig implements Parcelable {

    /**
     * 导航栏标题
     */
    @SerializedName("naviTitle")
    private String navTitle;

    /**
     * 扫码提示语
     */
    @SerializedName(value = "tip", alternate = "title")
    private String tip;

    /**
     * 是否显示无法扫描。
     * true:显示无法扫描。
     * false:不显示无法扫描。
     * 默认为 false
     */
    @SerializedName("unableScanShow")
    private boolean unableScanShow;

    /**
     * 扫描框内网格颜色值，默认：#248BF2
     */
    @SerializedName("gridColor")
    private String gridColor = "#248BF2";

    /**
     * 扫描框四个角的颜色值，默认：#ffffff
     */
    @SerializedName("cornerColor")
    private String cornerColor = "#ffffff";

    /**
     * 是否显示闪光灯开关。
     * true:显示闪光灯开关。
     * false:不显示闪光灯开关。
     * 默认为 false
     */
    @SerializedName("isFlashSwitchShow")
    private boolean flashSwitchShow;

    /**
     * 扫码类型
     * all: 全部
     * qr: 二维码
     * bar: 条形码
     * 默认为 all
     */
    @SerializedName("decodeType")
    private String decodeType = "all";

    /**
     * Keeps the field defaults: gridColor #248BF2, cornerColor #ffffff and decodeType all.
     * QRCodeActivity uses this constructor when the intent carries no config, and Gson builds
     * through it too, so missing JSON keys keep those defaults.
     */
    public QRCodeConfig() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Each boolean travels as one
     * byte, and any nonzero byte reads as true. Strings written as null come back null and replace
     * the defaults.
     */
    protected QRCodeConfig(Parcel in) {
        navTitle = in.readString();
        tip = in.readString();
        unableScanShow = in.readByte() != 0;
        gridColor = in.readString();
        cornerColor = in.readString();
        flashSwitchShow = in.readByte() != 0;
        decodeType = in.readString();
    }

    public String getNavTitle() {
        return navTitle;
    }

    /**
     * A blank title set here is replaced by the activity with its default resource text. The tip
     * is handled the same way.
     */
    public void setNavTitle(String navTitle) {
        this.navTitle = navTitle;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public boolean isUnableScanShow() {
        return unableScanShow;
    }

    public void setUnableScanShow(boolean unableScanShow) {
        this.unableScanShow = unableScanShow;
    }

    public String getGridColor() {
        return gridColor;
    }

    public void setGridColor(String gridColor) {
        this.gridColor = gridColor;
    }

    public String getCornerColor() {
        return cornerColor;
    }

    public void setCornerColor(String cornerColor) {
        this.cornerColor = cornerColor;
    }

    public boolean isFlashSwitchShow() {
        return flashSwitchShow;
    }

    public void setFlashSwitchShow(boolean flashSwitchShow) {
        this.flashSwitchShow = flashSwitchShow;
    }

    public String getDecodeType() {
        return decodeType;
    }

    /**
     * Only "bar" and "qr" narrow the reader's formats. Any other string, including "all" or null,
     * enables every format.
     */
    public void setDecodeType(String decodeType) {
        this.decodeType = decodeType;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(navTitle);
        dest.writeString(tip);
        dest.writeByte((byte) (unableScanShow ? 1 : 0));
        dest.writeString(gridColor);
        dest.writeString(cornerColor);
        dest.writeByte((byte) (flashSwitchShow ? 1 : 0));
        dest.writeString(decodeType);
    }

    /**
     * Uses the same order as the Parcel constructor, but fills this existing instance instead of
     * creating a new one.
     */
    public void readFromParcel(Parcel source) {
        navTitle = source.readString();
        tip = source.readString();
        unableScanShow = source.readByte() != 0;
        gridColor = source.readString();
        cornerColor = source.readString();
        flashSwitchShow = source.readByte() != 0;
        decodeType = source.readString();
    }

    /**
     * Android uses this factory to rebuild the config from the intent extra. createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<QRCodeConfig> CREATOR = new Creator<QRCodeConfig>() {
        @Override
        public QRCodeConfig createFromParcel(Parcel source) {
            return new QRCodeConfig(source);
        }

        @Override
        public QRCodeConfig[] newArray(int size) {
            return new QRCodeConfig[size];
        }
    };
}
