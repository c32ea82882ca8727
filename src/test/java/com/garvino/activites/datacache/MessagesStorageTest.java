/*
 * Checks that chat messages survive in a Couchbase Lite database under Robolectric. The test
 * subscribes itself to the default EventBus and counts new-message events while it adds user and
 * activity messages. It then builds a new storage over the same manager and reads back messages,
 * sessions and unread counts. A storage built with 6 instead of 5 is expected to see none of them.
 */
package com.garvino.activites.datacache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MessagesStorageTest {
	private final List<Object> events = new ArrayList<Object>();

	public void onEvent(MessagesStorage.NewUserMessageEvent event) {
		events.add(event.message);
	}

	public void onEvent(MessagesStorage.NewActivityMessageEvent event) {
		events.add(event.message);
	}

	/**
	 * Each call builds a new map, so a caller can add sender, recipient or activity_id without
	 * touching another message.
	 */
	private static Map<String, Object> headers(String id, long t, String type) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("id", id);
		headers.put("t", t);
		headers.put("type", type);
		headers.put("content_type", "text/plain");
		return headers;
	}

	@Test
	public void messagesComeBackInTheirSessionsAndPersist() throws Exception {
		Manager manager = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), Manager.DEFAULT_OPTIONS);
		MessagesStorage storage = new MessagesStorage(manager, 5L);
		EventBus.getDefault().register(this);

		Map<String, Object> received = headers("m1", 100, "user.msg");
		received.put("sender", 9L);
		storage.addUserChatMessage(9L, received, "hi", false);
		Map<String, Object> own = headers("m2", 101, "user.msg");
		own.put("recipient", 9L);
		storage.addUserChatMessage(9L, own, "hello", true);
		storage.addUserChatMessage(9L, received, "hi", false); // delivered again
		Map<String, Object> board = headers("m3", 102, "activity.msg");
		board.put("sender", 9L);
		board.put("activity_id", "a1");
		storage.addActivityChatMessage("a1", board, "see you", false);
		EventBus.getDefault().unregister(this);
		// Four adds but only three events: the second delivery of m1 posts nothing.
		assertEquals(3, events.size());

		// A new instance over the same manager shows the data is read from the database, not held
		// in memory.
		storage = new MessagesStorage(manager, 5L);
		List<MessagesStorage.Message> messages = storage.getUserChatSessionMessages(9L);
		// Two, not three, because the repeated m1 is stored once; hello (t 101) comes before m1 (t
		// 100).
		assertEquals(2, messages.size());
		assertEquals("hello", messages.get(0).body);
		assertEquals("9", messages.get(1).headers.get("sender").toString());
		List<MessagesStorage.ChatSession> sessions = storage.getUserChatSessions();
		assertEquals(1, sessions.size());
		// Only the received message counts as unread; the own message to 9 does not.
		assertEquals(1, sessions.get(0).unreadMessage);
		assertEquals("hello", sessions.get(0).lastMessage.body);
		List<MessagesStorage.ActivitySession> boards = storage.getActivityChatSessions();
		assertEquals("a1", boards.get(0).activityId);
		assertEquals(1, boards.get(0).unreadMessage);
		assertEquals("see you", storage.getActivityChatMessages("a1").get(0).body);

		storage.resetChatSessionUnread(sessions.get(0).sessionId);
		// The activity session id is the activity id with an activity- prefix.
		storage.resetActivitySessionUnread("activity-a1");
		assertEquals(0, storage.getUserChatSessions().get(0).unreadMessage);
		assertEquals(0, storage.getActivityChatSessions().get(0).unreadMessage);
		assertTrue(new MessagesStorage(manager, 6L).getUserChatSessions().isEmpty());
	}
}
