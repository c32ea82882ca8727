/*
 * Connects screens to the app's cached user, activity and list data. The get methods read a cached
 * map from a DataManager or ListDataStorage store and convert it with UserDataHandle or
 * ActivityDataHandle. The update methods start an asynchronous load, and its completion handler
 * posts an empty marker event on the default EventBus so subscribers know to read the cache again.
 * The current-profile helpers key the store by the logged-in user's id turned into a string. The
 * class also loads appConfig.properties from assets and keeps refresh stamps and the last location
 * in the private "dataCache" preferences.
 */
package com.garvino.activites.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.loopj.android.http.RequestParams;
import com.garvino.activites.datacache.ActivityDataStorage;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.service.UserDataHandle;

import de.greenrobot.event.EventBus;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

public class ProjectUtil {

	/**
	 * Holds the Properties from the latest getProperties call; each call replaces it with a
	 * freshly loaded object.
	 */
	private static Properties urlProps;
	
	private static final String Tag = "ProjectUtil";
	/**
	 * 获取配置文件信息
	 * @param context Android上下文
	 */
	public static Properties getProperties(Context context)
	{
	    Properties props = new Properties();
	    try
	    {
	      InputStream in = context.getAssets().open("appConfig.properties");
	      props.load(in);
	      in.close();
	    }
	    catch (Exception e)
	    {
	      // A failure to open or parse is only printed, so the caller still gets the Properties
	      // object, empty or partly filled, and it is stored as well.
	      e.printStackTrace();
	    }
	    urlProps = props;
	    return urlProps;
	}
	
	/** Format of the refresh stamps in "dataCache" (date and time, read by CacheManager). */
	public static final String CACHE_TIME_FORMAT = DateUtil.DATE_FORMAT + " " + DateUtil.TIME_FORMAT;

	/**
	 * Stores the current date and time under the given key in the "dataCache" preferences;
	 * apply() writes asynchronously, so a read right after may still see the old value in another
	 * process.
	 */
	public static void updateCacheEditor (final Context context, final String Tag) {
		// This is the same file that getCacheSharePre opens, and it also holds the longitude and
		// latitude strings read by updateNearByActivityList.
		SharedPreferences dataCache = context.getSharedPreferences("dataCache", context.MODE_PRIVATE);
		SharedPreferences.Editor cacheEditor = dataCache.edit();
		// The key is the Tag parameter, which shadows the class's logging tag, so each caller
		// picks its own stamp name; a new SimpleDateFormat is built on each call.
		cacheEditor.putString(Tag, new SimpleDateFormat(CACHE_TIME_FORMAT).format(new Date()))
			.apply();
	}
	
	/**
	 * Gives read access to the stamps and location values; callers read them with getString and
	 * their own defaults.
	 */
	public static SharedPreferences getCacheSharePre (final Context context) {
		SharedPreferences dataCache = context.getSharedPreferences("dataCache", context.MODE_PRIVATE);
		return dataCache;
	}
	
	/**
	 * Reads only the cache and starts no load, so it returns whatever UserDataHandle.getUser
	 * builds from the current entry; use updateProfile and ProfileUpdatedEvent to get fresh data.
	 */
	public static UserModel getProfile(final Context context) {
		// String.valueOf turns a null id into the key "null", and the lookup then uses that key.
		Long userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
		String userid = String.valueOf(userId);
		final UserDataStorage userDataStorage = DataManager.sharedInstance(context).getUserDataStorage();
				
		Map<String, Object> user_data = userDataStorage.getCache(userid);
		UserModel user = UserDataHandle.getUser(user_data);

		return user;
	}
	
	/**
	 * Reloads the logged-in user's record. On success it re-reads the cache to log the new model
	 * and posts ProfileUpdatedEvent; a failure is only logged and posts nothing.
	 */
	public static void updateProfile(final Context context) {
		Long userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
		String userid = String.valueOf(userId);
		final UserDataStorage userDataStorage = DataManager.sharedInstance(context).getUserDataStorage();
				
		DataStorage.AsyncHandler asyncHandler = new DataStorage.AsyncHandler() {
			
			@Override
			public void onLoadingComplete(String key) {
				Map<String, Object> user_data = userDataStorage.getCache(userid);
				UserModel user = UserDataHandle.getUser(user_data);
				Log.d(Tag, "update profile successfully");
				Log.d(Tag, "user info: " + user);
				EventBus.getDefault().post(new ProfileUpdatedEvent());
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "update profile failed.");
			}
		};
		userDataStorage.load(userid, asyncHandler);
	}
	
	/**
	 * Runs the same load as updateProfile but with the caller's handler, so no ProfileUpdatedEvent
	 * is posted unless that handler posts one.
	 */
	public static void updateProfile(final Context context, DataStorage.AsyncHandler updatehandler) {
		Long userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
		String userid = String.valueOf(userId);
		final UserDataStorage userDataStorage = DataManager.sharedInstance(context).getUserDataStorage();
		
		userDataStorage.load(userid, updatehandler);
	}
	
	/**
	 * Empty marker posted after updateProfile succeeds; subscribers call getProfile to read the
	 * refreshed cache.
	 */
	public static class ProfileUpdatedEvent {
		
	}
	
	/**
	 * Returns the cached user if getUser builds one. On a miss it starts a load with no handler
	 * and throws, so the caller must catch the exception and ask again later, because nothing here
	 * signals when that load ends.
	 */
	public static UserModel getUserProfile (final Activity activity, String userid) throws Exception {
		UserDataStorage userDataStorage = 
				DataManager.sharedInstance(activity).getUserDataStorage();
		
		Map<String, Object> user_data = userDataStorage.getCache(userid);
		
		UserModel userModel = UserDataHandle.getUser(user_data);
		if (userModel == null) {
			userDataStorage.load(userid);
			throw new Exception("user not cached: " + userid);
		}
		return userModel;
	}
	
	/**
	 * Returns the model as the cache held it before this refresh, which may be stale or null, and
	 * always starts a load. UserProfileUpdatedEvent is posted when the load completes; a failure
	 * is ignored.
	 */
	public static UserModel updateUserProfile(final Context context, final String userid) {
		final UserDataStorage userDataStorage = 
				DataManager.sharedInstance(context).getUserDataStorage();
		
		Map<String, Object> user_data = userDataStorage.getCache(userid);
		
		UserModel userModel = UserDataHandle.getUser(user_data);
		DataStorage.AsyncHandler handler = new DataStorage.AsyncHandler() {

			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update user profile complete: " + userid);
				EventBus.getDefault().post(new UserProfileUpdatedEvent());
			}

			@Override
			public void onFailure(String key) {
			}
		};
		userDataStorage.load(userid, handler);
		return userModel;
	}
	
	/**
	 * Non-throwing form that returns the cached model or null. Only on a miss does it load with
	 * the caller's handler, and that handler decides how to react.
	 */
	public static UserModel getUserProfile (final Activity activity, String userid, DataStorage.AsyncHandler handler) {

		UserDataStorage userDataStorage = 
				DataManager.sharedInstance(activity).getUserDataStorage();
		
		Map<String, Object> user_data = userDataStorage.getCache(userid);
		
		UserModel userModel = UserDataHandle.getUser(user_data);
		if (userModel == null) {
			userDataStorage.load(userid, handler);
		}
		return userModel;
	}
	
	/**
	 * Posted only by the completion handler in updateUserProfile.
	 */
	public static class UserProfileUpdatedEvent {
		
	}
	
	/**
	 * Follows the same cache-or-throw pattern as getUserProfile, for one activity: a miss queues a
	 * load with no handler and then throws.
	 */
	public static ActivityModel getActvitityInfo (final Context context, String actitityId) throws Exception {
		ActivityDataStorage dataStorage = 
				DataManager.sharedInstance(context).getActivityDataStorage();
	
		Map<String, Object> data = dataStorage.getCache(actitityId);
		
		ActivityModel activityModel = ActivityDataHandle
				.handleDataForOneActivity(data);
		
		if (activityModel == null) {
			dataStorage.load(actitityId);
			throw new Exception("activity not cached: " + actitityId);
		}
		
		return activityModel;
	}
	
	/**
	 * Reloads one activity and posts ActvityChangedEvent on success. updateActivityList posts the
	 * same event, so subscribers cannot tell which refresh fired. Failure is silent.
	 */
	public static void updateActvitityInfo (final Context context, final String actitityId) {
		final ActivityDataStorage dataStorage = 
				DataManager.sharedInstance(context).getActivityDataStorage();

		DataStorage.AsyncHandler handler = new DataStorage.AsyncHandler() {	
			@Override
			public void onLoadingComplete(String key) {
				dataStorage.getCache(actitityId);		
				EventBus.getDefault().post(new ActvityChangedEvent());
				Log.d(Tag, "update context successfully.");
				Log.d(Tag, "activity id: " + actitityId);
			}
			
			@Override
			public void onFailure(String key) {
				
			}
		};
		
		dataStorage.load(actitityId, handler);
	}
	
	
	/**
	 * On success it posts FollowInfoChangedEvent and then calls updateFriendActivityList, so a
	 * followee refresh later also produces FriendActivityChangedEvent. On failure neither happens.
	 */
	public static void updateFolloweeInfo(final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		ListDataStorage.AsyncHandler followee_handler = new ListDataStorage.AsyncHandler() {
			
			@Override
			public void onLoadingComplete(String key) {
				EventBus.getDefault().post(new FollowInfoChangedEvent());
				updateFriendActivityList(context);
				Log.d(Tag, "followee info update successfully.");
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "followee info update failed.");
				Log.d(Tag, "friend activity update successfully.");
			}
		};	
		dataStorage.load(ListDataStorage.FOLLOWEE_LIST, followee_handler);
	}
	
	/**
	 * Posts the same FollowInfoChangedEvent as updateFolloweeInfo but starts no further refresh.
	 */
	public static void updateFollowerInfo (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		ListDataStorage.AsyncHandler follower_handler = new ListDataStorage.AsyncHandler() {
			
			@Override
			public void onLoadingComplete(String key) {
				EventBus.getDefault().post(new FollowInfoChangedEvent());
				Log.d(Tag, "follower info update successfully.");
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "follower info update failed.");
			}
		};	
		dataStorage.load(ListDataStorage.FOLLOWER_LIST, follower_handler);
	}
	
	/**
	 * Refreshes the ongoing-activity list and posts ActvityChangedEvent on success; a failure is
	 * only logged.
	 */
	public static void updateActivityList (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update activity list");
				EventBus.getDefault().post(new ActvityChangedEvent());
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "refresh failure");
			}
		};
		dataStorage.load(ListDataStorage.ONGOING_ACTIVITY_LIST, handler);
	}
	
	/**
	 * Empty marker for a change to one activity or to the ongoing list; subscribers re-read the
	 * cache.
	 */
	public static class ActvityChangedEvent {}
	
	/**
	 * Refreshes the friend-activity list; it also runs after each successful followee refresh.
	 */
	public static void updateFriendActivityList (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		
		ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update friend list");
				EventBus.getDefault().post(new FriendActivityChangedEvent());
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "refresh failure");
			}
		};
		dataStorage.load(ListDataStorage.FRIEND_ACTIVITY_LIST, handler);
	}
	
	public static class FriendActivityChangedEvent {}
	
	public static class FollowInfoChangedEvent {}
	
	/**
	 * Loads the nearby list, sending the cached location as request parameters.
	 */
	public static void updateNearByActivityList (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		
		ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update nearby list");
				EventBus.getDefault().post(new NearByActivityChangedEvent());
			}		
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "refresh failure");
			}
		};
		
		String longitude_tag = "longitude";
		String latitude_tag = "latitude";
		// Each coordinate defaults to "0" on its own, so with nothing stored the request carries
		// longitude=0 and latitude=0. The stored strings are passed on without parsing.
		String longitude = getCacheSharePre(context).getString(longitude_tag, "0");
		String latitude = getCacheSharePre(context).getString(latitude_tag, "0");
		Log.d(Tag, String.format("location info from cache : longitude = %s, latitude = %s", longitude, latitude));

		RequestParams params = new RequestParams();
		params.put(longitude_tag, longitude);
		params.put(latitude_tag, latitude);
		
		// Uses the three-argument load so the params reach the request; the other list loads here
		// pass none.
		dataStorage.load(ListDataStorage.NEARBY_ACTIVITY_LIST, handler, params);
	}
	
	public static class NearByActivityChangedEvent {}
	
	/**
	 * Refreshes the history list and posts HistoryActivityChangedEvent on success.
	 */
	public static void updateHistoryActivityList (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		
		ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update friend list");
				EventBus.getDefault().post(new HistoryActivityChangedEvent());
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "refresh failure");
			}
		};
		dataStorage.load(ListDataStorage.HISTORY_ACTIVITY_LIST, handler);
	}
	
	public static class HistoryActivityChangedEvent {}
	
	/**
	 * Refreshes the followed-activity list and posts FollowedActivityChangedEvent on success.
	 */
	public static void updateFollowedActivityList (final Context context) {
		ListDataStorage dataStorage = ListDataStorage.getInstance(context);
		
		ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
			@Override
			public void onLoadingComplete(String key) {
				Log.d(Tag, "update friend list");
				EventBus.getDefault().post(new FollowedActivityChangedEvent());
			}
			
			@Override
			public void onFailure(String key) {
				Log.d(Tag, "refresh failure");
			}
		};
		dataStorage.load(ListDataStorage.FOLLOWED_ACTIVITY_LIST, handler);
	}
	
	public static class FollowedActivityChangedEvent {}
}
