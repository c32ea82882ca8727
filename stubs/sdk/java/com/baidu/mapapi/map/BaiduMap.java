// Stand-in for the Baidu map SDK: the map model behind a MapView (status, my-location data, overlays).
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);
        void onMapStatusChange(MapStatus status);
        void onMapStatusChangeFinish(MapStatus status);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private MapStatus status = new MapStatus(new LatLng(39.915119, 116.403963), 12);
    private OnMapStatusChangeListener listener;
    private MyLocationData myLocationData;
    private boolean myLocationEnabled;
    private int mapType = 1;

    BaiduMap() { }

    public void setMapType(int mapType) { this.mapType = mapType; }
    public MapStatus getMapStatus() { return status; }
    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) { this.listener = listener; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }
    public void setMyLocationData(MyLocationData data) { myLocationData = data; }

    /** Moves the map at once; as after the map's animation, the listener hears of it later on the main looper. */
    public void setMapStatus(MapStatusUpdate update) {
        final MapStatus from = status;
        final MapStatus to = new MapStatus(update.status.target != null ? update.status.target : from.target, update.status.zoom);
        status = to;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onMapStatusChangeStart(from);
                    listener.onMapStatusChange(to);
                    listener.onMapStatusChangeFinish(to);
                }
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = new Overlay(options);
        overlays.add(overlay);
        return overlay;
    }

    /** A finger drag on the MapView: phase 0 starts, 1 moves by (dx, dy) pixels, 2 ends. */
    void drag(int phase, float dx, float dy) {
        if (phase == 1) {
            // The centre moves against the finger; at zoom z a pixel spans about 2^(18-z) metres.
            double degrees = Math.pow(2, 18 - status.zoom) / 111320.0;
            LatLng t = status.target;
            status = new MapStatus(new LatLng(t.latitude + dy * degrees,
                    t.longitude - dx * degrees / Math.cos(Math.toRadians(t.latitude))), status.zoom);
        }
        if (listener == null) { return; }
        if (phase == 0) {
            listener.onMapStatusChangeStart(status);
        } else if (phase == 1) {
            listener.onMapStatusChange(status);
        } else {
            listener.onMapStatusChangeFinish(status);
        }
    }
}
