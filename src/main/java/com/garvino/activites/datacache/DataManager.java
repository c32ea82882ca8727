/*
 * Holds one process-wide Couchbase Lite manager and the storages built on it. The first
 * sharedInstance(Context) call builds the object from the application context, and later calls
 * return the same object. The no-argument form returns null until that first call. User and
 * activity storages are made once in the constructor, while message storage is made lazily for the
 * current user.
 */
package com.garvino.activites.datacache;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.Log;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.garvino.activites.util.UserAuthManager;

import java.io.IOException;

public class DataManager extends ContextWrapper {
	private static DataManager dataManager = null;
	private Manager mManager;
	private UserDataStorage userDataStorage;
	private ActivityDataStorage activityDataStorage;
	private MessagesStorage messagesStorage = null;

	public DataManager(Context base) {
		super(base);

		try	{
			mManager = new Manager(new AndroidContext(this), Manager.DEFAULT_OPTIONS);
			Log.d("DataCenter", "Manager created");
		}catch (IOException e) {
			Log.e("DataCenter", "Cannot create manager object");
			// If the manager cannot be created, construction stops here and both storage getters
			// return null.
			return;
		}
		userDataStorage = new UserDataStorage(this, mManager);
		activityDataStorage = new ActivityDataStorage(this, mManager);
	}
	
	public static DataManager sharedInstance(Context context) {
		if(dataManager == null) {
			// Using the application context keeps the singleton from holding on to a short-lived
			// activity.
			dataManager = new DataManager(context.getApplicationContext());
		}
		
		return dataManager;
	}
	
	public static DataManager sharedInstance() {
		return dataManager;
	}

	public UserDataStorage getUserDataStorage() {
		return userDataStorage;
	}

	public void setUserDataStorage(UserDataStorage userDataStorage) {
		this.userDataStorage = userDataStorage;
	}

	public ActivityDataStorage getActivityDataStorage() {
		return activityDataStorage;
	}

	public void setActivityDataStorage(ActivityDataStorage activityDataStorage) {
		this.activityDataStorage = activityDataStorage;
	}
	
	public MessagesStorage getMessageStorage() {
		UserAuthManager userAuthManager = UserAuthManager.shareUserAuthManager(this);
		// Message storage exists only for a user with a bound phone; otherwise callers get null.
		if(!userAuthManager.isPhoneBounded()) {
			return null;
		} else {
			Long user_id = userAuthManager.getUserId_2();
			// A new storage is built when none exists yet or the signed-in user id has changed, so
			// each user gets their own message store.
			if(messagesStorage == null || !messagesStorage.getMeUserId().equals(user_id)) {
				messagesStorage = new MessagesStorage(mManager, user_id);
			}
			
			return messagesStorage;
		}
	}
}
