/*
 * Wraps a Baidu LocationClient so that each call to start delivers a single location fix as JSON.
 * The constructor configures high-accuracy, bd09ll coordinates with GPS, altitude, address and POI
 * data, then registers one callback on a client built from the application context. start stores
 * the listener that the callback reads and then starts the client. The callback converts GPS,
 * offline and network results through Utils.convertBDLocation, sends any other location type to
 * onError with its raw code, and then stops the client.
 */
package com.zalrevio.baidu_map_location;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.zalrevio.baidu_map_location.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * 百度地图定位封装
 */
public class LocationHelper {

    private LocationClient client;
    /**
     * Shared between start and the location callback; each call to start replaces it, so only the
     * latest listener hears results.
     */
    private LocationListener listener;

    public LocationHelper(Context context) throws Exception {

        LocationClientOption option = new LocationClientOption();
        //可选，设置定位模式，默认高精度 LocationMode.Hight_Accuracy：高精度；LocationMode. Battery_Saving：低功耗； LocationMode. Device_Sensors：仅使用设备；
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        //可选，设置返回经纬度坐标类型，默认gcj02 gcj02：国测局坐标；bd09ll：百度经纬度坐标；bd09：百度墨卡托坐标； 海外地区定位，无需设置坐标类型，统一返回wgs84类型坐标
        option.setCoorType("bd09ll");
        //可选，设置发起定位请求的间隔，int类型，单位ms 如果设置为0，则代表单次定位，即仅定位一次，默认为0 如果设置非0，需设置1000ms以上才有效
        option.setScanSpan(1500);
        //可选，设置是否使用gps，默认false
        option.setOpenGps(true);
        //可选，设置是否当GPS有效时按照1S/1次频率输出GPS结果，默认false
        option.setLocationNotify(true);
        //可选，定位SDK内部是一个service，并放到了独立进程。 设置是否在stop的时候杀死这个进程，默认（建议）不杀死，即setIgnoreKillProcess(true)
        option.setIgnoreKillProcess(true);
        //可选，设置是否收集Crash信息，默认收集，即参数为false
        option.SetIgnoreCacheException(true);
        //可选，如果设置了该接口，首次启动定位时，会先判断当前WiFi是否超出有效期，若超出有效期，会先重新扫描WiFi，然后定位
        option.setWifiCacheTimeOut(5 * 60 * 1000);
        //可选，设置是否允许模拟GPS定位结果
        option.setEnableSimulateGps(false);
        //可选，设置是否需要海拔信息
        option.setIsNeedAltitude(true);
        //可选，设置是否需要地址描述，默认不需要
        option.setIsNeedAddress(true);
        //可选，设置是否需要位置描述
        option.setIsNeedLocationDescribe(true);
        //可选，设置是否需要周边POI信息
        option.setIsNeedLocationPoiList(true);
        //可选，设置是否需要最新版本的地址信息
        option.setNeedNewVersionRgc(true);

        // Privacy consent is set before the client is constructed; the LocationClient constructor
        // can throw, which is why this constructor declares throws Exception.
        LocationClient.setAgreePrivacy(true);
        // The application context is used so the client does not keep a reference to a
        // shorter-lived context that was passed in.
        client = new LocationClient(context.getApplicationContext());
        client.setLocOption(option);
        client.registerLocationListener(new BDAbstractLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // Only these three location types count as a success. Every other type, including
                // SDK error codes, goes to onError.
                if (bdLocation.getLocType() == BDLocation.TypeGpsLocation || bdLocation.getLocType() == BDLocation.TypeOffLineLocation || bdLocation.getLocType() == BDLocation.TypeNetWorkLocation) {
                    // If start has not set a listener yet, the result is dropped, but the client
                    // is still stopped below.
                    if (listener != null) {
                        try {
                            JSONObject json = Utils.convertBDLocation(bdLocation);
                            listener.onReceiveLocation(json);
                        } catch (JSONException e) {
                            // When conversion fails, neither onReceiveLocation nor onError is
                            // called, so the listener hears nothing for this fix.
                            Log.e("LocationHelper", e.getMessage());
                        }
                    }
                } else {
                    if (listener != null) {
                        listener.onError(bdLocation.getLocType(), "定位失败，具体信息请参考百度地图相关错误码");
                    }
                }
                // Stopping after every callback makes each start one-shot, even though the 1500 ms
                // scan span would otherwise repeat.
                client.stop();
            }
        });
    }


    /**
     * Calling this again after a result restarts the client for another single fix.
     */
    public void start(LocationListener listener) {
        this.listener = listener;
        client.start();
    }

    public void stop() {
        if (client != null) {
            client.stop();
        }
    }

}
