/*
 * Maps a decoded user-profile response into a UserModel. Identity and profile strings come from
 * the top level, while counters, the follow flag and the follower and followee ids come from the
 * nested "details" map. Missing strings become "", missing counters 0 and a missing flag false, so
 * callers see defaults instead of nulls for those fields. Only a null response map returns null.
 */
package com.garvino.activites.service;

import com.google.common.base.MoreObjects;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.ValueDefaultUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserDataHandle {

	private static final String Tag = "UserDataHandle";

	public static UserModel getUser(Map<String, Object> data) {
		UserModel user;

		if (data == null) {
			user = null;
		} else {
			user = new UserModel();

			// A missing "details" map is replaced by an empty one, so the reads below fall back to
			// their defaults.
			Map<String,Object> details = MoreObjects.firstNonNull(
					(Map<String,Object>) data.get("details"),
					new HashMap<String, Object>());

			if (details != null) {
				user.setHaveFollowed(MoreObjects.firstNonNull(
						(Boolean) details.get("have_followed"), false));
				user.setCreate_activities_num(MoreObjects.firstNonNull(
						(Integer) details.get("create_activities_num"), 0));
				user.setJoin_activities_num(MoreObjects.firstNonNull(
						(Integer) details.get("join_activities_num"), 0));
				user.setQuit_activities_num(MoreObjects.firstNonNull(
						(Integer) details.get("quit_activities_num"), 0));
				user.setPositive_comment_num(MoreObjects.firstNonNull(
						(Integer) details.get("positive_comment_num"), 0));
				user.setNegative_comment_num(MoreObjects.firstNonNull(
						(Integer) details.get("negative_comment_num"), 0));
			}

			// Ids arrive as Integers and are kept as text, so [7, 12] becomes ["7", "12"].
			List<String> followers = new ArrayList<String>();
			List<Integer> follower_list = MoreObjects.firstNonNull(
					(List<Integer>) details.get("follower_list"),
					new ArrayList<Integer>());
			for (Integer i : follower_list) {
				followers.add(String.valueOf(i));
			}
			user.setFollowers(followers);

			List<String> followees = new ArrayList<String>();
			List<Integer> followee_list = MoreObjects.firstNonNull(
					(List<Integer>) details.get("followee_list"),
					new ArrayList<Integer>());
			for (Integer i : followee_list) {
				followees.add(String.valueOf(i));
			}
			user.setFollowees(followees);

			Date birthday = null;
			// Birthday is converted only when it is present and not the empty string, and then it
			// must be an Integer for the cast; otherwise it stays null.
			if (data.get("birthday") != null && !"".equals(data.get("birthday"))) {
				birthday = ValueDefaultUtil
						.getDefaultBirthday((Integer) data.get("birthday"));
			}

			// user_id has no default: it must be present and an Integer, which is then widened to
			// long.
			user.setUserId((long) (Integer) data.get("user_id"));
			user.setNickName(MoreObjects.firstNonNull(
					(String) data.get("display_name"), ""));
			user.setSignature(MoreObjects.firstNonNull(
					(String) data.get("signature"), ""));
			user.setAvatarUrl(MoreObjects.firstNonNull(
					(String) data.get("avatar_url"), ""));
			user.setMobile(MoreObjects.firstNonNull((String) data.get("mobile"),
					""));
			user.setGender(MoreObjects.firstNonNull((String) data.get("sex"),
					""));
			user.setAddress(MoreObjects.firstNonNull(
					(String) data.get("place_lived"), ""));
			user.setBirthday(birthday);
			user.setSincerityNo(MoreObjects.firstNonNull((Integer)data.get("sincerity"), 0));
		}

		return user;
	}
}
