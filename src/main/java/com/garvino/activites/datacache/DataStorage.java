/*
 * Caches server JSON documents in a Couchbase Lite database and refreshes them with conditional
 * GETs. Both load and markUpdate lead to update, which issues one request per id at a time and
 * tracks it in mLoadings together with the handlers waiting on it. On a 200, the response replaces
 * the local document and a change event is posted on the EventBus. Every outcome notifies the
 * waiting handlers and clears the entry, while getCache reads the local copy without touching the
 * network.
 */
package com.garvino.activites.datacache;

import android.content.Context;
import android.os.Handler;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.util.Log;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.JSONNodeTreeConveter;
import com.garvino.activites.util.UserAuthManager;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONObject;

public class DataStorage {

	public Manager manager;
	public Database database;

	private Context context;
	
	final String LOGGING_TAG = "DataStorage";
	
	/**
	 * Timer thread used only to delay batched updates.
	 */
	private Timer mDelayCommitTimer;
	/**
	 * Ids collected by markUpdate; when this list is empty, the next id must schedule a new batch
	 * timer.
	 */
	private ArrayList<String> mNeedUpdate = new ArrayList<String>();

	/**
	 * URL template whose first ":id" is replaced by the document id.
	 */
	private String mUrl;

	/**
	 * A request in progress for one id, with the handlers to notify when it ends.
	 */
	private class Loading {
		public String id;
		public ArrayList<AsyncHandler> handlers = new ArrayList<DataStorage.AsyncHandler>();
		
		public Loading(String id) {
			this.id = id;
		}
	}
	/**
	 * Holds one entry for each id with a request in flight; its presence is what suppresses
	 * duplicate requests.
	 */
	private Map<String, Loading> mLoadings = new HashMap<String, Loading>();

	public DataStorage(Context context, Manager manager, String dbName, String url) {	
		this.context = context;
		this.manager = manager;
		mUrl = url;
		
		mDelayCommitTimer = new Timer();
		try	{
			database = manager.getDatabase(dbName);
			Log.d(LOGGING_TAG, "Database created");
		}catch (CouchbaseLiteException e) {
			Log.e(LOGGING_TAG, "Cannot get database");
		}
	}

	/**
	 * Returns the stored properties, or null when no local document has this id yet.
	 */
	public Map<String, Object> getCache(final String id) {
		Document doc = database.getExistingDocument(id);
		Map<String, Object> cache = doc != null ? doc.getProperties() : null;
		return cache;
	}

	public void load(String id) {
		if (!mLoadings.containsKey(id)) {
			update(id);
		}
	}

	/**
	 * The handler joins the running or newly started request for the id, so several callers can
	 * wait on one fetch. This relies on update registering the Loading before it returns.
	 */
	public void load(String id, AsyncHandler handler) {
		if (!mLoadings.containsKey(id)) {
			update(id);
		}
		
		Loading loading = mLoadings.get(id);
		loading.handlers.add(handler);
	}

	// Batches ids marked within a short delay and updates them together on the main thread
	public void markUpdate(final String id) {
		mNeedUpdate.add(id);
		// Only the first id added to an empty batch schedules the 20 ms timer, and ids marked
		// before it fires join that batch. Marking a, b and a within 20 ms sends two requests,
		// because update skips the second a while its request is in flight.
		if (mNeedUpdate.size() == 1) {
			mDelayCommitTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The timer fires on its own thread, so the batch is posted to the main looper
					// and commitUpdating runs on the main thread.
					Handler handler = new Handler(context.getMainLooper());  
	                handler.post(new Runnable() {
	                  public void run() {
	                	  commitUpdating();
	                  }
	                }); 
				}
			}, 20);
		}
	}

	/**
	 * Subclasses override this to post their own event type.
	 */
	protected ChangedEvent createChangeEvent(String id) {
		return new ChangedEvent(id);
	}
	
	class ChangedEvent {
		public String id;
		
		public ChangedEvent(String id) {
			this.id = id;
		}
	}

	private void commitUpdating() {
		for (final String id : mNeedUpdate) {
			update(id);
		}
		// Clearing after the loop empties the batch, so the next markUpdate schedules a fresh
		// timer.
		mNeedUpdate.clear();
	}
	
	private void update(final String id) {
		if (!mLoadings.containsKey(id)) {
			Document doc = database.getExistingDocument(id);
		
			// For example, a template ending in "activity/:id" with id "42" gives a URL ending in
			// "activity/42".
			String url = mUrl.replaceFirst(":id", id);
			
			// Documents without a stored version send this default tag value.
			String version = "\"\"";
			if (doc != null) {
				Object storedVersion = doc.getProperty("version");
				if (storedVersion != null) {
					version = String.valueOf(storedVersion);
				}
			}

			Header[] headers = new Header[1];
			// If-None-Match lets the server answer 304 when the stored version is current; that
			// reply is handled in the JSON failure callback.
			headers[0] = new BasicHeader("If-None-Match", version);
			
			AsyncHttpClient client;
			// Without a bound phone, a plain unauthenticated client is used.
			if(!UserAuthManager.shareUserAuthManager(context).isPhoneBounded()){
				client = new AsyncHttpClient();
			}else{
				client =  AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
			}
			client.get(context, url, headers, null, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					if (statusCode == HttpURLConnection.HTTP_OK) {
						Log.d(LOGGING_TAG, "200, Updated");
						Map<String, Object> cache = JSONNodeTreeConveter.fromJsonObject(response);
						if (cache != null) {
							Document doc = database.getDocument(id);
							try {
								// An existing document needs its current _rev in the new
								// properties, or Couchbase Lite rejects the write as a conflict.
								if(doc.getCurrentRevision() != null) {
									cache.put("_rev", doc.getProperty("_rev"));
								}
								doc.putProperties(cache);
								// The change event is posted only after the write succeeds.
								EventBus.getDefault().post(createChangeEvent(id));
							} catch (CouchbaseLiteException e) {
								e.printStackTrace();
							}
						}
					}
					
					// Completion is reported for any success status, even one other than 200 that
					// writes nothing.
					for (AsyncHandler handler: mLoadings.get(id).handlers) {
						handler.onLoadingComplete(id);
					}
					mLoadings.remove(id);
				}
				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// A 304 means the local copy is current, so it counts as completion rather
					// than failure.
					if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
						Log.d(LOGGING_TAG, "304 Not Modified");
						
						for (AsyncHandler handler: mLoadings.get(id).handlers) {
							handler.onLoadingComplete(id);
						}
						mLoadings.remove(id);
					} else {
						for (AsyncHandler handler: mLoadings.get(id).handlers) {
							handler.onFailure(id);
						}
						mLoadings.remove(id);
						Log.e(LOGGING_TAG, "Update failure");
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						String responseString, Throwable throwable) {
					Log.e(LOGGING_TAG, "Update failure");
					
					for (AsyncHandler handler: mLoadings.get(id).handlers) {
						handler.onFailure(id);
					}
					mLoadings.remove(id);
				}
				
				
			});
			
			// The entry is added right after the request is issued; the callbacks and load(id,
			// handler) find it through mLoadings.get(id).
			mLoadings.put(id, new Loading(id));
		}
	}

	/**
	 * Callbacks for load(id, handler); exactly one of the two fires when the request ends, with
	 * the same id.
	 */
	public interface AsyncHandler {
		void onLoadingComplete(String id);
		void onFailure(String id);
	}
}
