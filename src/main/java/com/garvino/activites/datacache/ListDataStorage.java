/*
 * Caches per-user lists fetched from the server in a Couchbase Lite database, with one document
 * per list key. getInstance keeps one instance per signed-in user. load looks the key up in the
 * URL table, starts at most one request per key through update, and queues callers' handlers on
 * the pending entry. When a response arrives, the JSON is stored under the key with an update_time
 * stamp, each queued handler is told of completion or failure, and the pending entry is dropped so
 * a later load fetches again. getCacheList reads the stored document back.
 */
package com.garvino.activites.datacache;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.Root;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.JSONNodeTreeConveter;
import com.garvino.activites.util.MyRequestParams;
import com.garvino.activites.util.UserAuthManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDataStorage {
    private static String LOGGING_TAG = "ListDataStorage";

    /**
     * Used for the server root lookup, the auth lookups and the HTTP calls.
     */
    private Context context;


    /**
     * Callbacks receive the list key that finished, so one handler can serve several lists.
     */
    public interface AsyncHandler {
        public void onLoadingComplete(String id);
        public void onFailure(String id);
    }

    /**
     * A pending request for one list; the handlers collected while it runs are notified once, then
     * discarded with it.
     */
    private class Loading {
        public String id;
        public ArrayList<AsyncHandler> handlers = new ArrayList<AsyncHandler>();

        public Loading(String id) {
            this.id = id;
        }
    }


    private final String Tag = LOGGING_TAG;
    private Manager manager;
    private Database database;
    /**
     * Keys of lists with a request in flight; an entry blocks a second request for the same key
     * until a response callback removes it.
     */
    private Map<String, Loading> mLoadings = new HashMap<String, Loading>();
    /**
     * Maps each list key to its request URL and is filled in the constructor; load ignores keys
     * missing here.
     */
    private Map<String, String> listUrls = new HashMap<String, String>();


    /**
     * Each key names both an entry in listUrls and the stored document that holds that list.
     */
    public static String FOLLOWEE_LIST = "followee";
    public static String FOLLOWER_LIST = "follower";
    public static String ONGOING_ACTIVITY_LIST = "ongoing_activity";
    public static String FOLLOWED_ACTIVITY_LIST = "followed_activity";
    public static String HISTORY_ACTIVITY_LIST = "history_activity";
    public static String FRIEND_ACTIVITY_LIST = "friends";
    public static String NEARBY_ACTIVITY_LIST = "near";
    public static String PAFUN = "pafun";
    public static String CITY_LIST = "city_list";


    public static ListDataStorage listDataStorage;
    /**
     * The user id the current singleton was built for, compared by getInstance.
     */
    private static Long userId;



    private ListDataStorage(Context context, Manager manager, Long self_user_id) {
        this.context = context;
        this.manager = manager;

        // One database per user: id 42 gives user-42-lists, and a null id formats as
        // user-null-lists.
        String db_name = String.format(Locale.US, "user-%d-lists", self_user_id);
        try {
            database = manager.getDatabase(db_name);
        } catch (CouchbaseLiteException e) {
            e.printStackTrace();
        }

        String serverUrl = Root.getInstance(context).getServerUrl();

        listUrls.put(FOLLOWEE_LIST, serverUrl + "me/followee");
        listUrls.put(FOLLOWER_LIST, serverUrl + "me/follower");
        listUrls.put(ONGOING_ACTIVITY_LIST, serverUrl + "me/activity/ongoing");
        listUrls.put(FOLLOWED_ACTIVITY_LIST, serverUrl + "me/activity/follow");
        listUrls.put(HISTORY_ACTIVITY_LIST, serverUrl + "me/activity/history");
        listUrls.put(FRIEND_ACTIVITY_LIST, serverUrl + "me/activity/friends");
        listUrls.put(NEARBY_ACTIVITY_LIST, serverUrl + "me/activity/near");
        // The :citycode token is replaced in update from the request parameters.
        listUrls.put(PAFUN,
                serverUrl + "pafun/city_code/:citycode/pafuns");
        // The city list comes from a separate base URL given by Root.
        listUrls.put(CITY_LIST,
                Root.getInstance().getCityListServerUrl() + "pafun/rest/api/v1/cities/?format=json");

    }

    public Manager getManager() {
        return manager;
    }

    /**
     * Reuses the singleton while the signed-in user id (null when there is none) is the one the
     * instance was built for, whether or not a profile is stored; otherwise a new manager and
     * database are opened.
     */
    public static ListDataStorage getInstance(Context context) {
        if (listDataStorage != null) {
            Long currentUserId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
            if (userId == null ? currentUserId == null : userId.equals(currentUserId)) {
                return listDataStorage;
            }

        }

        Manager man;
        try {
            man = new Manager(new AndroidContext(context), Manager.DEFAULT_OPTIONS);
            Log.d(LOGGING_TAG, "Manager created");
        } catch (IOException e) {
            Log.e(LOGGING_TAG, "Cannot create manager object");
            // On failure the previous instance stays in listDataStorage and the caller gets null.
            return null;
        }
        // Recorded before construction so the next call can compare it against the signed-in
        // user.
        userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
        listDataStorage = new ListDataStorage(context, man, userId);
        return listDataStorage;
    }


    public void load(String key) {
        if (listUrls.containsKey(key)) {
            if (!mLoadings.containsKey(key)) {
                // update registers the pending entry, so repeated calls while a request runs do
                // nothing.
                update(key, null);
            }
        }
    }


    public void load(String key, AsyncHandler handler) {
        load(key);
        // Reads the entry that update just registered, or that an earlier call left pending, so
        // the handler joins the running request.
        Loading loading = mLoadings.get(key);
        loading.handlers.add(handler);
    }

    public void load(String key, AsyncHandler handler, RequestParams requestParams) {
        if (listUrls.containsKey(key)) {
            if (!mLoadings.containsKey(key)) {
                update(key, requestParams);
            }

            // A null handler still starts the request; an unknown key starts nothing and attaches
            // nothing.
            if (handler != null) {
                Loading loading = mLoadings.get(key);
                loading.handlers.add(handler);
            }
        }

    }

    /**
     * Returns the last stored response for the key, including its update_time, or null if nothing
     * was ever stored.
     */
    public Map<String, Object> getCacheList(String key) {
        Document doc = database.getExistingDocument(key);
        if (doc != null)
            return doc.getProperties();
        return null;
    }


    private void update(final String listName, RequestParams requestParams) {
        if (!mLoadings.containsKey(listName)) {
            // Replaces the first :id token with the signed-in user id; URLs without that token are
            // unchanged.
            String url = listUrls.get(listName).replaceFirst(":id", String.valueOf(
                    UserAuthManager.shareUserAuthManager(context).getUserId_2()));

            if (listName.equals(ListDataStorage.PAFUN)) {
                MyRequestParams myRequestParams = (MyRequestParams) requestParams;
                // With null parameters only an error is logged, and the URL keeps its :citycode
                // token.
                if (requestParams == null) {
                    Log.e("ListDataStorage", "this call is illegal, you need to call this api with RequestParams not null");
                }
                else {
                    //in this case, requestParams is a MyRequestParams carrying the city code as "p1"
                    String citycode = myRequestParams.getUrlParams().get("p1");
                    url = listUrls.get(listName).replaceFirst(":citycode", citycode);
                }

            }

            AsyncHttpClient client;
            // Without a bound phone the request goes out on a plain client.
            if (!UserAuthManager.shareUserAuthManager(context).isPhoneBounded()) {
                client = new AsyncHttpClient();
            } else {
                client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
            }
            // The request runs asynchronously; its callbacks rely on the pending entry that is
            // added after this call.
            client.get(context, url, null, requestParams, new JsonHttpResponseHandler() {
                @Override
                public void onStart() {
                    super.onStart();
                    Log.d("ListDataStorage", "i am calling: " + listName);
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONArray timeline) {
                    super.onSuccess(statusCode, headers, timeline);
                    // A top-level array is wrapped under jsonArray because a stored document must
                    // be an object with named properties.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("jsonArray", timeline);
                        Map<String, Object> properties = JSONNodeTreeConveter.fromJsonObject(jsonObject);
                        storeAndComplete(properties);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject timeline) {
                    // Only status 200 is stored and reported here.
                    if (statusCode == 200) {
                        Log.d(LOGGING_TAG, "200, Updated");
                        Map<String, Object> properties = JSONNodeTreeConveter.fromJsonObject(timeline);
                        storeAndComplete(properties);
                    }
                }

                private void storeAndComplete(Map<String, Object> properties) {
                    if (properties != null) {
                        Document doc = database.getDocument(listName);
                        // Stored in seconds: 5123 ms stores 5.
                        properties.put("update_time", System.currentTimeMillis() / 1000);
                        try {
                            // Couchbase Lite rejects an update to an existing document unless the
                            // current _rev is supplied, so it is copied onto the new properties; a
                            // first save has no revision and needs none.
                            if (doc.getCurrentRevision() != null) {
                                properties.put("_rev", doc.getProperty("_rev"));
                            }
                            doc.putProperties(properties);
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                    }
                    // Handlers are told of completion even when properties is null and nothing was
                    // saved.
                    for (AsyncHandler handler : mLoadings.get(listName).handlers) {
                        handler.onLoadingComplete(listName);
                    }
                    // Removing the entry lets the next load for this key start a fresh request.
                    mLoadings.remove(listName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    Log.e(LOGGING_TAG, "Update failure");
                    Log.d("ListDataStorage", "statusCode = " + statusCode);
                    Log.d("ListDataStorage", "responseString = " + responseString);
                    Log.d("ListDataStorage", "throwable = " + throwable);
                    // Each queued handler gets onFailure, then the entry is removed so a retry can
                    // start.
                    for (AsyncHandler handler : mLoadings.get(listName).handlers) {
                        handler.onFailure(listName);
                    }
                    mLoadings.remove(listName);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                    Log.e(LOGGING_TAG, "Update failure");
                    // A 304 means the stored copy is still current, so only its update_time is
                    // refreshed and handlers are told the load completed.
                    if (statusCode == 304) {
                        Log.d(LOGGING_TAG, "304 Not Modified");
                        Document document = database.getDocument(listName);
                        // These properties already carry the current _rev, so putProperties saves
                        // a new revision.
                        Map<String, Object> properties = document.getProperties();
                        properties.put("update_time", System.currentTimeMillis() / 1000);
                        try {
                            document.putProperties(properties);
                        } catch (CouchbaseLiteException e) {
                            e.printStackTrace();
                        }
                        for (AsyncHandler handler : mLoadings.get(listName).handlers) {
                            handler.onLoadingComplete(listName);
                        }
                        mLoadings.remove(listName);
                    } else {
                        // Any other status reports failure to each queued handler.
                        for (AsyncHandler handler : mLoadings.get(listName).handlers) {
                            handler.onFailure(listName);
                        }
                        mLoadings.remove(listName);
                        Log.e(LOGGING_TAG, "Update failure");
                    }
                }



                @Override
                public void onFinish() {
                    Log.d("ListDataStorage", "on finish");
                    super.onFinish();
                }
            });
            // Registered right after the request is issued; load then reads this entry to attach
            // its handler.
            mLoadings.put(listName, new Loading(listName));
            //对这个url设置锁
        }
    }

}
