/*
 * Turns decoded follow-list responses into lists of FollowModel. getFollowerList reads the
 * "follower_list" entry and getFolloweeList the "followee_list" entry, and each element goes
 * through its own per-entry handler. Both handlers fill the common fields through mapData, and
 * only follower entries also get the "have_followed" flag. A null response or a missing list gives
 * an empty list, and null elements are skipped.
 */
package com.garvino.activites.service;

import android.util.Log;

import com.garvino.activites.models.FollowModel;
import com.garvino.activites.util.ValueDefaultUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FollowDataHandle {

	private static final String Tag = "FollowDataHandle";

	
	/**
	 * Returns a new list in the order of the response's "follower_list"; a null map or a missing
	 * list is logged and leaves it empty.
	 */
	public static List<FollowModel> getFollowerList(Map<String, Object> data) {
		List<FollowModel> dataModels = new ArrayList<FollowModel>();

		if (data == null) {
			Log.e(Tag, "data null my size: " + dataModels.size());
		} else {
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) data
					.get("follower_list");
			if (dataList == null) {
				Log.e(Tag, "datalist null my size: " + dataModels.size());

			} else {
				FollowModel followModel;
				for (Map<String, Object> followData : dataList) {
					followModel = handleDataForFollower(followData);
					if (followModel != null) {
						dataModels.add(followModel);
					}
				}
			}
		}

		return dataModels;
	}

	

	/**
	 * Returns null for a null entry so the caller skips it; otherwise copies the common fields,
	 * then the "have_followed" value, which must be a Boolean or null for the cast.
	 */
	private static FollowModel handleDataForFollower(
			Map<String, Object> followData) {
		FollowModel followModel;
		if (followData == null) {
			followModel = null;
			Log.i(Tag, "no data");
		} else {
			followModel = new FollowModel();
			mapData(followData, followModel);
			followModel.setFollowed((Boolean) followData.get("have_followed"));
			
		}
		return followModel;
	}

	/**
	 * Same walk as getFollowerList, but over "followee_list" and without logging when the data or
	 * the list is absent.
	 */
	public static List<FollowModel> getFolloweeList(Map<String, Object> data) {
		List<FollowModel> dataModels = new ArrayList<FollowModel>();

		if (data != null) {
			List<Map<String, Object>> dataList = (List<Map<String, Object>>) data
					.get("followee_list");
			if (dataList != null) {

				FollowModel followModel;
				for (Map<String, Object> followData : dataList) {
					followModel = handleDataForFollowee(followData);
					if (followModel != null) {
						dataModels.add(followModel);
					}
				}
			}
		}

		return dataModels;
	}

	private static FollowModel handleDataForFollowee(
			Map<String, Object> followData) {
		FollowModel followModel;
		if (followData == null) {
			followModel = null;
			Log.i(Tag, "no data");
		} else {
			for (Map.Entry<String, Object> en : followData.entrySet()) {
			}
			followModel = new FollowModel();
			mapData(followData, followModel);
		}
		return followModel;
	}
	
	private static void mapData(Map<String, Object>  followData , FollowModel followModel) {
		
		String signature = ValueDefaultUtil.getDefaultSignature(
				(String) followData.get("signature"));
		
		// user_id has no default: it must be present and boxed as an Integer, since a missing
		// value fails unboxing and a Long fails the cast; the result is widened to long.
		followModel.setUserID((long)(Integer)followData.get("user_id"));
		followModel.setDisplayName((String) followData.get("display_name"));
		followModel.setSignature(signature);
		followModel.setAvatarUrl((String) followData.get("avatar_url"));
		
	}

	
}
