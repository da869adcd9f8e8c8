package com.zalrevio.libqrcode.bean;

import com.google.gson.annotations.SerializedName;

/**
 * 二维码生成参数
 */
public class QRCodeGenerateConfig {

    /**
     * 二维码内容
     */
    @SerializedName("content")
    private String content;

    /**
     * 生成图片的保存路径，可为 file:// 地址
     */
    @SerializedName("generatePath")
    private String generatePath;

    /**
     * 图片参数
     */
    @SerializedName("options")
    private Options options;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getGeneratePath() {
        return generatePath;
    }

    public void setGeneratePath(String generatePath) {
        this.generatePath = generatePath;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    /**
     * Image options read by Gson from the JS options object. Keys left out keep the defaults
     * below, so an empty object still gives a 500 x 500 image without a logo.
     */
    public static class Options {

        /**
         * 图片宽度(px)，默认 500
         */
        @SerializedName("width")
        private int width = 500;

        /**
         * 图片高度(px)，默认 500
         */
        @SerializedName("height")
        private int height = 500;

        /**
         * 中心 logo 的地址：本地路径、file:// 或 http(s) 地址，为空时不加 logo
         */
        @SerializedName("logoPath")
        private String logoPath;

        /**
         * Gson uses this constructor, which keeps the field defaults.
         */
        public Options() {
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getLogoPath() {
            return logoPath;
        }
    }
}
