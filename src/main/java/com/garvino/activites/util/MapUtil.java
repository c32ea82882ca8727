package com.garvino.activites.util;

import android.util.DisplayMetrics;
import android.util.Log;

import com.garvino.activites.Root;

/**
 * Static map pictures, served by the app's server under "staticmap".
 */
public class MapUtil {
	private static final String TAG = "MapUtil";

	/**
	 * URL of a map picture centred on, and marking, the point; screen wide and 120dp high, asked at
	 * half size with scale=2 and the width capped at 2048 px. Null when the point is unknown.
	 */
	public static String getStaticMapImageUrl(Double longitude, Double latitude) {
		if (longitude == null || latitude == null) {
			return null;
		}
		Root root = Root.getInstance();
		DisplayMetrics metrics = root.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = ViewUtil.getPixFromDp(root, 120);
		if (width > 2048) {
			height = (int) (height * 2048.0 / width);
			width = 2048;
		}
		String point = longitude + "," + latitude;
		String url = root.getServerUrl() + "staticmap?center=" + point + "&width=" + width / 2
				+ "&height=" + height / 2 + "&zoom=18&scale=2&markers=" + point;
		Log.d(TAG, url);
		return url;
	}
}
