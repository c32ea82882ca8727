/*
 * Holds a user's profile and counters as a serializable object. The id starts at -1, and every
 * other field stays null until it is set. The list setters keep the lists they are given, and
 * toString shows only the id and nickname.
 */
package com.garvino.activites.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A user as read from the user document (user/:id) or from an activity's member lists. A user
 * with no id (a name-only quick joiner) keeps the id -1.
 */
public class UserModel implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * setUserId(null) replaces the -1 with null, so a test for -1 alone does not catch an id set
	 * to null.
	 */
	private Long userId = -1L;
	private String nickName;
	private String signature;
	private String avatarUrl;
	private String mobile;
	private String gender;
	private String address;
	private Date birthday;
	private Integer sincerityNo;
	/**
	 * Returned as stored, so it can be null, whereas FollowModel turns a null flag into false.
	 */
	private Boolean haveFollowed;
	/**
	 * The create and join counts have setters but no getters here, while the quit and comment
	 * counts have both.
	 */
	private Integer create_activities_num;
	private Integer join_activities_num;
	private Integer quit_activities_num;
	private Integer positive_comment_num;
	private Integer negative_comment_num;
	/**
	 * The setters store the given list itself, so later edits to it show here, and serializing the
	 * user needs the list's runtime class to be serializable.
	 */
	private List<String> followers;
	private List<String> followees;

	public Long getUserId() { return userId; }
	public void setUserId(Long userId) { this.userId = userId; }
	public String getNickName() { return nickName; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public String getMobile() { return mobile; }
	public void setMobile(String mobile) { this.mobile = mobile; }
	public String getGender() { return gender; }
	public void setGender(String gender) { this.gender = gender; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public Date getBirthday() { return birthday; }
	public void setBirthday(Date birthday) { this.birthday = birthday; }
	public Integer getSincerityNo() { return sincerityNo; }
	public void setSincerityNo(Integer sincerityNo) { this.sincerityNo = sincerityNo; }
	public Boolean getHaveFollowed() { return haveFollowed; }
	public void setHaveFollowed(Boolean haveFollowed) { this.haveFollowed = haveFollowed; }
	public void setCreate_activities_num(Integer v) { this.create_activities_num = v; }
	public void setJoin_activities_num(Integer v) { this.join_activities_num = v; }
	public Integer getQuit_activities_num() { return quit_activities_num; }
	public void setQuit_activities_num(Integer v) { this.quit_activities_num = v; }
	public Integer getPositive_comment_num() { return positive_comment_num; }
	public void setPositive_comment_num(Integer v) { this.positive_comment_num = v; }
	public Integer getNegative_comment_num() { return negative_comment_num; }
	public void setNegative_comment_num(Integer v) { this.negative_comment_num = v; }
	public List<String> getFollowers() { return followers; }
	public void setFollowers(List<String> followers) { this.followers = followers; }
	public List<String> getFollowees() { return followees; }
	public void setFollowees(List<String> followees) { this.followees = followees; }

	@Override
	public String toString() {
		// Only the id and nickname appear, so logging a user leaves out the mobile, birthday and
		// every other field.
		return "UserModel{userId=" + userId + ", nickName=" + nickName + "}";
	}
}
