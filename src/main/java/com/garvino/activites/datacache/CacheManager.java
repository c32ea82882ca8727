/*
 * Decides whether a screen's cached data is due for a refresh, from a timestamp stored under the
 * screen's tag in the cache preferences.
 */
package com.garvino.activites.datacache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.garvino.activites.constant.Constants;
import com.garvino.activites.util.ProjectUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheManager {
	/**
	 * Returns false at once for a hidden screen. Otherwise it returns true when no stamp is stored
	 * or the stamp is more than an hour old, and writes no stamp on those paths.
	 */
	public static boolean refreshManage(Context context,String Tag, boolean isHidden){
		boolean refresh = false;
		Log.d(Tag, "isHidden: " + isHidden);
		if(!isHidden){
			SharedPreferences dataCache = ProjectUtil.getCacheSharePre(context);
			final SharedPreferences.Editor editor = dataCache.edit();
			String lastRefreshString = dataCache.getString(Tag, "");
			if(lastRefreshString.equals("")) {
				refresh = true;
			} else {
				try {
					// The stamp holds date and time (ProjectUtil.updateCacheEditor). Example: last
					// 2015-03-08 10:00:00 and now 2015-03-08 11:00:01 gives 3,601,000 ms, above the interval.
					Date lastRefresh = new SimpleDateFormat(ProjectUtil.CACHE_TIME_FORMAT).parse(lastRefreshString);
					Date now = new Date();
					long diff = (now.getTime() - lastRefresh.getTime());
					if (diff > Constants.REFRESH_INTERVAL) {
						Log.e(Tag, "time interval: " + diff);
						Log.e(Tag, "last refresh: " + lastRefreshString);
						refresh = true;
					}
				} catch (ParseException e) {
					// An unparsable stamp is overwritten with the current time and the call
					// returns false, so the next refresh falls an hour later.
					editor.putString(Tag, new SimpleDateFormat(ProjectUtil.CACHE_TIME_FORMAT).format(new Date())).apply();
					e.printStackTrace();
				}
			}
		}
		return refresh;
	}
}
