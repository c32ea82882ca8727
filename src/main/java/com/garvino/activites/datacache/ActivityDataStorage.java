/*
 * Binds the generic cached storage to the "activity" database and the server's activity/:id
 * endpoint. Its change notifications use a dedicated event subclass, so subscribers can react to
 * activity updates alone.
 */
package com.garvino.activites.datacache;

import android.content.Context;

import com.couchbase.lite.Manager;
import com.garvino.activites.Root;

public class ActivityDataStorage extends DataStorage {

	public ActivityDataStorage(Context context, Manager manager) {
		super(context, manager, "activity", Root.getInstance(context).getServerUrl()
				+ "activity/:id");
	}

	@Override
	protected ChangedEvent createChangeEvent(String id) {
		return new ActivityInfoChangedEvent(id);
	}
	
	class ActivityInfoChangedEvent extends ChangedEvent {

		public ActivityInfoChangedEvent(String id) {
			super(id);
			
		}
		
	}
}
