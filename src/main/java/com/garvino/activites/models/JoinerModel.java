/*
 * Holds the extra per-joiner state on top of UserModel: quick-join flag and id, a contact string,
 * and flags for rating-quit, creator and friend. Every member is a plain getter or setter with no
 * validation, so fields start as null or false until set.
 */
package com.garvino.activites.models;

public class JoinerModel extends UserModel {
	/**
	 * Set and read through setQuickJoin/isQuickJoin; quickJoinId is stored independently, so
	 * nothing ties the id to this flag being true.
	 */
	private boolean isQuickJoin;
	private String contact;
	private String quickJoinId;
	private boolean isQuitedRating;
	private boolean isCreator;
	private boolean isFriend;

    public String getQuickJoinId() {
        return quickJoinId;
    }
    public void setQuickJoinId(String quickJoinId) {
        this.quickJoinId = quickJoinId;
    }
    public String getContact() {
        return contact;
    }
    public void setContact(String contact) {
        this.contact = contact;
    }
    public boolean isQuickJoin() {
        return isQuickJoin;
    }
    public void setQuickJoin(boolean isQuickJoin) {
        this.isQuickJoin = isQuickJoin;
    }
    public boolean isQuitedRating() {
        return isQuitedRating;
    }
    public void setQuitedRating(boolean isQuitedRating) {
        this.isQuitedRating = isQuitedRating;
    }

	public boolean isCreator() {
		return isCreator;
	}

	public void setCreator(boolean isCreator) {
		this.isCreator = isCreator;
	}
	public boolean isFriend() {
		return isFriend;
	}

	public void setFriend(boolean isFriend) {
		this.isFriend = isFriend;
	}
}
