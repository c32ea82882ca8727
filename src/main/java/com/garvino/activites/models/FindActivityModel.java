/*
 * Holds the fields of one feed entry. The class has only setters, so it is filled field by field
 * and offers no getter or other method to read the values back.
 */
package com.garvino.activites.models;

import java.util.Date;
import java.util.List;

/**
 * An activity of the friends' or the nearby feed.
 */
public class FindActivityModel {
	private String activityID;
	private String friendName;
	private String friendId;
	private String friendAvatarURL;
	/**
	 * Boxed types let the type and each count stay null when unset, where a primitive would read
	 * 0.
	 */
	private Integer type;
	private String title;
	private String description;
	private Integer sincerityNum;
	private Integer interstedNo;
	private Integer joinNo;
	private List<String> covers;
	private String address;
	private Double distance;
	private List<String> tags;
	private Date startTime;
	private List<String> followerIDs;
	/**
	 * creatorId is an Integer while friendId is a String, so comparing the two needs a conversion
	 * first.
	 */
	private Integer creatorId;
	private String creatorAvatarURL;

	public void setActivityID(String activityID) { this.activityID = activityID; }
	public void setFriendName(String friendName) { this.friendName = friendName; }
	public void setFriendId(String friendId) { this.friendId = friendId; }
	public void setFriendAvatarURL(String friendAvatarURL) { this.friendAvatarURL = friendAvatarURL; }
	public void setType(Integer type) { this.type = type; }
	public void setTitle(String title) { this.title = title; }
	public void setDescription(String description) { this.description = description; }
	public void setSincerityNum(Integer sincerityNum) { this.sincerityNum = sincerityNum; }
	public void setInterstedNo(Integer interstedNo) { this.interstedNo = interstedNo; }
	public void setJoinNo(Integer joinNo) { this.joinNo = joinNo; }
	/**
	 * The list setters keep the caller's list itself, not a copy, so later changes to that list
	 * show here.
	 */
	public void setCovers(List<String> covers) { this.covers = covers; }
	public void setAddress(String address) { this.address = address; }
	public void setDistance(Double distance) { this.distance = distance; }
	public void setTags(List<String> tags) { this.tags = tags; }
	public void setStartTime(Date startTime) { this.startTime = startTime; }
	public void setFollowerIDs(List<String> followerIDs) { this.followerIDs = followerIDs; }
	public void setCreatorId(Integer creatorId) { this.creatorId = creatorId; }
	public void setCreatorAvatarURL(String creatorAvatarURL) { this.creatorAvatarURL = creatorAvatarURL; }
}
