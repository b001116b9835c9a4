package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's listener, which can't be had here. The location is null
 * when the device has no fix.
 */
public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
