// Stand-in for the Baidu location SDK: the options a LocationClient is made with.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }

    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private String coorType, prodName;
    private int scanSpan;
    private boolean needAddress;

    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public void setCoorType(String type) { coorType = type; }
    public void setScanSpan(int millis) { scanSpan = millis; }
    public void setProdName(String name) { prodName = name; }
    public void setIsNeedAddress(boolean need) { needAddress = need; }
}
