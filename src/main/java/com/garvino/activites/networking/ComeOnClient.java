/*
 * Holds the app-wide connection: a lazily created singleton owns one COWebSocketClient and a
 * connectivity receiver that reconnects it when a network becomes available. open creates both and
 * close tears them down. The send methods push a chat message through the socket client and store
 * a copy in the local message storage under the same id and timestamp. open must run before
 * sending, since the socket client is created only there.
 */
package com.garvino.activites.networking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garvino.activites.datacache.DataManager;

import java.util.HashMap;
import java.util.UUID;

public class ComeOnClient extends ContextWrapper {

    private static final String TAG = "ComeOnClient";
    private COWebSocketClient mWSClient;
    private static ComeOnClient _client = null;
    private BroadcastReceiver mConnectivityChangeReceiver;

    private ComeOnClient(Context context) {
        super(context);
    }

    public COWebSocketClient webSocketClient() {
        return mWSClient;
    }

    /**
     * Does not connect by itself. The connectivity broadcast is sticky, so registering the
     * receiver delivers the current state at once; if a network is connected, checkNetworking
     * starts the first reconnect. A second open while a client exists does nothing.
     */
    public void open() {
        if (mWSClient == null) {
            mWSClient = new COWebSocketClient(this);
            IntentFilter mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mConnectivityChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean hasLost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                    if (hasLost) {
                        Log.i(TAG, "netWork has lost");
                    } else {
                        checkNetworking();
                    }
                }
            };
            registerReceiver(mConnectivityChangeReceiver, mIntentFilter);
        }
    }

    /**
     * Each step checks for null first, so calling close twice, or before open, does nothing extra;
     * a later open builds a fresh client and receiver.
     */
    public void close() {
        if (mWSClient != null)
            mWSClient.disconnect();
        if (mConnectivityChangeReceiver != null) {
            unregisterReceiver(mConnectivityChangeReceiver);
            mConnectivityChangeReceiver = null;
        }
        mWSClient = null;
    }

    /**
     * Reconnects only when an active network reports connected; reconnect itself ignores the
     * request while a socket already exists.
     */
    public void checkNetworking() {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        if (mNetworkInfo != null) {
            if (mNetworkInfo.isConnected()) {
                Log.i(TAG, "Connectivity State: netWork connected");
                if (mWSClient != null)
                    mWSClient.reconnect();
            }
        }
    }

    public static boolean checkNetworkInfo(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    public static ComeOnClient sharedInstance(Context context) {
        // Stores the application context, so the singleton does not keep the passed activity
        // alive.
        if (_client == null)
            _client = new ComeOnClient(context.getApplicationContext());
        return _client;
    }

    public static ComeOnClient sharedInstance() {
        // Note: this method should be called after calling sharedInstance(Context context) in the application context
        return _client;
    }
    /**
     * Timestamps are whole seconds. The sent headers carry the content type, time and id, and the
     * stored copy adds type "user.msg" and the recipient id.
     */
    public void sendTextMessageToUser(long userId, String message, boolean isLocalPush){
        Long createdTs = System.currentTimeMillis()/1000;
        String msgId = UUID.randomUUID().toString();
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("content_type", "text/plain");
        headers.put("t", createdTs);
        headers.put("id", msgId);
        this.mWSClient.sendMessage2User(userId, headers, message);
        HashMap<String, Object> storedHeaders = new HashMap<String, Object>();
        storedHeaders.put("content_type", "text/plain");
        storedHeaders.put("t", createdTs);
        storedHeaders.put("id", msgId);
        storedHeaders.put("type", "user.msg");
        storedHeaders.put("recipient", userId);
        DataManager.sharedInstance()
                .getMessageStorage()
                .addUserChatMessage(userId, storedHeaders, message,isLocalPush);
    }
    /**
     * Same as the user variant, except that the stored copy is tagged "activity.msg" and carries
     * the activity id.
     */
    public void sendTextMessageToActivity(String activity_id, String message,Boolean isLocalPush){
        long createdTs = System.currentTimeMillis()/1000;
        String msgId = UUID.randomUUID().toString();
        HashMap<String, Object> headers = new HashMap<String, Object>();
        headers.put("content_type", "text/plain");
        headers.put("t", createdTs);
        headers.put("id", msgId);
        this.mWSClient.sendMessage2Activity(activity_id, headers, message);
        HashMap<String, Object> storedHeaders = new HashMap<String, Object>();
        storedHeaders.put("content_type", "text/plain");
        storedHeaders.put("t", createdTs);
        storedHeaders.put("id", msgId);
        storedHeaders.put("type", "activity.msg");
        storedHeaders.put("activity_id", activity_id); // 活动ID
        DataManager.sharedInstance()
                .getMessageStorage()
                .addActivityChatMessage(activity_id, storedHeaders, message,isLocalPush);
    }

}
