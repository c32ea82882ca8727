/*
 * Sends activity and follow requests through CommonUtil with JSON-streamed bodies and hands each
 * response to the caller's JsonResponseHandler. kickOut and flagPigeon put the activity id into a
 * URL template and send the user-id array under "user_ids": kickOut as a PUT to the joins path and
 * flagPigeon as a POST. followOne POSTs a single followee id to a fixed path.
 */
package com.garvino.activites.util;

import com.loopj.android.http.RequestParams;
import com.garvino.activites.extend.JsonResponseHandler;

import org.json.JSONArray;

public class SendRequestUtil {
	private static final String ACTIVITY_JOIN_URL = "activity/{activity_id}/joins";
	private static final String PLACEHOLDER_ACTIVITY_ID = "{activity_id}";
	private static final String PARAM_USER_IDS = "user_ids";
	
	public static void kickOut(String activityId, JSONArray userIds, JsonResponseHandler jsonResponseHandler) {
		// Replaces the placeholder, so activity id 42 gives activity/42/joins.
		String url = ACTIVITY_JOIN_URL.replace(PLACEHOLDER_ACTIVITY_ID, activityId);
		RequestParams params = new RequestParams();
		// The array is stored as one string value holding its JSON text, so [3,5] becomes "[3,5]".
		params.put(PARAM_USER_IDS, userIds.toString());
		params.setUseJsonStreamer(true);
		CommonUtil.sendPutRequest(url, params, jsonResponseHandler);
	}
	
	private static final String REQUEST_URL_FLAG_PIGEON  = "activity/{activity_id}/quited_ratings";
	
	public static void flagPigeon (String activityId, JSONArray userIds, JsonResponseHandler jsonResponseHandler) {
		String url = REQUEST_URL_FLAG_PIGEON.replace(PLACEHOLDER_ACTIVITY_ID, activityId);
		RequestParams params = new RequestParams();
		params.put(PARAM_USER_IDS, userIds.toString());
		params.setUseJsonStreamer(true);
		CommonUtil.sendPostRequest(url, params, jsonResponseHandler);
	}
	
	private static final String URL_FOLLOW_ONE = "me/followee";
	private static final String PARAM_FOLLOW_ID = "followee_id";
	
	public static void followOne(Long followId, JsonResponseHandler responseHandler) {
		RequestParams params = new RequestParams();
		params.put(PARAM_FOLLOW_ID, followId);
		params.setUseJsonStreamer(true);
		CommonUtil.sendPostRequest(URL_FOLLOW_ONE, params, responseHandler);
	}
}
