package com.garvino.activites.datacache;

import android.content.Context;

import com.couchbase.lite.Manager;
import com.garvino.activites.Root;

/**
 * Cache for the "user" database: one user document per user id, fetched from user/:id.
 */
public class UserDataStorage extends DataStorage {

	public UserDataStorage(Context context, Manager manager) {
		super(context, manager, "user", Root.getInstance(context).getServerUrl()
				+ "user/:id");
	}

	@Override
	protected ChangedEvent createChangeEvent(String id) {
		return new UserInfoChangedEvent(id);
	}

	class UserInfoChangedEvent extends ChangedEvent {

		public UserInfoChangedEvent(String id) {
			super(id);
		}
	}
}
