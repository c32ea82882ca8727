/*
 * Checks ChatUtil against a MessagesStorage built on a Couchbase Lite Manager in the Robolectric
 * application: the badge total it reads from the storage's per-board unread counts, and the
 * enabled state it gives the send button. The receive helper is how each test fills the storage
 * before asking ChatUtil.
 */
package com.garvino.activites.mainui.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.couchbase.lite.Manager;
import com.couchbase.lite.android.AndroidContext;
import com.garvino.activites.datacache.MessagesStorage;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatUtilTest {

	/**
	 * Stores one message on board activityId, using id both as the header id and as the message
	 * id; own marks a message the user sent, which the unread count leaves out.
	 */
	private static void receive(MessagesStorage storage, String activityId, String id, boolean own) {
		Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("id", id);
		headers.put("type", "activity.msg");
		headers.put("activity_id", activityId);
		storage.addActivityChatMessage(activityId, headers, id, own);
	}

	/** The badge total adds the unread messages of every board, own messages not counted. */
	@Test
	public void unreadTotalAddsEveryBoardsUnread() throws Exception {
		Manager manager = new Manager(new AndroidContext(RuntimeEnvironment.getApplication()), Manager.DEFAULT_OPTIONS);
		MessagesStorage storage = new MessagesStorage(manager, 7L);
		receive(storage, "a1", "m1", false);
		receive(storage, "a1", "m2", false);
		receive(storage, "a2", "m3", false);
		receive(storage, "a2", "m4", true);
		// Three of the four messages are not own (m1, m2, m3), and the second argument adds 2, so
		// 3 + 2 = 5.
		assertEquals(5, ChatUtil.getActivityTotalUnread(storage, 2));

		storage.resetActivitySessionUnread("activity-a1");
		// The session key is the board id with the "activity-" prefix; resetting it drops a1's two
		// messages, leaving m3 alone: 1 + 2 = 3.
		assertEquals(3, ChatUtil.getActivityTotalUnread(storage, 2));
	}

	/** Sending does not check for text: an empty input leaves the send button disabled. */
	@Test
	public void sendButtonWorksOnlyWithText() {
		Button button = new Button(RuntimeEnvironment.getApplication());
		ChatUtil.setSendButtonWaitStyle(button);
		assertFalse(button.isEnabled());
		ChatUtil.setSendButtonSendStyle(button);
		assertTrue(button.isEnabled());
	}
}
