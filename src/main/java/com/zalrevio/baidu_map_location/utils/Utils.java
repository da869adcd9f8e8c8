package com.zalrevio.baidu_map_location.utils;

import com.baidu.location.BDLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private Utils() {
    }

    /**
     * 将定位结果转换为 JSON。Coordinates are in the coordinate type set on the client (bd09ll);
     * address fields the location has no value for are left out.
     */
    public static JSONObject convertBDLocation(BDLocation location) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("latitude", location.getLatitude());
        json.put("longitude", location.getLongitude());
        // 精度半径，单位米
        json.put("radius", location.getRadius());
        json.put("time", location.getTime());
        json.put("locType", location.getLocType());
        json.put("address", location.getAddrStr());
        json.put("country", location.getCountry());
        json.put("province", location.getProvince());
        json.put("city", location.getCity());
        json.put("district", location.getDistrict());
        json.put("street", location.getStreet());
        return json;
    }
}
