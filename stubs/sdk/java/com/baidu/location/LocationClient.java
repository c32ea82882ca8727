// Stand-in for the Baidu location SDK: stands in for the device's GPS and delivers a fix from a setting.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * The fix comes from the system properties stub.location.lat, .lng, .city, .cityCode, .district, .street,
 * .address (default: Tiananmen, Beijing, city code 131); stub.location=none means no fix. It reaches every
 * registered listener synchronously inside start() and inside requestLocation() while started; with no fix
 * the listeners get an empty location (longitude 0, no address).
 */
public class LocationClient {
    private static BDLocation fix = settingFix();

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started;

    public LocationClient(Context context, LocationClientOption option) { }

    /** Sets the fix every client delivers from now on; null: the device cannot be located. */
    public static void setFix(BDLocation location) { fix = location; }

    /** The fix the system properties give, or null. */
    public static BDLocation settingFix() {
        if ("none".equals(System.getProperty("stub.location"))) {
            return null;
        }
        String city = System.getProperty("stub.location.city", "北京市");
        String district = System.getProperty("stub.location.district", "东城区");
        String street = System.getProperty("stub.location.street", "东长安街");
        return new BDLocation(Double.parseDouble(System.getProperty("stub.location.lat", "39.915119")),
                Double.parseDouble(System.getProperty("stub.location.lng", "116.403963")), city,
                System.getProperty("stub.location.cityCode", "131"), district, street,
                System.getProperty("stub.location.address", city + district + street));
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) { listeners.remove(listener); }

    public void start() {
        if (!started) {
            started = true;
            deliver();
        }
    }

    public void stop() { started = false; }

    /** @return 0 when a fix was delivered, 1 when the client is not started */
    public int requestLocation() {
        if (!started) { return 1; }
        deliver();
        return 0;
    }

    private void deliver() {
        BDLocation location = fix != null ? fix : new BDLocation();
        // A copy: listeners stop the client or unregister themselves while called.
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
