/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one location
 * result, made from an Android fix.
 */
package com.baidu.location;

import android.location.Address;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A location result: a fix with its source type and optional address, or a failure type alone.
 */
public class BDLocation {
    /** Fix from GPS. */
    public static final int TypeGpsLocation = 61;
    /** No fix could be obtained (no provider fix, or no location permission). */
    public static final int TypeCriteriaException = 62;
    /** Fix from the offline cache (not produced by the stand-in). */
    public static final int TypeOffLineLocation = 66;
    /** Fix from the network provider (cell / Wi-Fi). */
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private double latitude;
    private double longitude;
    private float radius;
    private String time;
    private Address address;

    /** A failure of this type, without a fix. */
    BDLocation(int locType) {
        this.locType = locType;
    }

    /** A fix of this type. */
    BDLocation(int locType, Location fix) {
        this.locType = locType;
        this.latitude = fix.getLatitude();
        this.longitude = fix.getLongitude();
        this.radius = fix.getAccuracy();
        this.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
    }

    /** The address found for the fix. */
    void setAddress(Address address) {
        this.address = address;
    }

    /** Source of the fix, or the failure code. */
    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy radius in metres. */
    public float getRadius() {
        return radius;
    }

    /** Fix time as "yyyy-MM-dd HH:mm:ss" (local time); null for a failure. */
    public String getTime() {
        return time;
    }

    /** The full address (first address line); null without an address. */
    public String getAddrStr() {
        return address == null ? null : address.getAddressLine(0);
    }

    public String getCountry() {
        return address == null ? null : address.getCountryName();
    }

    public String getProvince() {
        return address == null ? null : address.getAdminArea();
    }

    public String getCity() {
        return address == null ? null : address.getLocality();
    }

    public String getDistrict() {
        return address == null ? null : address.getSubLocality();
    }

    public String getStreet() {
        return address == null ? null : address.getThoroughfare();
    }
}
