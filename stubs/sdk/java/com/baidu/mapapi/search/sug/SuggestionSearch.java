// Stand-in for the Baidu search SDK: place-name suggestions over the shipped place list, answered on the main looper.
package com.baidu.mapapi.search.sug;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.sug.SuggestionResult.SuggestionInfo;

import java.util.ArrayList;
import java.util.List;

public class SuggestionSearch {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnGetSuggestionResultListener listener;

    public static SuggestionSearch newInstance() { return new SuggestionSearch(); }

    public void setOnGetSuggestionResultListener(OnGetSuggestionResultListener listener) { this.listener = listener; }

    /** Up to ten places whose name or address holds the keyword, those in the option's city first. */
    public boolean requestSuggestion(SuggestionSearchOption option) {
        List<SuggestionInfo> found = new ArrayList<SuggestionInfo>();
        List<SuggestionInfo> elsewhere = new ArrayList<SuggestionInfo>();
        for (PoiInfo p : PoiInfo.places()) {
            if (p.matches(option.keyword)) {
                SuggestionInfo info = new SuggestionInfo();
                info.key = p.name;
                info.city = p.city;
                (p.inCity(option.city) ? found : elsewhere).add(info);
            }
        }
        found.addAll(elsewhere);
        final SuggestionResult result = new SuggestionResult(found.isEmpty() ? null : found.subList(0, Math.min(10, found.size())));
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) { listener.onGetSuggestionResult(result); }
            }
        });
        return true;
    }
}
