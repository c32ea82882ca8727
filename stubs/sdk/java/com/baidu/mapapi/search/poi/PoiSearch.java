// Stand-in for the Baidu search SDK: keyword place search in a city over the shipped place list, answered on the main looper.
package com.baidu.mapapi.search.poi;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters the shipped place list instead of querying Baidu's online service. It keeps the first
 * pageCapacity matches in file order and reports no match as a null list.
 */
public class PoiSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetPoiSearchResultListener listener;

    public static PoiSearch newInstance() { return new PoiSearch(); }

    public void setOnGetPoiSearchResultListener(OnGetPoiSearchResultListener listener) { this.listener = listener; }

    public boolean searchInCity(PoiCitySearchOption option) {
        List<PoiInfo> found = new ArrayList<PoiInfo>();
        for (PoiInfo p : PoiInfo.places()) {
            if (found.size() < option.pageCapacity && p.inCity(option.city) && p.matches(option.keyword)) {
                found.add(p);
            }
        }
        final PoiResult result = new PoiResult(found.isEmpty() ? null : found);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) { listener.onGetPoiResult(result); }
            }
        });
        return true;
    }
}
