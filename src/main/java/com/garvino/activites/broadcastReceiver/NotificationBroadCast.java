/*
 * Refreshes the activity notification through ActivityNotification.setNotification, using the
 * receiving context, whenever a broadcast it is registered for arrives.
 */
package com.garvino.activites.broadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvino.activites.notification.ActivityNotification;

public class NotificationBroadCast extends BroadcastReceiver {
	private static final String Tag = "NotificationBroadCast";
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(Tag, "on receive broadcast");
		ActivityNotification.setNotification(context);
	}
}
