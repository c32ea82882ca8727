/*
 * Shared values: a one-hour cache refresh interval in milliseconds and an image directory on
 * external storage.
 */
package com.garvino.activites.constant;

import android.os.Environment;

public class Constants {
	public static final long REFRESH_INTERVAL = 1000 * 60 *60;
	public static final String STORE_DIR = Environment.getExternalStorageDirectory() + "/ComeOn/Image/";
	
}
