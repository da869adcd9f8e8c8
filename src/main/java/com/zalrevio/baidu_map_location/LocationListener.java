package com.zalrevio.baidu_map_location;

import org.json.JSONObject;

/**
 * 定位结果回调，通过 LocationHelper.start 传入
 */
public interface LocationListener {

    /**
     * 定位成功
     *
     * @param resultJson Utils.convertBDLocation 转换后的定位信息
     */
    void onReceiveLocation(JSONObject resultJson);

    /**
     * 定位失败
     *
     * @param errorCode 百度定位的 locType 错误码
     * @param message   错误信息
     */
    void onError(int errorCode, String message);

}
