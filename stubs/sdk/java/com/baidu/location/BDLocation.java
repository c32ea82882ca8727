// Stand-in for the Baidu location SDK: one position fix with its address; the empty fix means "not located".
package com.baidu.location;

public class BDLocation {
    private double latitude, longitude;
    private float radius, direction;
    private String city, cityCode, district, street, addrStr;

    /** The empty fix: longitude 0 and no address. */
    public BDLocation() { }

    public BDLocation(double latitude, double longitude, String city, String cityCode, String district, String street, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.city = city;
        this.cityCode = cityCode;
        this.district = district;
        this.street = street;
        this.addrStr = addrStr;
    }

    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public float getDirection() { return direction; }
    public boolean hasAddr() { return addrStr != null; }
    public String getAddrStr() { return addrStr; }
    public String getCity() { return city; }
    public String getCityCode() { return cityCode; }
    public String getDistrict() { return district; }
    public String getStreet() { return street; }
}
