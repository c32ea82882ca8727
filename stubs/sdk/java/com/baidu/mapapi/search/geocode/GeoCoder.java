// Stand-in for the Baidu search SDK: reverse geocoding over the shipped place list, answered on the main looper.
package com.baidu.mapapi.search.geocode;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Answers from the shipped place list with an equirectangular distance instead of querying Baidu's
 * online service. The listener is read only when the posted callback runs, so one set just after
 * the call still gets the result. A null point gives an empty address and an empty list.
 */
public class GeoCoder {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetGeoCoderResultListener listener;

    public static GeoCoder newInstance() { return new GeoCoder(); }

    public void setOnGetGeoCodeResultListener(OnGetGeoCoderResultListener listener) { this.listener = listener; }

    /** The address is the nearest place's within 3 km ("" if none); the POI list holds the places within 1 km, nearest first. */
    public boolean reverseGeoCode(ReverseGeoCodeOption option) {
        final LatLng point = option.location;
        List<PoiInfo> near = new ArrayList<PoiInfo>();
        String address = "";
        if (point != null) {
            PoiInfo nearest = null;
            for (PoiInfo p : PoiInfo.places()) {
                double d = metres(point, p.location);
                if (d <= 1000) { near.add(p); }
                if (d <= 3000 && (nearest == null || d < metres(point, nearest.location))) {
                    nearest = p;
                }
            }
            Collections.sort(near, new Comparator<PoiInfo>() {
                @Override
                public int compare(PoiInfo a, PoiInfo b) {
                    return Double.compare(metres(point, a.location), metres(point, b.location));
                }
            });
            address = nearest == null ? "" : nearest.city + nearest.address;
        }
        final ReverseGeoCodeResult result = new ReverseGeoCodeResult(address, near);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) { listener.onGetReverseGeoCodeResult(result); }
            }
        });
        return true;
    }

    private static double metres(LatLng a, LatLng b) {
        double x = Math.toRadians(b.longitude - a.longitude) * Math.cos(Math.toRadians((a.latitude + b.latitude) / 2));
        double y = Math.toRadians(b.latitude - a.latitude);
        return Math.sqrt(x * x + y * y) * 6371000;
    }
}
