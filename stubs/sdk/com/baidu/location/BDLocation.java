package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix, which can't be had here: the address and city that
 * Android's Geocoder gave for the fix, each null when it gave none.
 */
public class BDLocation {

    private String addrStr;
    private String city;

    BDLocation(String addrStr, String city) {
        this.addrStr = addrStr;
        this.city = city;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getCity() {
        return city;
    }
}
