/*
 * Parses the "activities" list of a response map into FindActivityModel objects, with one parser
 * for friend-feed entries and one for nearby entries. Both list methods return null when the map
 * or its list is missing, and they skip null entries. The friend parser derives follower and join
 * counts from list sizes and stamps the start time with the current time. The nearby parser takes
 * counts from explicit count fields and stores follower ids as strings.
 */
package com.garvino.activites.service;

import android.util.Log;

import com.garvino.activites.models.FindActivityModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class FindActivityDataHandle {
    private static final String Tag = "FindActivityDataHandle";

    /**
     * Each entry must contain followee_id, followee_activity_relation_type, cover_urls, followers
     * and joins, or parsing throws.
     */
    public static List<FindActivityModel> getFriendActivityList(Map<String, Object> data) {
        List<FindActivityModel> resultList = null;
        if (data != null) {
            List<Map<String, Object>> activityList = (List<Map<String, Object>>) data.get("activities");
            if (activityList != null) {
                resultList = new ArrayList<FindActivityModel>();
                for (Map<String, Object> activityData : activityList) {
                    FindActivityModel activityModel = handleDataForFriendActivity(activityData);
                    if (activityModel != null) resultList.add(activityModel);
                }
            }
        }
        return resultList;
    }

    public static List<FindActivityModel> getNearByActivityList(Map<String, Object> data) {
        List<FindActivityModel> resultList = null;
        if (data != null) {
            List<Map<String, Object>> activityList = (List<Map<String, Object>>) data.get("activities");
            if (activityList != null) {
                resultList = new ArrayList<FindActivityModel>();
                for (Map<String, Object> activityData : activityList) {
                    FindActivityModel activityModel = handleDataForNearbyActivity(activityData);
                    if (activityModel != null) resultList.add(activityModel);
                }
            }
        }
        return resultList;
    }

    private static FindActivityModel handleDataForFriendActivity(Map<String, Object> activityData) {
        FindActivityModel activityModel = null;
        if (activityData == null) {
            Log.i(Tag, "no data");
        } else {
            activityModel = new FindActivityModel();

            activityModel.setActivityID((String) activityData.get("activity_id"));
            activityModel.setFriendName((String) activityData.get("followee_nick_name"));
            // followee_id must be decoded as an Integer; its text form is stored.
            activityModel.setFriendId(((Integer) activityData.get("followee_id")).toString());
            activityModel.setFriendAvatarURL((String) activityData.get("followee_avatar_url"));
            // Parsing from the string form accepts both an Integer and numeric text, e.g. 2 or "2"
            // becomes 2.
            Integer relationType = Integer.valueOf(activityData.get("followee_activity_relation_type").toString());
            activityModel.setType(relationType);
            activityModel.setTitle((String) activityData.get("title"));
            activityModel.setDescription((String) activityData.get("description"));

            List<String> cover_urls = (List<String>) activityData.get("cover_urls");
            // An empty cover list gets one "" entry, changing the list in the input map.
            if (cover_urls.isEmpty()) {
                cover_urls.add("");
            }
            List<String> followers = (List<String>) activityData.get("followers");
            List<Map<String, Object>> joiners = (List<Map<String, Object>>) activityData.get("joins");
            Integer sincerity = (Integer) activityData.get("sincerity");
            // Sincerity is set only when present, otherwise the model keeps its default.
            if (sincerity != null) {
                activityModel.setSincerityNum(sincerity);
            }
            // Counts here are list sizes, e.g. three follower ids give an interest count of 3.
            activityModel.setInterstedNo(followers.size());
            activityModel.setJoinNo(joiners.size());
            activityModel.setCovers(cover_urls);
            activityModel.setAddress((String) activityData.get("address"));
            // Distance must be a Double or absent; it is stored as is.
            Double distance = (Double) activityData.get("distance");

            activityModel.setDistance(distance);
            activityModel.setTags((List<String>) activityData.get("tags"));
            // Start time is the current time at parse, not a value from the data.
            activityModel.setStartTime(new Date());
        }
        return activityModel;
    }

    private static FindActivityModel handleDataForNearbyActivity(Map<String, Object> activityData) {
        FindActivityModel activityModel = null;
        if (activityData == null) {
            Log.i(Tag, "no data");
        } else {
            activityModel = new FindActivityModel();

            activityModel.setTitle((String) activityData.get("title"));


            // cover_urls must be present; an empty list gets one "" placeholder.
            List<String> cover_urls = (List<String>) activityData.get("cover_urls");
            if (cover_urls.isEmpty()) {
                cover_urls.add("");
            }
            List<Integer> oriFollowers = (List<Integer>) activityData.get("followers");
            List<String> followers = new ArrayList<>();
            // Follower ids arrive as Integers and are stored as strings, e.g. 42 becomes "42"; the
            // followers list must be present.
            for (Integer follower : oriFollowers) {
                followers.add(String.valueOf(follower));
            }

            List joiners = (List<Map<String, Object>>) activityData.get("joins");
            Integer sincerity = (Integer) activityData.get("sincerity");
            if (sincerity != null) {
                activityModel.setSincerityNum(sincerity);
            }
            activityModel.setActivityID((String) activityData.get("activity_id"));
            activityModel.setFollowerIDs(followers);
            activityModel.setCreatorId((Integer) activityData.get("creator"));
            // Interest and join counts come from the followers_count and joins_count fields, not
            // from list sizes; they are null when absent.
            activityModel.setInterstedNo((Integer) activityData.get("followers_count"));
            activityModel.setJoinNo((Integer) activityData.get("joins_count"));
            activityModel.setCreatorAvatarURL((String) activityData.get("creator_avatar_url"));
            activityModel.setCovers(cover_urls);
            activityModel.setAddress((String) activityData.get("address"));
            activityModel.setDistance((Double) activityData.get("distance"));
            activityModel.setTags((List<String>) activityData.get("tags"));
        }

        return activityModel;
    }
}
