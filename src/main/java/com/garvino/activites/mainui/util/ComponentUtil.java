/*
 * Static helpers for UI screens: one opens the activity detail screen for a tapped list row, the
 * other gates an action on a stored profile and sends unregistered users to phone binding.
 */
package com.garvino.activites.mainui.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;

import com.garvino.activites.BindPhoneNumberActivity;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.ProjectUtil;

import java.util.Map;

public class ComponentUtil {

	/**
	 * 推荐列表中 点击事件触发显示对应活动的详情
	 * 
	 * @param activity
	 * @param parent
	 * @param position
	 */
	public static void goToActivityDetail(Activity activity,
			AdapterView<?> parent, int position) {
		Intent intent = new Intent(activity, ActivityDetailActivity.class);
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) parent.getAdapter()
				.getItem(position);
		if (map != null) {
			// The row map supplies "activity_id". A missing "activity_version" becomes the string
			// "null" through String.valueOf.
			String activityId = (String) map.get("activity_id");
			String activity_version =String.valueOf( map.get("activity_version"));
			intent.putExtra("com.garvino.laipa.activityId", activityId);
			intent.putExtra("activity_version", activity_version);
			activity.startActivity(intent);
		}
	}

	/**
	 * 判断用户是否注册。
	 * 
	 * @param context
	 * @return true 已注册， false 未注册。
	 */
	public static boolean checkRegiseter(Context context) {//检查是否注册，没注册就转到注册页面
		UserModel user = ProjectUtil.getProfile(context);
		// A missing profile counts as unregistered: BindPhoneNumberActivity is started here and
		// false is returned, so callers only skip their own action.
		if (user == null) {
			Intent intent = new Intent(context,
					BindPhoneNumberActivity.class);
			context.startActivity(intent);
			return false;
		}else{

		return true;
		}
	}
}
