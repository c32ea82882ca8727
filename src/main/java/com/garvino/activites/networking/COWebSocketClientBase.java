/*
 * Runs a msgpack-encoded RPC session over a WebSocket. reconnect opens the socket and onOpen sends
 * a hello; until a welcome arrives, only challenge, welcome and about messages are acted on, and
 * subclasses answer the challenge. After the welcome, incoming results and errors complete calls
 * made through call, and incoming calls are served from the RemoteProcedures registry. Socket
 * callbacks and timer ticks are reposted to a main-thread handler, where messages, timeouts and
 * disconnects are processed. Pending calls live in a map keyed by a random id and leave it on
 * result, error, timeout or disconnect.
 */
package com.garvino.activites.networking;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garvino.activites.Root;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

public abstract class COWebSocketClientBase extends ContextWrapper {

    // Constants for message type
    static final int MSG_HELLO_ID = 0;
    static final int MSG_WELCOME_ID = 1;
    static final int MSG_CHALLENGE_ID = 2;
    static final int MSG_AUTH_ID = 3;
    static final int MSG_ABOUT_ID = 4;
    static final int MSG_GOODBYE_ID = 5;
    /**
     * Call-related ids start at 16; every message is a msgpack array whose first element is one of
     * these ids.
     */
    static final int MSG_CALL_ID = 16;
    static final int MSG_CALL_RESULT_ID = 17;
    static final int MSG_CALL_ERROR_ID = 18;
    static final int MSG_EVENT_ID = 19;

    static final String TAG = "COWebSocketClientBase";
    /**
     * Set by a welcome message and reset by reconnect; while false, onMessage ignores everything
     * except challenge, welcome and about messages.
     */
    private boolean mBeenWelcome;
    private MessagePack msgpack;
    protected WebSocketClient cc;
    /**
     * Bound to the main looper. Socket callbacks and timer ticks are posted through it, so message
     * handling, timeouts and disconnect cleanup all run on the main thread.
     */
    protected Handler handler;
    private Timer mCallingTimeoutTimer;
    private RemoteProcedures mProcedures;

    public RemoteProcedures getProcedures() {
        return mProcedures;
    }

    /**
     * Taken from the second element of the welcome message.
     */
    private String mSessionId;

    public COWebSocketClientBase(Context context) {
        super(context);
        handler = new Handler(Looper.getMainLooper());
        mBeenWelcome = false;
        mCallings = new HashMap<String, CallingInfo>();
        msgpack = new MessagePack();
        mCallingTimeoutTimer = new Timer();
        // Ticks every second, starting after one second, on the Timer's own thread; the check
        // itself is posted to the main handler so it reads mCallings on the same thread as message
        // handling.
        mCallingTimeoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkTimeoutCallings();
                    }
                });
            }
        }, 1000, 1000);
        mProcedures = new RemoteProcedures();
    }

    public interface CallCompleteCallback {
        void onComplete(String callId, Value result, Exception error);
    }

    /**
     * One pending outgoing call; deadline is in whole seconds since the epoch and is compared with
     * the current second by checkTimeoutCallings.
     */
    private class CallingInfo {
        long deadline;
        public CallCompleteCallback callback;
    }

    private Map<String, CallingInfo> mCallings;

    /**
     * Records the pending call and sends [16, callId, procUri, args...], with the args flattened
     * into that array rather than nested. If the socket is not open nothing is sent, but the entry
     * stays until it times out. Returns the id that the callback will later receive.
     */
    public String call(String procUri, CallCompleteCallback callback, ArrayValue args) {
        String callId = UUID.randomUUID().toString();

        CallingInfo callingInfo = new CallingInfo();
        // The deadline is three seconds past the current whole second. A call at 10.9 s gets 13
        // and can time out from 13.0 s, about 2.1 s later; one at 10.0 s waits 3 s. The
        // once-a-second check can add up to another second.
        callingInfo.deadline = System.currentTimeMillis()/1000 + 3;
        callingInfo.callback = callback;
        mCallings.put(callId, callingInfo);

        List<Value> list = new ArrayList<Value>();
        list.add(ValueFactory.createIntegerValue(MSG_CALL_ID));
        list.add(ValueFactory.createRawValue(callId));
        list.add(ValueFactory.createRawValue(procUri));
        list.addAll(args);

        this.send(list);
        return callId;
    }

    /**
     * Does nothing while a client exists, so repeated connectivity events don't open a second
     * socket; cc is cleared only by the close and error handlers below. connect returns at once,
     * and progress arrives through the callbacks, which run on the library's socket thread.
     */
    public void reconnect() {
        if (cc == null) {
            // reset the status
            mBeenWelcome = false;
            mCallings.clear();
            // Registered procedures are dropped as well, so they must be registered again for each
            // new connection. Any call entries still present are discarded without their
            // callbacks.
            mProcedures.clear();

            // A malformed URL is only logged below, leaving cc null so a later reconnect tries
            // again.
            String SERVER_URL = Root.getInstance(this).getWebSocketServerUrl();
            try {
                cc = new WebSocketClient(new URI(SERVER_URL)) {
                    @Override
                    public void onOpen(ServerHandshake serverHandshake) {
                        Log.d(TAG, "WebSocket onOpen");
                        // Posted to the main thread, like every handler below, so hello, message
                        // handling and disconnect cleanup never run on the socket thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                hello();
                            }
                        });
                    }

                    @Override
                    public void onMessage(String message) {
                        Log.d(TAG, "WebSocket onMessage String");
                        // Text frames are only printed; the session protocol is read only from
                        // binary frames.
                        System.out.println("received: " + message);
                    }

                    @Override
                    public void onMessage(final ByteBuffer bytes) {
                        Log.d(TAG, "WebSocket onMessage bytes");
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Decoding happens later on the main thread, in the outer
                                // onMessage.
                                COWebSocketClientBase.this.onMessage(bytes);
                            }

                        });
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        Log.d(TAG, String.format("WebSocket onClose: %d - %s", code, reason));
                        final WebSocketClient closed = this;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // An error is followed by the close of the same socket; only the
                                // first of them is handled, and only while this is still the client.
                                if (COWebSocketClientBase.this.cc != closed) return;
                                // handleDisconnected runs while cc still names the closed client.
                                // A reconnect() called from onDisconnected therefore finds cc set
                                // and does nothing, so reconnecting has to happen after this
                                // runnable.
                                COWebSocketClientBase.this.handleDisconnected();
                                COWebSocketClientBase.this.cc = null;
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        Log.d(TAG, String.format("WebSocket onError: %s", e.getMessage()));
                        final WebSocketClient failed = this;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Same guard as in onClose: whichever of error and close runs
                                // first does the cleanup.
                                if (COWebSocketClientBase.this.cc != failed) return;
                                COWebSocketClientBase.this.handleDisconnected();
                                COWebSocketClientBase.this.cc = null;
                            }
                        });
                    }
                };
                cc.connect();
            } catch (URISyntaxException ex) {
                Log.e(TAG, String.format("Error when new WebSocketClient: %s", ex.getMessage()));
            }
        }
    }

    abstract
    protected void onChallenge(String challenge) throws Exception;

    abstract
    protected void onWelcome();

    abstract
    protected void onDisconnected();

    /**
     * Decodes one msgpack array and dispatches on its first element. Before the welcome, unknown
     * ids are dropped silently; after it, each id is also checked for the array size it needs, and
     * mismatches are only logged. Any exception while decoding or handling closes the socket,
     * which then goes through the onClose cleanup. This includes bad element types and exceptions
     * thrown by onChallenge, onWelcome or a result callback.
     */
    private void onMessage(ByteBuffer bytes) {
        try {
            ArrayValue node = msgpack.read(bytes).asArrayValue();

            int msgId = node.get(0).asIntegerValue().getInt();
            if (!mBeenWelcome) {
                if (MSG_CHALLENGE_ID == msgId) {
                    String challenge = node.get(1).asRawValue().getString();
                    onChallenge(challenge);
                }
                else if (MSG_WELCOME_ID == msgId) {
                    mBeenWelcome = true;
                    mSessionId = node.get(1).asRawValue().getString();
                    onWelcome();
                }
                else if (MSG_ABOUT_ID == msgId) {
                    // An about message before the welcome ends the connection; the close then
                    // triggers the usual disconnect cleanup.
                    cc.close();
                }
            }
            else {
                // Expected shapes: result [17, callId, value]; error [18, callId, errorUri] with
                // up to two more elements; incoming call [16, callId, procUri, args...]; event
                // with exactly three elements.
                if (MSG_CALL_RESULT_ID == msgId && node.size() == 3) {
                    handleCallResult(node);
                }
                else if (MSG_CALL_ERROR_ID == msgId && (node.size() >= 3 && node.size() <= 5)) {
                    handleCallError(node);
                }
                else if (MSG_CALL_ID == msgId && node.size() >= 3) {
                    handleCall(node);
                }
                else if (MSG_EVENT_ID == msgId && node.size() == 3) {
                    // events are accepted but not handled
                }
                else {
                    Log.w(TAG, String.format("Unhandled message with id: %d, array size: %d", msgId, node.size()));
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
            cc.close();
        }
        catch (Exception e) {
            e.printStackTrace();
            cc.close();
        }
    }

    /**
     * Fails each pending call with RPCDisconnectException. The callbacks are posted, so they run
     * after the map is cleared and after onDisconnected returns. Each runnable holds its own
     * entry, so clearing the map does not affect them.
     */
    private void handleDisconnected() {
        Handler mainHandler = null;
        for (Map.Entry<String, CallingInfo> entry : mCallings.entrySet()) {
            final CallingInfo callInfo = entry.getValue();
            final String callId = entry.getKey();
            if (mainHandler == null)
                mainHandler = new Handler(getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callInfo.callback.onComplete(callId, null, new RPCDisconnectException());
                }
            });
        }
        mCallings.clear();
        onDisconnected();
    }

    /**
     * Unknown ids, such as a call that has already timed out, are ignored. The callback runs
     * directly inside onMessage on the main thread, so an exception from it closes the socket.
     */
    private void handleCallResult(ArrayValue node) {
        String callId = node.get(1).asRawValue().getString();
        Value result = node.get(2);

        CallingInfo callInfo = mCallings.get(callId);
        if (callInfo != null) {
            mCallings.remove(callId);
            callInfo.callback.onComplete(callId, result, null);
        }
    }

    public class RPCDisconnectException extends RuntimeException {
    }

    public class RPCCallTimeoutException extends RuntimeException {
    }

    public class RPCCallErrorException extends RuntimeException {
        public RPCCallErrorException(String errorUri, String errorDesc) {
            super(String.format("%s - %s", errorUri, errorDesc));
        }
    }

    /**
     * For example, [18, id, "x.err", "bad"] gives the message "x.err - bad". A fifth element is
     * accepted by onMessage but not read here.
     */
    private void handleCallError(ArrayValue node) {
        String callId = node.get(1).asRawValue().getString();
        CallingInfo callInfo = mCallings.get(callId);
        if (callInfo != null) {
            String errorUri = node.get(2).asRawValue().getString();
            // The description may be left out: [18, callId, errorUri].
            String errorDesc = node.size() > 3 ? node.get(3).asRawValue().getString() : "";
            mCallings.remove(callId);
            callInfo.callback.onComplete(callId, null, new RPCCallErrorException(errorUri, errorDesc));
        }
    }

    /**
     * Serves a call from the server. Arguments from the fourth element on are converted to plain
     * Java objects and passed to the procedure registered for procUri, and its Value goes back as
     * [17, callId, result]. The conversion runs outside the try, so a conversion failure reaches
     * onMessage and closes the socket instead of producing an error reply.
     */
    private void handleCall(ArrayValue node) {
        String callId = node.get(1).asRawValue().getString();
        String procUri = node.get(2).asRawValue().getString();

        List<Object> params = new ArrayList<Object>();
        for (int i=3; i < node.size(); ++i) {
            params.add(fromMsgpackValue(node.get(i)));
        }

        try {
            List<Value> response = new ArrayList<Value>();
            response.add(ValueFactory.createIntegerValue(MSG_CALL_RESULT_ID));
            response.add(ValueFactory.createRawValue(callId));

            Value result = mProcedures.call(procUri, params);
            response.add(result);

            send(response);
        }
        catch (Exception e) {
            e.printStackTrace();

            List<Value> response = new ArrayList<Value>();
            response.add(ValueFactory.createIntegerValue(MSG_CALL_ERROR_ID));
            response.add(ValueFactory.createRawValue(callId));
            response.add(ValueFactory.createRawValue(e.getClass().getName()));
            response.add(ValueFactory.createRawValue(e.getMessage() == null ? "" : e.getMessage()));

            send(response);
        }
    }

    /**
     * Ids are collected first and removed after the loop, because removing from a HashMap while
     * iterating its entry set would throw ConcurrentModificationException. The timeout callbacks
     * are posted, so they run after the removal.
     */
    private void checkTimeoutCallings() {
        long now = System.currentTimeMillis()/1000;

        List<String> timeoutCallings = new ArrayList<String>();
        Handler mainHandler = null;
        for (Map.Entry<String, CallingInfo> entry : mCallings.entrySet()) {
            final CallingInfo callInfo = entry.getValue();
            if (callInfo.deadline <= now) {
                final String callId = entry.getKey();
                timeoutCallings.add(callId);
                if (mainHandler == null)
                    mainHandler = new Handler(getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callInfo.callback.onComplete(callId, null, new RPCCallTimeoutException());
                    }
                });
            }
        }
        for(String key : timeoutCallings)
            mCallings.remove(key);
    }

    /**
     * Sends [3, mac, accessToken] without waiting; whatever the server answers arrives through
     * onMessage like any other message.
     */
    protected void authWithMac(String mac, String accessToken) {
        List<Value> node = new ArrayList<Value>();
        node.add(ValueFactory.createIntegerValue(MSG_AUTH_ID));
        node.add(ValueFactory.createRawValue(mac));
        node.add(ValueFactory.createRawValue(accessToken));

        send(node);
    }

    /**
     * Wraps the list in one msgpack array and encodes it before checking the socket. The check
     * only looks for an open socket, so messages are dropped, not queued, while disconnected.
     */
    private void send(List<Value> values) {
        ArrayValue node = ValueFactory.createArrayValue(values.toArray(new Value[values.size()]));
        byte[] bs = null;
        try {
            bs = msgpack.write(node);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If encoding failed, bs is null and is still passed to send. Without an open socket nothing
        // is sent; a call made then is failed by the disconnect handling or by its timeout.
        if (this.cc == null || !this.cc.isOpen()) {
            return;
        }
        this.cc.send(bs);
    }

    /**
     * Sends the bare [0] that opens the session; the server's challenge or welcome is then handled
     * in onMessage.
     */
    private void hello() {
        try {
            List<Value> values = new ArrayList<Value>();
            values.add(ValueFactory.createIntegerValue(MSG_HELLO_ID));

            this.send(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts plain Java values to msgpack recursively. Only ArrayList is matched as an array, so
     * other List types fall to the last branch, and map keys are cast to String. Integer, Long and
     * BigInteger become integers, Float and Double become floats, String and byte[] become raw
     * values, and null becomes nil.
     */
    static Value toMsgpackValue(Object obj) {
        Value value = null;
        if (obj instanceof ArrayList) {
            ArrayList aObj = (ArrayList)obj;
            List<Value> values = new ArrayList<Value>();
            for (Object o : aObj) {
                values.add(toMsgpackValue(o));
            }
            value = ValueFactory.createArrayValue(values.toArray(new Value[values.size()]));
        }
        else if (obj instanceof Map) {
            Map<String, Object> mObj = (Map<String, Object>)obj;
            List<Value> values = new ArrayList<Value>();
            for(Map.Entry<String, Object> entry : mObj.entrySet()) {
                Value key = ValueFactory.createRawValue(entry.getKey());
                Value val = toMsgpackValue(entry.getValue());
                values.add(key);
                values.add(val);
            }
            value = ValueFactory.createMapValue(values.toArray(new Value[values.size()]));
        }
        else if (obj instanceof Integer) {
            value = ValueFactory.createIntegerValue((Integer)obj);
        }
        else if (obj instanceof Long) {
            value = ValueFactory.createIntegerValue((Long)obj);
        }
        else if (obj instanceof BigInteger) {
            value = ValueFactory.createIntegerValue((BigInteger)obj);
        }
        else if (obj instanceof Float) {
            value = ValueFactory.createFloatValue((Float)obj);
        }
        else if (obj instanceof Double) {
            value = ValueFactory.createFloatValue((Double)obj);
        }
        else if (obj instanceof Boolean) {
            value = ValueFactory.createBooleanValue((Boolean)obj);
        }
        else if (obj instanceof String) {
            value = ValueFactory.createRawValue((String)obj);
        }
        else if (obj instanceof byte[]) {
            value = ValueFactory.createRawValue((byte[])obj);
        }
        else if (obj == null) {
            value = ValueFactory.createNilValue();
        }
        else {
            // Unless assertions are enabled, an unmatched type silently becomes nil.
            assert false;
            value = ValueFactory.createNilValue();
        }
        return value;
    }

    /**
     * Inverse conversion, used for incoming call arguments. Maps become a HashMap with String keys
     * and arrays become an ArrayList. Every integer becomes a Long and every float a Double,
     * whatever its encoded width. Raw values are decoded to String, so binary data arrives as
     * text. A map key that is not a raw value throws. A value of no listed kind returns null, the
     * same as nil.
     */
    static Object fromMsgpackValue(Value value) {
        Object result = null;
        if (value.isMapValue()) {
            MapValue mValue = value.asMapValue();
            Map<String, Object> map = new HashMap<String, Object>();
            result = map;
            for(Map.Entry<Value, Value> entry : mValue.entrySet()) {
                String key = entry.getKey().asRawValue().getString();
                Object item = fromMsgpackValue(entry.getValue());
                map.put(key, item);
            }
        }
        else if (value.isArrayValue()) {
            ArrayValue aValue = value.asArrayValue();
            List<Object> objects = new ArrayList<Object>(aValue.size());
            for(Value v : aValue) {
                Object item = fromMsgpackValue(v);
                objects.add(item);
            }
            result = objects;
        }
        else if (value.isIntegerValue()) {
            result = value.asIntegerValue().getLong();
        }
        else if (value.isFloatValue()) {
            result = value.asFloatValue().getDouble();
        }
        else if (value.isBooleanValue()) {
            result = value.asBooleanValue().getBoolean();
        }
        else if (value.isRawValue()) {
            result = value.asRawValue().getString();
        }
        else if (value.isNilValue()) {
            result = null;
        }
        return result;
    }
}
