/*
 * Keeps a chat link over a websocket RPC connection. It answers the server's challenge with an
 * HMAC-SHA1 of the challenge, keyed by the stored MAC key. On welcome it marks itself connected,
 * registers the incoming "msg" and "msgs" procedures and flushes queued outgoing messages.
 * Outgoing user and activity messages go out through call() when connected and wait in
 * pendingSendMessages otherwise. In-flight ones sit in sendingMessages by call id until their
 * callback drops them or, on error, requeues them. After a disconnect not asked for through
 * disconnect(), it retries after 3 seconds if a network is up.
 */
package com.garvino.activites.networking;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.util.UserAuthManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public  class COWebSocketClient extends COWebSocketClientBase {
    private static String TAG = "COWebSocketClient";
    /**
     * True only between disconnect() and the next reconnect(); onDisconnected and its delayed
     * retry both read it to decide whether to reconnect.
     */
    private Boolean mDisconnecting = false;
    public enum ConnectionStates {
        STATE_CONNECTING,
        STATE_CONNECTED,
        STATE_DISCONNECTED,
        
    }
    
    /**
     * Carries no data, so subscribers must call connectionState() to learn the new state.
     */
    public static class  ConnectionStateChangedEvent {
       
    }
    
    private ConnectionStates mConnectionState = ConnectionStates.STATE_DISCONNECTED;
    
    public ConnectionStates connectionState() {
        return mConnectionState;
    }
    
    /**
     * The field changes at once, but the event is posted through the handler, so subscribers
     * receive it on that handler's thread, possibly after further state changes.
     */
    private void setConnectionState(ConnectionStates state) {
        mConnectionState = state;
        
        this.handler.post(new Runnable(){
            public void run(){
                EventBus.getDefault().post(new ConnectionStateChangedEvent());
            }
        });
    }
    private Boolean mConnected = false;
   
    public Boolean isConnected() { return mConnected; }
    
    /**
     * Messages waiting for the next onWelcome: those sent while not connected and those whose send
     * call failed.
     */
    private List<Message> pendingSendMessages = new ArrayList<Message>();
    /**
     * Messages whose send call is in flight, keyed by the call id returned from call(), so the
     * completion callback can find them.
     */
    private Map<String,Message> sendingMessages = new HashMap<String,Message>();
    private Timer mReconnectTimer= new Timer();
    
    public COWebSocketClient(Context ctx){
        super(ctx);
    }


    /**
     * Each byte becomes exactly two upper-case hex digits, e.g. byte -1 masks to 255 giving "FF",
     * and byte 10 gives "a", padded to "0A"; a 20-byte HMAC-SHA1 therefore yields 40 characters.
     */
    public static String byteArrayToHexString(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte aB : bytes) {
            int unsignedByte = aB & 0xff;
            if (unsignedByte < 16) result.append("0");
            result.append(Integer.toHexString(unsignedByte));
        }
        return result.toString().toUpperCase(Locale.US);
    }

    /**
     * Clearing the flag first re-enables automatic retries. CONNECTING is only announced when cc
     * is null.
     */
    public void reconnect() {
        mDisconnecting = false;
        if (this.cc == null) {
            setConnectionState(ConnectionStates.STATE_CONNECTING);
        }
        super.reconnect();
    }

    /**
     * The flag must be set before closing so the resulting onDisconnected does not schedule a
     * reconnect.
     */
    public void disconnect() {
        mDisconnecting = true;
        if (this.cc != null)
            this.cc.close();
    }
    
    @Override
    protected void onChallenge(String challenge) throws Exception {
        Log.d(TAG, "onChallenge");
        
        UserAuthManager userAuthManager = UserAuthManager.shareUserAuthManager(this);
        String macKey = userAuthManager.getMac_key();
		String accessToken = userAuthManager.getAccess_token();

        // The key bytes come from the platform default charset, as do the challenge bytes below,
        // so both sides must agree on that encoding for the hex digest to match.
        byte[] keyBytes = macKey.getBytes();
        
        SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        
        byte[] rawHmac = mac.doFinal(challenge.getBytes());
        
        String hexString = byteArrayToHexString(rawHmac);
        
        this.authWithMac(hexString, accessToken);
    }
    
    /**
     * Runs once the server accepts the MAC auth; procedures are registered and the queue flushed
     * only here, so nothing is sent before authentication.
     */
    protected void onWelcome() {
        Log.d(TAG, "onWelcome");
        
        this.mConnected = true;
        
        setConnectionState(ConnectionStates.STATE_CONNECTED);
        // register rpcs
        getProcedures().registerProcedure("msg", new RemoteProcedures.Procedure() {
            @Override
            public Value run(List<Object> parameters) throws Exception {
                // The "msg" procedure expects parameters as [headers map, body].
                Map<String, Object> headers = (Map<String, Object>) parameters.get(0);
                Object body = parameters.get(1);

                COWebSocketClient.this.handleMessage(headers, body);

                return ValueFactory.createNilValue();
            }
        });
        
        getProcedures().registerProcedure("msgs", new RemoteProcedures.Procedure() {
            @Override
            public Value run(List<Object> parameters) throws Exception {
                // "msgs" carries a single list whose entries are maps holding "headers" and
                // "body".
                List<Object> messages = (List<Object>) parameters.get(0);
                
                for (Object m : messages) {
                    Map<String, Object> msg = (Map<String, Object>)m;
                    Map<String, Object> headers = (Map<String, Object>) msg.get("headers");
                    Object body = msg.get("body");
                    
                    COWebSocketClient.this.handleMessage(headers, body);
                }

                return ValueFactory.createNilValue();
            }
        });
        
        // send pending messages
        for (Message msg : pendingSendMessages) {
            if (COWebSocketClient.Message.MessageType.UserChatMessage == msg.type) {
                ArrayList<Object> args = new ArrayList<Object>();
                
                args.add(msg.recipient);
                args.add(msg.headers);
                args.add(msg.body);
                
                String callId = call("send_msg2user", new CallCompleteCallback() {
                    @Override
                    public void onComplete(String callId, Value result, Exception error) {
                        if (result != null) {
                            COWebSocketClient.this.handleSendMessageResult(callId, result);
                        } else {
                            COWebSocketClient.this.handleSendMessageError(callId, error);
                        }
                    }
                }, this.toMsgpackValue(args).asArrayValue());
                
                // Tracking by call id lets the callback either drop the message or move it back to
                // the queue on error.
                sendingMessages.put(callId, msg);
            } else if (COWebSocketClient.Message.MessageType.ActivityChatMessage == msg.type) {
                ArrayList<Object> args = new ArrayList<Object>();
                
                args.add(msg.recipient);
                args.add(msg.headers);
                args.add(msg.body);

                String callId = call("send_msg2activity", new CallCompleteCallback() {
                    @Override
                    public void onComplete(String callId, Value result, Exception error) {
                        if (result != null) {
                            COWebSocketClient.this.handleSendMessageResult(callId, result);
                        } else {
                            COWebSocketClient.this.handleSendMessageError(callId, error);
                        }
                    }
                }, this.toMsgpackValue(args).asArrayValue());
                
                sendingMessages.put(callId, msg);
            }
        }
        // Cleared only after the loop because a message is either re-sent or dropped here;
        // failures re-enter the list later through handleSendMessageError.
        pendingSendMessages.clear();
    }
    
    protected void onDisconnected(){
        Log.d(TAG, "onDisconnected");
        
        this.mConnected = false;
        
        setConnectionState(ConnectionStates.STATE_DISCONNECTED);
        //reconnect
        if (!mDisconnecting) {
            Log.d(TAG, "Wait 3 seconds to reconnect");
            // The timer fires on its own thread, so the work is posted to the main looper before
            // touching connectivity or reconnecting.
            mReconnectTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Handler mainHandler = new Handler(COWebSocketClient.this.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again because disconnect() may have been called during the
                            // 3-second wait.
                            if (!mDisconnecting) {
                                ConnectivityManager connManager = (ConnectivityManager) COWebSocketClient
                                        .this.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                                // With no active network this path schedules nothing further, so
                                // no retry comes from here.
                                if (activeNetwork != null && activeNetwork.isConnected()) {
                                    Log.i(TAG, "Connectivity State: netWork connected");
                                    COWebSocketClient.this.reconnect();
                                }
                            }
                        }
                    });
                }
            }, 3000);
        }
    }
    
    private void handleMessage(Map<String, Object> headers, Object body) {
        // Headers must carry a String under "type"; its prefix picks the storage: "user." stores
        // by the Long "sender", "activity." by the String "activity_id", and anything else is only
        // logged.
        String messageType = (String) headers.get("type");
        
        MessagesStorage messagesStorage = DataManager.sharedInstance(this).getMessageStorage();
        if (messageType.startsWith("user.")) {
            Long senderId = (Long) headers.get("sender");
            if (senderId != null) {
                messagesStorage.addUserChatMessage(senderId,headers,body,false);
            } else {
                Log.w(TAG, "Not found sender in message headers");
            }
        } else if (messageType.startsWith("activity.")) {
            String activityId = (String) headers.get("activity_id");
            if (activityId != null) {
                messagesStorage.addActivityChatMessage(activityId,headers,body,false);
            } else {
                Log.w(TAG, "Not found activity id in message headers");
            }
        } else {
            Log.w(TAG,String.format("Unknown message type: %s", messageType));
        }
    }
    
    /**
     * While disconnected the message is only queued, and onWelcome sends it later; when connected
     * it is sent at once with args [user_id, headers, body].
     */
    public void sendMessage2User(long user_id, Map<String, Object> headers, Object body) {
        Message msg = Message.createUserMessage(user_id, headers, body);
        
        if (!isConnected()) {
            pendingSendMessages.add(msg);
        } else {
            ArrayList<Object> args = new ArrayList<Object>();
            
            args.add(user_id);
            args.add(headers);
            args.add(body);

            String callId = call("send_msg2user", new CallCompleteCallback() {
                @Override
                public void onComplete(String callId, Value result, Exception error) {
                    // A null result is treated as failure, and the error handler puts the message
                    // back in the queue.
                    if (result != null) {
                        COWebSocketClient.this.handleSendMessageResult(callId, result);
                    } else {
                        COWebSocketClient.this.handleSendMessageError(callId, error);
                    }
                }
            }, this.toMsgpackValue(args).asArrayValue());
            
            sendingMessages.put(callId, msg);
        }
    }
    
    /**
     * Same flow as sendMessage2User but with the activity id as recipient and the
     * "send_msg2activity" procedure.
     */
    public void sendMessage2Activity(String activity_id, Map<String, Object> headers, Object body) {
        Message msg = Message.createActivityMessage(activity_id, headers, body);
        
        if (!isConnected()) {
            pendingSendMessages.add(msg);
        } else {
            ArrayList<Object> args = new ArrayList<Object>();
           
            args.add(activity_id);
            args.add(headers);
            args.add(body);

            String callId = call("send_msg2activity", new CallCompleteCallback() {
                @Override
                public void onComplete(String callId, Value result, Exception error) {
                    if (result != null) {
                        COWebSocketClient.this.handleSendMessageResult(callId, result);
                    } else {
                        COWebSocketClient.this.handleSendMessageError(callId, error);
                    }
                }

            }, this.toMsgpackValue(args).asArrayValue());
            
            sendingMessages.put(callId, msg);
        }
    }
    
    /**
     * The server's result is ignored; success only means the message is no longer tracked.
     */
    private void handleSendMessageResult(String callId, Value result) {
        sendingMessages.remove(callId);
    }
    
    private void handleSendMessageError(String callId, Exception error) {
        // Unknown call ids are ignored. A failed message returns to pendingSendMessages and is
        // retried on the next onWelcome, not immediately.
        if (sendingMessages.containsKey(callId)) {
            Message msg = sendingMessages.get(callId);
            
            pendingSendMessages.add(msg);
            sendingMessages.remove(callId);
        }
    }
    
    /**
     * A queued outgoing message; recipient is a Long for UserChatMessage and a String for
     * ActivityChatMessage, and onWelcome uses type to choose the remote procedure.
     */
    private static class Message {
        public Object recipient;
        public Map<String, Object> headers;
        public Object body;
        
        enum MessageType {
            ActivityChatMessage,
            UserChatMessage
        }

        MessageType type;
        
        public static Message createUserMessage(Long userId, Map<String, Object> headers, Object body)
        {
            Message msg = new Message();
            
            msg.recipient = userId;
            msg.headers = headers;
            msg.body = body;
            msg.type = MessageType.UserChatMessage;
            
            return msg;
        }
        
        public static Message createActivityMessage(String activityId, Map<String, Object> headers, Object body)
        {
            Message msg = new Message();
            
            msg.recipient = activityId;
            msg.headers = headers;
            msg.body = body;
            msg.type = MessageType.ActivityChatMessage;
            
            return msg;
        }
    }
}
