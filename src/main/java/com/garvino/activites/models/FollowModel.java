/*
 * One row of a follow list. The follow flag is stored boxed but read as a primitive, so an unset
 * flag reads as not followed.
 */
package com.garvino.activites.models;

/**
 * An entry of the followee or follower list.
 */
public class FollowModel {
	/**
	 * A primitive long, so an entry whose id was never set reads 0.
	 */
	private long userID;
	private String displayName;
	private String signature;
	private String avatarUrl;
	private Boolean followed;

	public long getUserID() { return userID; }
	public void setUserID(long userID) { this.userID = userID; }
	public String getDisplayName() { return displayName; }
	public void setDisplayName(String displayName) { this.displayName = displayName; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getAvatarUrl() { return avatarUrl; }
	public void setAvatarUrl(String avatarUrl) { this.avatarUrl = avatarUrl; }
	public boolean isFollowed() { return Boolean.TRUE.equals(followed); }
	public void setFollowed(Boolean followed) { this.followed = followed; }
}
