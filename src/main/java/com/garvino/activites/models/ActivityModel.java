/*
 * Holds one activity's fields as read from the server, and answers the screens' questions about
 * it. Plain getters and setters carry the data, and nullable Boolean flags read as false when
 * unset. followIdList is the one list the model also changes: follow and unfollow edit it locally,
 * and the follower count, summary text and string ids are derived from it. Membership compares a
 * user id with the creator and with non-quick-join joiners. The time checks compare the device
 * clock with startTime and endTime.
 */
package com.garvino.activites.models;

import android.content.Context;

import com.garvino.activites.util.UserAuthManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An activity as read from the activity document (activity/:id) or a list of activities, with
 * the rules the screens ask of it (state by time, membership, following).
 */
public class ActivityModel implements Serializable {
	private static final long serialVersionUID = 1L;

	private String activityId;
	private String title;
	private String description;
	private String address;
	private String detailAddress;
	private Date createTime;
	private Date startTime;
	private Date endTime;
	private Date joinStartTime;
	/**
	 * May be null; getJoinFollowCountText then counts it as 0.
	 */
	private Integer joinCount;
	private Integer maxJoin;
	/**
	 * Nullable flags; each is-style getter turns null into false through Boolean.TRUE.equals.
	 */
	private Boolean joinOpen;
	private Boolean needSignIn;
	/**
	 * Compared with the signed-in user's id by isCreatedByMe and by isActivityMember.
	 */
	private Long creatorId;
	private JoinerModel creator;
	private Integer feeType;
	private Integer feeValue;
	private Boolean mobileVisible;
	private String phoneNum;
	private Boolean friendVisible;
	private Boolean publicVisible;
	private List<String> tags;
	private List<Long> goodRatings;
	private List<Long> badRatings;
	private Integer sincerityNo;
	private Integer version;
	private String friendId;
	private String friendName;
	private String friendAvatarURL;
	private Integer type;
	private Double distance;
	private List<String> covers;
	private List<Integer> quitRatingList;
	private double xCoordinate;
	private double yCoordinate;
	/**
	 * Joiners; entries marked quick-join are never counted as members.
	 */
	private List<JoinerModel> joinList;
	private List<JoinerModel> quitList;
	/** Ids of the users following (interested in) the activity. */
	private List<Integer> followIdList;

	public String getActivityId() { return activityId; }
	public void setActivityId(String activityId) { this.activityId = activityId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getDetailAddress() { return detailAddress; }
	public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
	public void setCreateTime(Date createTime) { this.createTime = createTime; }
	public Date getStartTime() { return startTime; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public Date getEndTime() { return endTime; }
	public void setEndTime(Date endTime) { this.endTime = endTime; }
	public Date getJoinStartTime() { return joinStartTime; }
	public void setJoinStartTime(Date joinStartTime) { this.joinStartTime = joinStartTime; }
	public Integer getJoinCount() { return joinCount; }
	public void setJoinCount(Integer joinCount) { this.joinCount = joinCount; }
	public Integer getMaxJoin() { return maxJoin; }
	public void setMaxJoin(Integer maxJoin) { this.maxJoin = maxJoin; }
	public boolean isJoinOpen() { return Boolean.TRUE.equals(joinOpen); }
	public void setJoinOpen(Boolean joinOpen) { this.joinOpen = joinOpen; }
	public boolean isNeedSignIn() { return Boolean.TRUE.equals(needSignIn); }
	public void setNeedSignIn(Boolean needSignIn) { this.needSignIn = needSignIn; }
	public Long getCreatorId() { return creatorId; }
	public void setCreatorId(Long creatorId) { this.creatorId = creatorId; }
	public JoinerModel getCreator() { return creator; }
	public void setCreator(JoinerModel creator) { this.creator = creator; }
	/**
	 * Null when no creator object has been set.
	 */
	public String getCreatorAvatar() { return creator == null ? null : creator.getAvatarUrl(); }
	public Integer getFeeType() { return feeType; }
	public void setFeeType(Integer feeType) { this.feeType = feeType; }
	public Integer getFeeValue() { return feeValue; }
	public void setFeeValue(Integer feeValue) { this.feeValue = feeValue; }
	public boolean getIsMobileVisible() { return Boolean.TRUE.equals(mobileVisible); }
	public void setMobileVisible(Boolean mobileVisible) { this.mobileVisible = mobileVisible; }
	public String getPhoneNum() { return phoneNum; }
	public void setPhoneNum(String phoneNum) { this.phoneNum = phoneNum; }
	public boolean isFriendVisible() { return Boolean.TRUE.equals(friendVisible); }
	public void setFriendVisible(Boolean friendVisible) { this.friendVisible = friendVisible; }
	public boolean isPublicVisible() { return Boolean.TRUE.equals(publicVisible); }
	public void setPublicVisible(Boolean publicVisible) { this.publicVisible = publicVisible; }
	public List<String> getTags() { return tags; }
	public void setTags(List<String> tags) { this.tags = tags; }
	public List<Long> getGoodRatings() { return goodRatings; }
	public void setGoodRatings(List<Long> goodRatings) { this.goodRatings = goodRatings; }
	public List<Long> getBadRatings() { return badRatings; }
	public void setBadRatings(List<Long> badRatings) { this.badRatings = badRatings; }
	public Integer getSincerityNo() { return sincerityNo; }
	public void setSincerityNo(Integer sincerityNo) { this.sincerityNo = sincerityNo; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public String getFriendId() { return friendId; }
	public void setFriendId(String friendId) { this.friendId = friendId; }
	public String getFriendName() { return friendName; }
	public void setFriendName(String friendName) { this.friendName = friendName; }
	public String getFriendAvatarURL() { return friendAvatarURL; }
	public void setFriendAvatarURL(String friendAvatarURL) { this.friendAvatarURL = friendAvatarURL; }
	public Integer getType() { return type; }
	public void setType(Integer type) { this.type = type; }
	public Double getDistance() { return distance; }
	public void setDistance(Double distance) { this.distance = distance; }
	public List<String> getCovers() { return covers; }
	public void setCovers(List<String> covers) { this.covers = covers; }
	public List<Integer> getQuitRatingList() { return quitRatingList; }
	public void setQuitRatingList(List quitRatingList) { this.quitRatingList = quitRatingList; }
	public double getXCoordinate() { return xCoordinate; }
	public void setXCoordinate(double xCoordinate) { this.xCoordinate = xCoordinate; }
	public double getYCoordinate() { return yCoordinate; }
	public void setYCoordinate(double yCoordinate) { this.yCoordinate = yCoordinate; }
	public List<JoinerModel> getJoinList() { return joinList; }
	public void setJoinList(List<JoinerModel> joinList) { this.joinList = joinList; }
	public List<JoinerModel> getQuitList() { return quitList; }
	public void setQuitList(List<JoinerModel> quitList) { this.quitList = quitList; }
	public void setFollowIdList(List<Integer> followIdList) { this.followIdList = followIdList; }

	/** Follower ids as strings, the form the user lists use. */
	public List<String> getFollowersIDList() {
		// A new list is built on each call and is empty when no follower list is set, so callers
		// need no null check. For example, [7, 12] becomes ["7", "12"].
		List<String> ids = new ArrayList<String>();
		if (followIdList != null) {
			for (Integer id : followIdList) {
				ids.add(String.valueOf(id));
			}
		}
		return ids;
	}

	public Integer getFollowersNo() {
		// No list counts as zero followers.
		return followIdList == null ? 0 : followIdList.size();
	}

	/** For example "3人报名  5人感兴趣". */
	public String getJoinFollowCountText() {
		// With joinCount null and two followers, this gives "0人报名  2人感兴趣".
		return (joinCount == null ? 0 : joinCount) + "人报名  " + getFollowersNo() + "人感兴趣";
	}

	public boolean isFollowed(int userId) {
		// Integer.valueOf makes contains compare by value; a null list means not followed.
		return followIdList != null && followIdList.contains(Integer.valueOf(userId));
	}

	public void follow(int userId) {
		// The list is created on the first follow, so a model read without followers can still be
		// followed.
		if (followIdList == null) {
			followIdList = new ArrayList<Integer>();
		}
		// A repeated follow of the same id adds nothing, which keeps getFollowersNo correct.
		if (!isFollowed(userId)) {
			followIdList.add(userId);
		}
	}

	public void unfollow(int userId) {
		if (followIdList != null) {
			// remove(Integer) removes the element equal to the id. A bare int would select
			// List.remove(int index) instead.
			followIdList.remove(Integer.valueOf(userId));
		}
	}

	public boolean isCreatedByMe(Context context) {
		// A null creator id gives false, and so does a null signed-in id, because equals(null) is
		// false.
		return creatorId != null && creatorId.equals(UserAuthManager.shareUserAuthManager(context).getUserId_2());
	}

	/** Whether the signed-in user is among the joiners (the creator is one of them). */
	public boolean isRegistered(Context context) {
		// Uses the signed-in id; with none, isActivityMember returns false.
		return isActivityMember(UserAuthManager.shareUserAuthManager(context).getUserId_2());
	}

	public boolean isActivityMember(Long userId) {
		if (userId == null) {
			return false;
		}
		// The creator counts as a member even when absent from joinList.
		if (userId.equals(creatorId)) {
			return true;
		}
		if (joinList != null) {
			for (JoinerModel joiner : joinList) {
				// Quick-join entries are skipped even when their user id matches.
				if (!joiner.isQuickJoin() && userId.equals(joiner.getUserId())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Rating is offered to the members once the activity is over. */
	public boolean isActivityVotable(Context context) {
		// Both conditions must hold. For example, an activity that ended yesterday but was not
		// joined by this user gives false.
		return isFinished() && isRegistered(context);
	}

	public boolean isNotStarted() {
		// Without a startTime the activity never counts as not started. At exactly startTime it
		// already counts as started.
		return startTime != null && System.currentTimeMillis() < startTime.getTime();
	}

	public boolean isFinished() {
		// Finished only strictly after endTime, and never finished without one. Both time checks
		// read the device clock on every call.
		return endTime != null && System.currentTimeMillis() > endTime.getTime();
	}
}
