package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's options, which can't be had here. Android's fix is taken as
 * it comes, so only the address option changes anything.
 */
public class LocationClientOption {

    public enum LocationMode {
        Hight_Accuracy
    }

    boolean isNeedAddress;

    public void setLocationMode(LocationMode mode) {
    }

    public void setCoorType(String coorType) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
        this.isNeedAddress = isNeedAddress;
    }
}
