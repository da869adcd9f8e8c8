/*
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the receiver
 * of location results.
 */
package com.baidu.location;

/**
 * Receives each result of a started LocationClient, on the main thread.
 */
public abstract class BDAbstractLocationListener {

    /** A fix, or a failure whose getLocType() is not a success type. */
    public abstract void onReceiveLocation(BDLocation location);
}
