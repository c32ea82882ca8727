/*
 * Robolectric tests of the app's chat flows, run against the chat server with a second user on a
 * separate connection. Peer subclasses the app's websocket base class and signs the server
 * challenge with HMAC-SHA1 using keys from a sign-in. It records every message pushed to it
 * through a "msg" procedure. Since each sign-in replaces the stored keys, tests create peers first
 * and sign in the main user last. They then start MainActivity, wait for its socket, drive screens
 * and poll with TestSupport.pump until the expected text shows.
 */
package com.garvino.activites.mainui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.TestSupport;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.networking.COWebSocketClient;
import com.garvino.activites.networking.COWebSocketClientBase;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.networking.RemoteProcedures;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.UserAuthManager;
import com.garvino.activites.widget.BottomBar;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.Value;
import org.msgpack.type.ValueFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Mobile numbers that identify the three users signed in below: A is Alice, B is Bob and C is
     * Carol.
     */
    private static final String A = "13800000001", B = "13800000002", C = "13800000003";
    private Application app;

    /** The second user: a bare chat connection of the app's own networking base class, signed with that user's keys. */
    public static class Peer extends COWebSocketClientBase {
        /**
         * The MAC key and access token captured right after this user's sign-in; onChallenge reads
         * both, so they must be set before reconnect runs.
         */
        final String key, token;
        /**
         * One entry per received message: its header map, with the message text added under
         * "body".
         */
        final List<Map<String, Object>> got = new ArrayList<Map<String, Object>>();
        /**
         * The user id returned by signIn, set by peer() after construction; tests use it as
         * recipient and in "user-" session ids.
         */
        public long id;
        boolean welcomed;

        /**
         * Connects at once and blocks in pump until onWelcome sets welcomed, with a limit of
         * 10000, so a returned Peer normally has its "msg" handler registered.
         */
        Peer(String key, String token) {
            super(RuntimeEnvironment.getApplication());
            this.key = key;
            this.token = token;
            reconnect();
            TestSupport.pump(new TestSupport.Cond() {
                public boolean ok() {
                    return welcomed;
                }
            }, 10000);
        }

        /**
         * Answers the server's challenge with the hex HMAC-SHA1 of the challenge, keyed by the MAC
         * key, sent together with the token; both strings are encoded with the platform default
         * charset.
         */
        protected void onChallenge(String challenge) throws Exception {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
            authWithMac(COWebSocketClient.byteArrayToHexString(mac.doFinal(challenge.getBytes())), token);
        }

        /**
         * The "msg" procedure is registered only once the connection is welcomed, so anything
         * pushed before that is not recorded in got.
         */
        protected void onWelcome() {
            welcomed = true;
            getProcedures().registerProcedure("msg", new RemoteProcedures.Procedure() {
                public Value run(List<Object> params) {
                    // Parameter 0 is the header map (tests read "sender" and "activity_id" from
                    // it) and parameter 1 is the text; the map is changed in place and kept.
                    Map<String, Object> headers = (Map<String, Object>) params.get(0);
                    headers.put("body", params.get(1));
                    got.add(headers);
                    return ValueFactory.createNilValue();
                }
            });
        }

        /**
         * Left empty, so a dropped peer stays down instead of reconnecting.
         */
        protected void onDisconnected() {
        }

        /**
         * Sends text through the named procedure, "send_msg2user" with an integer user id or
         * "send_msg2activity" with an activity id string. The arguments are [recipient, headers,
         * text], where headers hold the content type, the time in seconds and a random id. The
         * call's result and error are ignored.
         */
        public void say(String proc, Value to, String text) {
            call(proc, new CallCompleteCallback() {
                public void onComplete(String callId, Value result, Exception error) {
                }
            }, ValueFactory.createArrayValue(new Value[]{to, ValueFactory.createMapValue(new Value[]{
                    ValueFactory.createRawValue("content_type"), ValueFactory.createRawValue("text/plain"),
                    ValueFactory.createRawValue("t"), ValueFactory.createIntegerValue(System.currentTimeMillis() / 1000),
                    ValueFactory.createRawValue("id"), ValueFactory.createRawValue(UUID.randomUUID().toString())}),
                    ValueFactory.createRawValue(text)}));
        }

        /**
         * Polls until a message whose body equals text has arrived or pump's limit ends; the
         * assertions that follow check what was received.
         */
        void waitFor(final String text) {
            TestSupport.pump(new TestSupport.Cond() {
                public boolean ok() {
                    for (Map<String, Object> m : got) if (text.equals(m.get("body"))) return true;
                    return false;
                }
            }, 10000);
        }
    }

    @Before
    public void setUp() {
        // Clears shared state before every test, so each starts with no sign-in.
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Signs in another user and connects as that user with the keys the sign-in gave. */
    public static Peer peer(String mobile, String name) {
        // signIn makes this mobile the current user, so the keys read next belong to it; a later
        // signIn replaces them but leaves this Peer connected with its copy.
        long id = TestSupport.signIn(mobile, name);
        UserAuthManager auth = UserAuthManager.shareUserAuthManager(RuntimeEnvironment.getApplication());
        Peer p = new Peer(auth.getMac_key(), auth.getAccess_token());
        p.id = id;
        return p;
    }

    /**
     * Builds and fully sets up MainActivity, then waits until the shared client has a websocket
     * that reports connected.
     */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                COWebSocketClient ws = ComeOnClient.sharedInstance().webSocketClient();
                return ws != null && ws.isConnected();
            }
        }, 10000);
        return main;
    }

    private static void waitText(final View root, final String text) {
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return TestSupport.texts(root).contains(text);
            }
        }, 10000);
    }

    /** Types the text and taps send if the button takes taps; returns whether it did. */
    private static boolean type(View root, String text) {
        ((EditText) root.findViewById(R.id.messageEditText)).setText(text);
        // A disabled button, as with whitespace-only text, gives false without a click; otherwise
        // the result is whether performClick ran a listener.
        View send = root.findViewById(R.id.sendButton);
        return send.isEnabled() && send.performClick();
    }

    @Test
    public void j35_chatWithAUserFromTheirPage() throws Exception {
        // Both peers sign in before Alice, so the app's session ends up as Alice's.
        Peer carol = peer(C, "Carol"), bob = peer(B, "Bob");
        long alice = TestSupport.signIn(A, "Alice");
        MainActivity main = startMain();

        UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(app, UserDetailActivity.class).putExtra("id", String.valueOf(bob.id))).setup().get();
        waitText(page.getWindow().getDecorView(), "Bob");
        page.findViewById(R.id.sendMessageButton).performClick();
        // The send-message button starts an activity; its recorded intent is replayed to build the
        // ChatActivity it would open.
        Intent open = shadowOf(page).getNextStartedActivity();
        org.robolectric.android.controller.ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = c.get();
        View screen = chat.getWindow().getDecorView();

        // Three spaces must leave send disabled, so nothing is sent and Bob's later count stays at
        // one.
        assertFalse(type(screen, "   "));
        assertTrue(type(screen, "周六一起打球吗"));
        bob.waitFor("周六一起打球吗");
        assertEquals(1, bob.got.size());
        // The sender header carries Alice's numeric id, not her mobile.
        assertEquals(alice, bob.got.get(0).get("sender"));
        waitText(screen, "周六一起打球吗");

        final BottomBar bar = (BottomBar) main.findViewById(R.id.ll_bottom_bar);
        // Carol's message belongs to another conversation, so it only raises the bottom bar's
        // unread badge to 1.
        carol.say("send_msg2user", ValueFactory.createIntegerValue(alice), "我也想去");
        waitText(bar, "1");
        bob.say("send_msg2user", ValueFactory.createIntegerValue(alice), "好啊，几点？");
        waitText(screen, "好啊，几点？");
        // The open chat with Bob shows his reply but never Carol's text, while the badge has
        // reached 2.
        assertFalse(TestSupport.texts(screen).contains("我也想去"));
        assertTrue(TestSupport.texts(bar).contains("2"));

        // leaving the chat marks it read; the Messages tab lists the sessions, newest first, Carol's still unread
        c.pause().stop();
        // Index 3 selects the Messages tab; settle lets the fragment attach before it is looked up
        // by tag.
        bar.setSelectedState(3);
        TestSupport.settle(50);
        View tab = main.getSupportFragmentManager().findFragmentByTag("chatSessionFragment").getView();
        waitText(tab, "好啊，几点？");
        String today = DateUtil.formatDate(new Date());
        // Expected row order: the activity-discussion entry, then Bob's session with today's date
        // and last text, then Carol's with the unread count 1.
        assertEquals(Arrays.asList("活动讨论", "Bob", today, "好啊，几点？", "Carol", today, "我也想去", "1"), TestSupport.texts(tab));
        ListView sessions = (ListView) tab.findViewById(R.id.listView);
        // Position 1 is Bob's session because position 0 is the discussion entry.
        sessions.performItemClick(null, 1, 1);
        chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> shown = TestSupport.texts(chat.getWindow().getDecorView());
        // The reopened chat must list Alice's message above Bob's reply; the full text list
        // becomes the failure message.
        assertTrue(shown.toString(), shown.indexOf("周六一起打球吗") < shown.indexOf("好啊，几点？"));
    }

    /** Creates an open activity as the signed-in user; returns its id. */
    private String create(String title) throws Exception {
        // Times are in seconds: start one hour ahead, end two hours ahead, joining opened a minute
        // ago. The id is read from the response's "activity_id".
        long now = System.currentTimeMillis() / 1000;
        return TestSupport.send("POST", "activity", new JSONObject().put("title", title).put("description", "一起去")
                .put("address", "香山公园").put("poi_address", "海淀区买卖街40号").put("tags", new JSONArray().put("户外"))
                .put("start_time", now + 3600).put("end_time", now + 7200).put("join_open_time", now - 60)
                .put("max_participants", 8).put("fee_type", 0).put("fee_value", 0).put("need_sign_in", false)
                .put("public_visible", true).put("mobile_visible", false).put("join_open", true)
                .put("longitude", 116.19).put("latitude", 39.99)).getString("activity_id");
    }

    @Test
    public void j31_chatOnAnActivityBoard() throws Exception {
        // Alice creates both activities, peer() leaves Bob signed in so the two join requests are
        // his, and Alice signs in again before the app starts.
        TestSupport.signIn(A, "Alice");
        String id = create("周末爬香山"), other = create("周日骑行");
        Peer bob = peer(B, "Bob");
        TestSupport.send("POST", "activity/" + id + "/joins", new JSONObject());
        TestSupport.send("POST", "activity/" + other + "/joins", new JSONObject());
        TestSupport.signIn(A, "Alice");
        MainActivity main = startMain();

        // the activity's page, then its discussion segment
        ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class, new Intent(app, ActivityDetailActivity.class)
                .putExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID, id)).setup().get();
        final View board = detail.getWindow().getDecorView();
        waitText(board, "周末爬香山");
        // Taps the segment by its label, then waits until the chat layout is both present and
        // shown.
        TestSupport.byText(board, detail.getString(R.string.discussion_board)).performClick();
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                View chat = board.findViewById(R.id.chatRelativeLayout);
                return chat != null && chat.isShown();
            }
        }, 10000);

        assertFalse(type(board, "   "));
        assertTrue(type(board, "明早八点东门集合"));
        bob.waitFor("明早八点东门集合");
        // A board message reaches members with the board's activity id in its headers.
        assertEquals(id, bob.got.get(0).get("activity_id"));
        waitText(board, "明早八点东门集合");

        // Bob also posts to his other board, and that text must not appear on this one.
        bob.say("send_msg2activity", ValueFactory.createRawValue(other), "骑行改到下午");
        bob.say("send_msg2activity", ValueFactory.createRawValue(id), "收到，带水");
        waitText(board, "收到，带水");
        assertTrue(TestSupport.texts(board).contains("Bob"));
        assertFalse(TestSupport.texts(board).contains("骑行改到下午"));

        // the Messages tab leads to the boards, listing this one with Bob's last word
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(3);
        TestSupport.settle(50);
        ((ListView) main.getSupportFragmentManager().findFragmentByTag("chatSessionFragment").getView()
                .findViewById(R.id.listView)).performItemClick(null, 0, 0);
        Activity boards = Robolectric.buildActivity(ActivityChatSessionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        List<String> rows = TestSupport.texts(boards.getWindow().getDecorView());
        // Each board row shows its title and the last message as "sender: text".
        assertTrue(rows.toString(), rows.contains("周末爬香山") && rows.contains("Bob: 收到，带水"));
        waitText(boards.getWindow().getDecorView(), "Bob: 骑行改到下午"); // a board not stored yet fills in as it loads
    }

    @Test
    public void aMessageSentAsTheSocketDropsGoesOutAfterReconnecting() throws Exception {
        Peer bob = peer(B, "Bob");
        TestSupport.signIn(A, "Alice");
        startMain();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("chat_user_id", bob.id).putExtra(IntentExtraConst.USER_SESSION_ID, "user-" + bob.id)).setup().get();
        // the socket is gone, and the app has not heard of it yet
        Field cc = COWebSocketClientBase.class.getDeclaredField("cc");
        cc.setAccessible(true);
        ((WebSocketClient) cc.get(ComeOnClient.sharedInstance().webSocketClient())).closeBlocking();
        assertTrue(type(chat.getWindow().getDecorView(), "刚进电梯"));
        bob.waitFor("刚进电梯");
    }

    @Test
    public void j36_offlineMessagesGoOutAfterReconnectingAndTheTabTitleFollows() throws Exception {
        Peer bob = peer(B, "Bob");
        long alice = TestSupport.signIn(A, "Alice");
        MainActivity main = startMain();
        final View title = main.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView);
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(3);
        // The title tracks the Messages tab, which is why the tab is selected before connectivity
        // changes.
        waitText(title, "消息");

        // the network goes away and the socket with it
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored below.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Removing the network and disconnecting the app's socket together must add the
        // not-connected suffix to the title.
        ComeOnClient.sharedInstance().webSocketClient().disconnect();
        waitText(title, "消息(未连接)");

        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("chat_user_id", bob.id).putExtra(IntentExtraConst.USER_SESSION_ID, "user-" + bob.id)).setup().get();
        View screen = chat.getWindow().getDecorView();
        // Sending works while offline: the message shows locally at once.
        assertTrue(type(screen, "地铁上没信号"));
        waitText(screen, "地铁上没信号");
        bob.say("send_msg2user", ValueFactory.createIntegerValue(alice), "到了吗？");
        // After 3500 of settling neither direction has delivered: Bob has nothing and Bob's reply
        // is absent from Alice's screen.
        TestSupport.settle(3500);
        assertTrue(bob.got.isEmpty());
        assertFalse(TestSupport.texts(screen).contains("到了吗？"));

        // the network is back: the app reconnects, sends what waited and gets what was kept for it
        shadowOf(cm).setActiveNetworkInfo(online);
        // Restoring the network info alone does nothing until the connectivity broadcast reaches
        // the app's receivers.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        bob.waitFor("地铁上没信号");
        waitText(screen, "到了吗？");
        waitText(title, "消息");
        // The held message arrives exactly once after the reconnect.
        assertEquals(1, bob.got.size());
    }

    /** A chat with someone whose profile this phone has not cached shows the stored messages and sends before the profile comes. */
    @Test
    public void aChatWorksBeforeThePartnersProfileLoads() throws Exception {
        Peer bob = peer(B, "Bob");
        long alice = TestSupport.signIn(A, "Alice");
        MainActivity main = startMain();
        bob.say("send_msg2user", ValueFactory.createIntegerValue(alice), "在吗");
        waitText(main.findViewById(R.id.ll_bottom_bar), "1");
        // Purges Bob's cached user document so the chat opens without his profile stored locally.
        DataManager.sharedInstance(app).getUserDataStorage().database.getExistingDocument(String.valueOf(bob.id)).purge();
        // Only create runs here, so the message is typed before start and resume.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("chat_user_id", bob.id).putExtra(IntentExtraConst.USER_SESSION_ID, "user-" + bob.id)).create();
        View screen = c.get().getWindow().getDecorView();
        assertTrue(type(screen, "在的"));
        c.start().resume().visible();
        bob.waitFor("在的");
        waitText(screen, "在的");
        assertTrue(TestSupport.texts(screen).contains("在吗"));
    }

    /** Closed chat screens leave the event bus. */
    @Test
    public void closedChatScreensLeaveTheBus() {
        // Bob only needs an id here, so he signs in without a peer connection.
        long bob = TestSupport.signIn(B, "Bob");
        TestSupport.signIn(A, "Alice");
        ActivityController<?>[] screens = {Robolectric.buildActivity(ChatActivity.class, new Intent(app, ChatActivity.class)
                .putExtra("chat_user_id", bob).putExtra(IntentExtraConst.USER_SESSION_ID, "user-" + bob)).setup(),
                Robolectric.buildActivity(ActivityChatSessionsActivity.class).setup()};
        for (ActivityController<?> screen : screens) {
            // Each screen goes through a full teardown before its EventBus registration is
            // checked.
            screen.pause().stop().destroy();
            assertFalse(EventBus.getDefault().isRegistered(screen.get()));
        }
    }
}
