// Stand-in for the app's backend: the msgpack-over-WebSocket chat (HELLO, CHALLENGE, AUTH, WELCOME, msg/msgs delivery).
package stubserver;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.msgpack.MessagePack;
import org.msgpack.type.ArrayValue;
import org.msgpack.type.MapValue;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;

class ChatServer extends WebSocketServer {
    static final int HELLO = 0, WELCOME = 1, CHALLENGE = 2, AUTH = 3, ABOUT = 4, CALL = 16, RESULT = 17, ERROR = 18;

    /** One chat message as delivered: the recipient-side headers and the body. */
    static class Msg {
        final Value headers, body;

        Msg(Value headers, Value body) {
            this.headers = headers;
            this.body = body;
        }
    }

    /** Per connection: the challenge sent, the user once authenticated, and deliveries not yet acknowledged. */
    static class Session {
        String challenge;
        Backend.User user;
        final Map<String, List<Msg>> unacked = new HashMap<String, List<Msg>>();
    }

    private final Backend backend;
    private final MessagePack msgpack = new MessagePack();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private final Map<Integer, Set<WebSocket>> online = new HashMap<Integer, Set<WebSocket>>();
    private final Map<Integer, List<Msg>> offline = new HashMap<Integer, List<Msg>>();
    private final Set<String> seen = new HashSet<String>();
    /**
     * Java-WebSocket's selector resets a connection to read-only interest after it drains the outgoing queue, so a frame
     * queued by a worker in that moment (a CHALLENGE or WELCOME, say) waits until the next write. This asks again for
     * writing on every connection that still has frames queued.
     */
    private final Timer flusher = new Timer("chat-flusher", true);

    ChatServer(InetSocketAddress address, Backend backend) {
        super(address);
        this.backend = backend;
        setReuseAddr(true);
    }

    void startAndWait() throws Exception {
        start();
        if (!started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("chat server did not start");
        if (startError != null) throw startError;
    }

    /** Drops open connections at once (no close handshake to wait for), then stops and frees the port. */
    void shutdown() {
        flusher.cancel();
        for (WebSocket c : getConnections()) c.closeConnection(1001, "server stopping");
        try {
            stop(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onStart() {
        flusher.schedule(new TimerTask() {
            public void run() {
                for (WebSocket c : getConnections()) if (!((WebSocketImpl) c).outQueue.isEmpty()) onWriteDemand(c);
            }
        }, 50, 50);
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        } else {
            StubServer.log("chat connection error: " + ex);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Session());
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Session s = conn.getAttachment();
        if (s == null || s.user == null) return;
        Set<WebSocket> conns = online.get(s.user.id);
        if (conns != null) conns.remove(conn);
        // Whatever this connection had not acknowledged waits for the user's next WELCOME.
        for (List<Msg> list : s.unacked.values()) queue(s.user.id).addAll(list);
        s.unacked.clear();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // Text frames carry nothing in this protocol.
    }

    @Override
    public synchronized void onMessage(WebSocket conn, ByteBuffer bytes) {
        Session s = conn.getAttachment();
        try {
            ArrayValue node = msgpack.read(bytes).asArrayValue();
            int type = node.get(0).asIntegerValue().getInt();
            if (s.user == null) {
                if (type == HELLO) {
                    s.challenge = UUID.randomUUID().toString();
                    send(conn, num(CHALLENGE), raw(s.challenge));
                } else if (type == AUTH && node.size() >= 3) {
                    auth(conn, s, node.get(1).asRawValue().getString(), node.get(2).asRawValue().getString());
                }
                return;
            }
            if (type == CALL && node.size() >= 3) {
                call(conn, s, node);
            } else if ((type == RESULT || type == ERROR) && node.size() >= 3) {
                List<Msg> done = s.unacked.remove(node.get(1).asRawValue().getString());
                if (type == ERROR && done != null) StubServer.log("client refused " + done.size() + " message(s): " + node);
            }
        } catch (Exception e) {
            StubServer.log("bad chat frame, closing: " + e);
            conn.close();
        }
    }

    private void auth(WebSocket conn, Session s, String mac, String token) throws Exception {
        Backend.User u = backend.userByToken(token);
        if (u == null || s.challenge == null || !mac.equalsIgnoreCase(hmacHex(u.macKey, s.challenge))) {
            send(conn, num(ABOUT), raw("authentication failed"));
            conn.close();
            return;
        }
        s.user = u;
        if (!online.containsKey(u.id)) online.put(u.id, new LinkedHashSet<WebSocket>());
        online.get(u.id).add(conn);
        send(conn, num(WELCOME), raw(UUID.randomUUID().toString()));
        List<Msg> backlog = offline.remove(u.id);
        if (backlog != null && !backlog.isEmpty()) {
            Value[] items = new Value[backlog.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = ValueFactory.createMapValue(new Value[]{raw("headers"), backlog.get(i).headers,
                        raw("body"), backlog.get(i).body});
            }
            callClient(conn, s, "msgs", backlog, ValueFactory.createArrayValue(items));
        }
    }

    static String hmacHex(String key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes("UTF-8"))) sb.append(String.format("%02X", b & 0xff));
        return sb.toString();
    }

    /** send_msg2user(user_id, headers, body) and send_msg2activity(activity_id, headers, body). */
    private void call(WebSocket conn, Session s, ArrayValue node) throws Exception {
        Value callId = node.get(1);
        String proc = node.get(2).asRawValue().getString();
        boolean toUser = proc.equals("send_msg2user");
        if (!toUser && !proc.equals("send_msg2activity")) {
            fail(conn, callId, "no such procedure: " + proc);
            return;
        }
        if (node.size() < 6 || !node.get(4).isMapValue()) {
            fail(conn, callId, proc + " takes (recipient, headers, body)");
            return;
        }
        Value to = node.get(3), body = node.get(5);
        MapValue headers = node.get(4).asMapValue();
        List<Integer> recipients = new ArrayList<Integer>();
        Map<String, Value> extra = new HashMap<String, Value>();
        extra.put("sender", num(s.user.id));
        if (toUser) {
            long userId = to.isIntegerValue() ? to.asIntegerValue().getLong() : -1;
            if (!backend.userExists(userId)) {
                fail(conn, callId, "no such user: " + to);
                return;
            }
            if (userId != s.user.id) recipients.add((int) userId);
            extra.put("type", raw("user.msg"));
            extra.put("recipient", num(userId));
        } else {
            String activityId = to.isRawValue() ? to.asRawValue().getString() : "";
            List<Integer> members = backend.members(activityId);
            if (members == null || !members.contains(s.user.id)) {
                fail(conn, callId, members == null ? "no such activity: " + activityId : "not a member of activity " + activityId);
                return;
            }
            for (int m : members) if (m != s.user.id) recipients.add(m);
            extra.put("type", raw("activity.msg"));
            extra.put("activity_id", raw(activityId));
        }
        Value id = headers.get(raw("id"));
        // The client re-sends after a timeout with the same id: a message already taken is answered but not delivered again.
        if (id == null || seen.add(s.user.id + "/" + id)) {
            List<Value> kv = new ArrayList<Value>();
            for (Map.Entry<Value, Value> e : headers.entrySet()) {
                if (!e.getKey().isRawValue() || extra.containsKey(e.getKey().asRawValue().getString())) continue;
                kv.add(e.getKey());
                kv.add(e.getValue());
            }
            for (Map.Entry<String, Value> e : extra.entrySet()) {
                kv.add(raw(e.getKey()));
                kv.add(e.getValue());
            }
            Msg msg = new Msg(ValueFactory.createMapValue(kv.toArray(new Value[kv.size()])), body);
            for (int r : recipients) deliver(r, msg);
        }
        send(conn, num(RESULT), callId, ValueFactory.createBooleanValue(true));
    }

    private void deliver(int userId, Msg msg) throws Exception {
        Set<WebSocket> conns = online.get(userId);
        if (conns == null || conns.isEmpty()) {
            queue(userId).add(msg);
            return;
        }
        List<Msg> one = new ArrayList<Msg>();
        one.add(msg);
        for (WebSocket c : new ArrayList<WebSocket>(conns)) callClient(c, (Session) c.getAttachment(), "msg", one, msg.headers, msg.body);
    }

    private List<Msg> queue(int userId) {
        if (!offline.containsKey(userId)) offline.put(userId, new ArrayList<Msg>());
        return offline.get(userId);
    }

    private void callClient(WebSocket conn, Session s, String proc, List<Msg> msgs, Value... args) throws Exception {
        String callId = UUID.randomUUID().toString();
        Value[] frame = new Value[3 + args.length];
        frame[0] = num(CALL);
        frame[1] = raw(callId);
        frame[2] = raw(proc);
        System.arraycopy(args, 0, frame, 3, args.length);
        s.unacked.put(callId, new ArrayList<Msg>(msgs));
        if (!send(conn, frame)) queue(s.user.id).addAll(s.unacked.remove(callId));
    }

    private void fail(WebSocket conn, Value callId, String why) throws Exception {
        send(conn, num(ERROR), callId, raw("stubserver.ChatError"), raw(why));
    }

    private boolean send(WebSocket conn, Value... frame) {
        try {
            conn.send(msgpack.write(ValueFactory.createArrayValue(frame)));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Value num(long n) {
        return ValueFactory.createIntegerValue(n);
    }

    private static Value raw(String s) {
        return ValueFactory.createRawValue(s);
    }
}
