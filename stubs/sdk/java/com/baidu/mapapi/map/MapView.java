// Stand-in for the Baidu map SDK: the map view; draws only a plain background, a finger drag moves the map.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class MapView extends View {
    private final BaiduMap map = new BaiduMap();
    private float lastX, lastY;

    public MapView(Context context) { this(context, null); }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFF2EFE9);
    }

    public BaiduMap getMap() { return map; }
    /**
     * These lifecycle calls do nothing in the stub, whereas the Baidu map view pauses, resumes and
     * releases its map rendering.
     */
    public void onResume() { }
    public void onPause() { }
    public void onDestroy() { }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            map.drag(0, 0, 0);
        } else if (action == MotionEvent.ACTION_MOVE) {
            map.drag(1, event.getX() - lastX, event.getY() - lastY);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            map.drag(2, 0, 0);
        } else {
            return super.onTouchEvent(event);
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
