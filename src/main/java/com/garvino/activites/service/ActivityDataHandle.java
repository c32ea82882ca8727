/*
 * Converts maps decoded from server JSON into UserModel, ActivityModel and JoinerModel objects.
 * Small converters turn loose values into String, Long, Integer, Boolean or Date, using "" for
 * missing strings and null for missing or unparseable numbers. handleDataForOneActivity is the
 * main path: it fills scalar fields, then coordinates, joiners with the creator moved first,
 * quick-join guests, quitters and follower ids. List builders return null, not an empty list, when
 * the input map or its list entry is absent.
 */
package com.garvino.activites.service;

import android.util.Log;

import com.google.common.base.MoreObjects;
import com.google.common.primitives.Doubles;
import com.google.common.primitives.Ints;
import com.garvino.activites.Root;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.CollectionsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ActivityDataHandle {

    public static final String KEY_ACTIVITIES = "activities";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_AVATAR_URL = "avatar_url";
    public static final String KEY_IS_FRIEND = "is_friend";
    public static final String KEY_JOIN_ID = "join_id";
    public static final String KEY_ACTIVITY_ID = "activity_id";
    public static final String KEY_ACTIVITY_TITLE = "title";
    public static final String KEY_ACTIVITY_DESCRIPTION = "description";
    public static final String KEY_ACTIVITY_CREATOR = "creator";
    public static final String KEY_ACTIVITY_FOLLOWERS = "followers";
    public static final String KEY_ACTIVITY_ADDRESS = "address";
    public static final String KEY_ACTIVITY_DETAIL_ADDRESS = "poi_address";
    public static final String KEY_ACTIVITY_COORDINATES = "coordinates";
    public static final String KEY_ACTIVITY_CREATE_TIME = "create_time";
    public static final String KEY_ACTIVITY_START_TIME = "start_time";
    public static final String KEY_ACTIVITY_END_TIME = "end_time";
    public static final String KEY_ACTIVITY_JOINS = "joins";
    public static final String KEY_ACTIVITY_QUITS = "quited";
    public static final String KEY_ACTIVITY_LOCATION = "loc";
    public static final String KEY_ACTIVITY_JOIN_START_TIME = "join_open_time";
    public static final String KEY_JOIN_OPEN = "join_open";
    public static final String KEY_NEED_SIGN_IN = "need_sign_in";
    public static final String KEY_NICK_NAME = "nick_name";
    public static final String KEY_COUNT_PARTICIPANTS = "count_participants";
    public static final String KEY_MAX_PARTICIPANTS = "max_participants";
    public static final String KEY_FEE_TYPE = "fee_type";
    public static final String KEY_FEE_VALUE = "fee_value";
    public static final String KEY_MOBILE_VISIBLE = "mobile_visible";
    public static final String KEY_FRIEND_VISIBLE = "friend_visible";
    public static final String KEY_PUBLIC_VISIBLE = "public_visible";
    public static final String KEY_PHONENUM = "mobile";

    /**
     * Keys for the rating id lists, which are read as Integer lists and converted to Long.
     */
    private static final String KEY_GOOD_RATING = "good_ratings";
    private static final String KEY_BAD_RATING = "bad_ratings";

    public static final String KEY_TAGS = "tags";
    public static final String KEY_SINCERITY_NO = "sincerity";
    public static final String KEY_IS_QUITED_RATING = "is_quited_rating";
    public static final String KEY_SIGNATURE = "signature";
    public static final String KEY_QUITED_ID = "quited_id";
    public static final String KEY_VERSION = "version";
    private static final String Tag = "ActivityDataHandle";
    public static final String KEY_QUITED_RATING = "quited_ratings";
    public static final String KEY_SEX = "sex";
    public static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * Null data or user leaves the user untouched. Missing string keys become "" and a missing or
     * unparseable user id becomes null. The joiner and quitter parsers reuse this, then overwrite
     * the id and nick name.
     */
    public static void handleResponseForOneUser(Map<String, Object> data, UserModel user) {
        if (data == null || user == null) return;
        user.setUserId(getLongValue(data.get(KEY_USER_ID)));
        user.setNickName(getStringValue(data.get(KEY_DISPLAY_NAME)));
        user.setSignature(getStringValue(data.get(KEY_SIGNATURE)));
        user.setGender(getStringValue(data.get(KEY_SEX)));
        user.setAvatarUrl(getStringValue(data.get(KEY_AVATAR_URL)));
    }

    /**
     * Null maps to "" rather than "null"; any other value uses its string form, e.g. Integer 5
     * becomes "5".
     */
    private static String getStringValue(Object data) {
        return data == null ? "" : String.valueOf(data);
    }

    /**
     * A Long passes through unchanged; anything else is parsed from its string form, e.g. Integer
     * 42 gives "42" and then 42L. Double 1.5 gives "1.5", which fails to parse, is logged and
     * yields null.
     */
    private static Long getLongValue(Object data) {
        {
            Long value = null;
            try {
                if (data == null)
                    return null;
                if (data instanceof Long) {
                    return (Long) data;
                }

                String stringValue = getStringValue(data);
                if (stringValue == null) return null;
                value = Long.valueOf(stringValue);
            } catch (Exception exception) {
                Log.e(Tag, "Parse String to Long error!", exception);
            }
            return value;
        }
    }

    /**
     * Same approach for Integer: a Long 3000000000 becomes "3000000000", which is out of int
     * range, so the parse fails, is logged and gives null.
     */
    private static Integer getIntegerValue(Object data) {
        Integer value = null;
        try {
            if (data == null)
                return null;
            if (data instanceof Integer) {
                return (Integer) data;
            }
            String stringValue = getStringValue(data);
            if (stringValue == null) return null;
            value = Integer.valueOf(stringValue);
        } catch (Exception exception) {
            Log.e(Tag, "Parse String to Integer error!", exception);
        }
        return value;
    }

    /**
     * Boolean.valueOf(String) is true only for "true" in any letter case, so values such as 1 or
     * "yes" give false rather than null.
     */
    private static Boolean getBooleanValue(Object data) {
        Boolean value = null;
        try {
            if (data == null)
                return null;
            if (data instanceof Boolean) {
                return (Boolean) data;
            }
            value = Boolean.valueOf(getStringValue(data));
        } catch (Exception exception) {
            Log.e(Tag, "Parse String to Integer error!", exception);
        }
        return value;
    }

    // Timestamps arrive in seconds
    private static Date getDateValue(Object data) {
        // Seconds are multiplied into milliseconds, e.g. 90 becomes a Date 90,000 ms after the
        // epoch; a missing or unparseable value gives null.
        return getLongValue(data) == null ? null : new Date(getLongValue(data) * 1000L);
    }

    /**
     * Each entry under the given key becomes a UserModel; a null entry still yields a model with
     * its default fields, because handleResponseForOneUser returns early on null.
     */
    public static List<UserModel> handleDataForUserList(Map<String, Object> data, String key) {
        List<UserModel> resultList = null;
        if (data != null) {
            List<Map<String, Object>> userList = (List<Map<String, Object>>) data.get(key);
            if (userList != null) {
                resultList = new ArrayList<UserModel>();
                for (Map<String, Object> userData : userList) {
                    UserModel user = new UserModel();
                    handleResponseForOneUser(userData, user);
                    if (user != null) resultList.add(user);
                }
            }
        }
        return resultList;
    }


    /**
     * Reads the list under "activities"; null entries are dropped because handleDataForOneActivity
     * returns null for them.
     */
    public static List<ActivityModel> handleDataForActivityList(Map<String, Object> data) {
        List<ActivityModel> resultList = null;
        if (data != null) {
            List<Map<String, Object>> activityList = (List<Map<String, Object>>) data.get(KEY_ACTIVITIES);
            if (activityList != null) {
                resultList = new ArrayList<ActivityModel>();
                for (Map<String, Object> activityData : activityList) {
                    ActivityModel activityModel = handleDataForOneActivity(activityData);
                    if (activityModel != null) resultList.add(activityModel);
                }
            }
        }
        return resultList;
    }

    /**
     * Expects "poi_address", "cover_urls" and "joins" to be present, since they are dereferenced
     * without a null check. The other entries may be absent and fall back to "", null or 0 as
     * noted below.
     */
    public static ActivityModel handleDataForOneActivity(Map<String, Object> activityData) {
        if (activityData == null)
            return null;
        ActivityModel result = new ActivityModel();
        result.setActivityId(getStringValue(activityData.get(KEY_ACTIVITY_ID)));
        result.setTitle(getStringValue(activityData.get(KEY_ACTIVITY_TITLE)));
        result.setDescription(getStringValue(activityData.get(KEY_ACTIVITY_DESCRIPTION)));
        result.setAddress(getStringValue(activityData.get(KEY_ACTIVITY_ADDRESS)));
        result.setDetailAddress(activityData.get(KEY_ACTIVITY_DETAIL_ADDRESS).toString());
        result.setCreateTime(getDateValue(activityData.get(KEY_ACTIVITY_CREATE_TIME)));
        result.setStartTime(getDateValue(activityData.get(KEY_ACTIVITY_START_TIME)));
        result.setEndTime(getDateValue(activityData.get(KEY_ACTIVITY_END_TIME)));
        result.setJoinStartTime(getDateValue(activityData.get(KEY_ACTIVITY_JOIN_START_TIME)));
        result.setJoinCount(getIntegerValue(activityData.get(KEY_COUNT_PARTICIPANTS)));
        // Max participants defaults to 0; join count may still be null here and is settled after
        // the joiners are parsed.
        result.setMaxJoin(MoreObjects.firstNonNull(getIntegerValue(activityData.get(KEY_MAX_PARTICIPANTS)), 0));
        result.setJoinOpen(getBooleanValue(activityData.get(KEY_JOIN_OPEN)));
        result.setNeedSignIn(getBooleanValue(activityData.get(KEY_NEED_SIGN_IN)));
        result.setCreatorId(getLongValue(activityData.get(KEY_ACTIVITY_CREATOR)));
        result.setFeeType(getIntegerValue(activityData.get(KEY_FEE_TYPE)));
        result.setFeeValue(getIntegerValue(activityData.get(KEY_FEE_VALUE)));
        result.setMobileVisible(getBooleanValue(activityData.get(KEY_MOBILE_VISIBLE)));
        result.setPhoneNum(getStringValue(activityData.get(KEY_PHONENUM)));
        result.setFriendVisible(getBooleanValue(activityData.get(KEY_FRIEND_VISIBLE)));
        result.setPublicVisible(getBooleanValue(activityData.get(KEY_PUBLIC_VISIBLE)));
        result.setTags((List<String>) activityData.get(KEY_TAGS));
        result.setGoodRatings(CollectionsUtil.convertIntegerToLong((List<Integer>) activityData.get(KEY_GOOD_RATING)));
        result.setBadRatings(CollectionsUtil.convertIntegerToLong((List<Integer>) activityData.get(KEY_BAD_RATING)));
        // Sincerity is cast directly, so it must be an Integer or absent; absent gives 0.
        Integer sincerity = MoreObjects.firstNonNull((Integer) activityData.get(KEY_SINCERITY_NO), 0);
        result.setSincerityNo(sincerity);
        // A missing version gives String.valueOf(null) = "null", which tryParse rejects, so it
        // becomes 0; 7 becomes "7" and then 7.
        result.setVersion(MoreObjects.firstNonNull(Ints.tryParse(String.valueOf(activityData.get(KEY_VERSION))), 0));
        // A missing followee id is stored as the literal string "null", not as null.
        result.setFriendId(String.valueOf(activityData.get("followee_id")));
        result.setFriendName((String) activityData.get("followee_nick_name"));
        result.setFriendAvatarURL((String) activityData.get("followee_avatar_url"));
        result.setType(Ints.tryParse(String.valueOf(activityData.get("followee_activity_relation_type"))));
        // Distance is parsed from the string form, so 1.25 stays 1.25 and a missing value becomes
        // null.
        result.setDistance(Doubles.tryParse(String.valueOf(activityData.get("distance"))));
        List<String> cover_urls = (List<String>) activityData.get("cover_urls");
        // An empty cover list gets one "" entry, so covers always have at least one element; this
        // changes the list inside the input map.
        if (cover_urls.isEmpty()) {
            cover_urls.add("");
        }
        result.setCovers(cover_urls);

        result.setQuitRatingList((List) activityData.get(KEY_QUITED_RATING));
        // Coordinates are set only when loc.coordinates holds exactly two numbers.
        handleDataForCoordinate(activityData, result);

        // Must run after setCreatorId, because handleDataForJoiner compares each joiner id with
        // the creator id to find and mark the creator.
        List<Map<String, Object>> joinIdList = (List<Map<String, Object>>) activityData.get(KEY_ACTIVITY_JOINS);
        List<JoinerModel> joinList = handleDataForJoiner(result, joinIdList);
        result.setJoinList(joinList);
        // The reported count is kept only when it exceeds the listed joiners: a count of 10 with 3
        // entries stays 10, while 2 or null with 3 entries becomes 3.
        if (result.getJoinCount() == null || result.getJoinCount() <= joinIdList.size()) {
            result.setJoinCount(joinIdList.size());
        }

        // Quick joins map an id to a name/contact map. They are appended after the regular joiners
        // with user id -1 and a guest avatar under the server base URL, and are not included in
        // the join count already computed.
        Map<String, Object> quickJoins = (Map<String, Object>) activityData.get("quick_joins");
        if (quickJoins != null) {
            for (Map.Entry<String, Object> quickJoinEntry : quickJoins.entrySet()) {
                JoinerModel j = new JoinerModel();
                j.setUserId(-1L);
                j.setQuickJoin(true);
                j.setQuickJoinId(quickJoinEntry.getKey());
                Map<String, String> value = (Map<String, String>) quickJoinEntry.getValue();
                j.setNickName(value.get("name"));
                j.setContact(value.get("contact"));
                j.setAvatarUrl(Root.getInstance().getServerUrl() + "images/guest_avatar.png");
                joinList.add(j);
            }
        }
        // Each name becomes a joiner that carries only a nick name and the shared avatar; its user
        // id is left unset.
        List<String> jointNames = MoreObjects.firstNonNull((List<String>) activityData.get("quick_join_names"), new ArrayList<String>());
        for (String jointName : jointNames) {
            JoinerModel j = new JoinerModel();
            j.setNickName(jointName);
            j.setAvatarUrl((String) activityData.get("quick_join_avatar"));
            joinList.add(j);
        }

        // Quitters come from "quited"; if that key is absent, the quit list is null.
        List<Map<String, Object>> quitIdList = (List<Map<String, Object>>) activityData.get(KEY_ACTIVITY_QUITS);
        List<JoinerModel> quitList = handleDataForQuited(quitIdList);
        result.setQuitList(quitList);
        // Follower ids are copied with null entries removed.
        List<Integer> followerDataList = (List<Integer>) activityData.get(KEY_ACTIVITY_FOLLOWERS);
        List<Integer> followerIdList = handleDataForFollowerIdList(followerDataList);
        result.setFollowIdList(followerIdList);
        return result;


    }

    /**
     * Nothing changes when the loc map is absent; index 0 becomes X and index 1 becomes Y.
     */
    private static void handleDataForCoordinate(Map<String, Object> activityData, ActivityModel activityModel) {
        if (activityData != null) {
            Map<String, Object> locationMap = (Map<String, Object>) activityData.get(KEY_ACTIVITY_LOCATION);
            if (locationMap != null) {
                List<Number> coordinates = (List<Number>) locationMap.get(KEY_ACTIVITY_COORDINATES);
                if (coordinates != null && coordinates.size() == 2) {
                    activityModel.setXCoordinate(coordinates.get(0).doubleValue());
                    activityModel.setYCoordinate(coordinates.get(1).doubleValue());
                }
            }
        }
    }

    /**
     * While the model has no creator, the first joiner whose id equals the creator id is marked
     * and stored as the creator, so the creator id must be non-null in that case. The swap puts
     * the creator at index 0 and appends the displaced joiner: A, B, C with creator C becomes C,
     * B, A.
     */
    private static List<JoinerModel> handleDataForJoiner(ActivityModel result, List<Map<String, Object>> joinerList) {
        if (joinerList == null) return null;
        List<JoinerModel> resultList = new ArrayList<JoinerModel>();
        for (int i = 0; i < joinerList.size(); i++) {
            Map<String, Object> joiner = joinerList.get(i);
            JoinerModel joinerModel = new JoinerModel();
            handleResponseForOneJoiner(joiner, joinerModel);
            if (result.getCreator() == null && result.getCreatorId().equals(joinerModel.getUserId())) {
                joinerModel.setCreator(true);
                result.setCreator(joinerModel);
                // Move the creator to the front of the list
                if (resultList.size() > 0) {
                    JoinerModel temp = joinerModel;
                    joinerModel = resultList.get(0);
                    resultList.set(0, temp);
                }
            }
            resultList.add(joinerModel);
        }
        return resultList;
    }


    /**
     * Starts from the shared user fields, then replaces the id with join_id and the display name
     * with nick_name. Quit-rating is set only when its key is present, so the model default is
     * otherwise kept.
     */
    private static void handleResponseForOneJoiner(Map<String, Object> data, JoinerModel joiner) {
        handleResponseForOneUser(data, joiner);
        joiner.setUserId(getLongValue(data.get(KEY_JOIN_ID)));
        joiner.setFriend(getBooleanValue(data.get(KEY_IS_FRIEND)));
        joiner.setNickName(getStringValue(data.get(KEY_NICK_NAME)));
        if (data.get(KEY_IS_QUITED_RATING) != null) {
            joiner.setQuitedRating(getBooleanValue(data.get(KEY_IS_QUITED_RATING)));
        }
    }

    /**
     * Same walk as handleDataForJoiner but without creator handling, so the input order is
     * preserved.
     */
    private static List<JoinerModel> handleDataForQuited(List<Map<String, Object>> joinerList) {
        if (joinerList == null) return null;
        List<JoinerModel> resultList = new ArrayList<JoinerModel>();
        for (int i = 0; i < joinerList.size(); i++) {
            Map<String, Object> joiner = joinerList.get(i);
            JoinerModel joinerModel = new JoinerModel();
            handleResponseForOneQuited(joiner, joinerModel);
            resultList.add(joinerModel);
        }
        return resultList;
    }

    /**
     * Mirrors handleResponseForOneJoiner, but takes the user id from quited_id.
     */
    private static void handleResponseForOneQuited(Map<String, Object> data, JoinerModel quitedModel) {
        handleResponseForOneUser(data, quitedModel);
        quitedModel.setUserId(getLongValue(data.get(KEY_QUITED_ID)));
        quitedModel.setFriend(getBooleanValue(data.get(KEY_IS_FRIEND)));
        quitedModel.setNickName(getStringValue(data.get(KEY_NICK_NAME)));
        if (data.get(KEY_IS_QUITED_RATING) != null) {
            quitedModel.setQuitedRating(getBooleanValue(data.get(KEY_IS_QUITED_RATING)));
        }
    }

    /**
     * Null input gives null; otherwise a copy with null ids skipped.
     */
    private static List<Integer> handleDataForFollowerIdList(List<Integer> followerList) {
        if (followerList == null) return null;
        List<Integer> resultList = new ArrayList<>();
        for (int i = 0; i < followerList.size(); i++) {
            Integer followerId = followerList.get(i);
            if (followerId != null) resultList.add(followerId);
        }
        return resultList;
    }
}
