package com.garvino.activites.datacache;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryRow;
import com.google.common.primitives.Longs;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chat messages of one signed-in user, kept in the Couchbase Lite database "user-<id>-messages".
 * Each message is one document; each conversation ("user-<peerId>" with one user,
 * "activity-<activityId>" on an activity's board) has a session document with its unread count
 * and last message. Every stored message is announced on EventBus.
 */
public class MessagesStorage {
	private static final String TAG = "MessagesStorage";
	private static final String USER = "user";
	private static final String ACTIVITY = "activity";

	private final Long meUserId;
	private Database database;

	public static class Message {
		/** Keys: type, content_type, t (seconds), id, sender (received) or recipient/activity_id. */
		public Map<String, Object> headers;
		public Object body;

		public Message(Map<String, Object> headers, Object body) {
			this.headers = headers;
			this.body = body;
		}
	}

	public static class ChatSession {
		public String sessionId;
		public Long userId;
		public Date lastUpdateTime;
		public Message lastMessage;
		public int unreadMessage;
	}

	public static class ActivitySession {
		public String sessionId;
		public String activityId;
		public Date lastUpdateTime;
		public Message lastMessage;
		public int unreadMessage;
	}

	public static class NewUserMessageEvent {
		public Message message;

		public NewUserMessageEvent(Message message) {
			this.message = message;
		}
	}

	public static class NewActivityMessageEvent {
		public Message message;

		public NewActivityMessageEvent(Message message) {
			this.message = message;
		}
	}

	public MessagesStorage(Manager manager, Long meUserId) {
		this.meUserId = meUserId;
		try {
			database = manager.getDatabase("user-" + meUserId + "-messages");
			// Messages are keyed by their session, sessions by their kind; the value is the time.
			database.getView("messages").setMap(emitBy("session"), "1");
			database.getView("sessions").setMap(emitBy("kind"), "1");
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot get database", e);
		}
	}

	public Long getMeUserId() {
		return meUserId;
	}

	/**
	 * userId is the other user: the sender of a received message, the recipient of one sent from
	 * here (isLocalPush). Only received messages count as unread.
	 */
	public void addUserChatMessage(Long userId, Map<String, Object> headers, Object body, boolean isLocalPush) {
		Message message = addMessage(USER, userId, headers, body, isLocalPush);
		if (message != null) {
			EventBus.getDefault().post(new NewUserMessageEvent(message));
		}
	}

	public void addActivityChatMessage(String activityId, Map<String, Object> headers, Object body, boolean isLocalPush) {
		Message message = addMessage(ACTIVITY, activityId, headers, body, isLocalPush);
		if (message != null) {
			EventBus.getDefault().post(new NewActivityMessageEvent(message));
		}
	}

	/** Newest first. */
	public List<ChatSession> getUserChatSessions() {
		List<ChatSession> sessions = new ArrayList<ChatSession>();
		for (QueryRow row : query("sessions", USER)) {
			Map<String, Object> p = row.getDocument().getProperties();
			ChatSession session = new ChatSession();
			session.sessionId = row.getDocumentId();
			session.userId = Longs.tryParse(String.valueOf(p.get("peer")));
			session.lastUpdateTime = new Date(((Number) p.get("time")).longValue());
			session.lastMessage = toMessage((Map<String, Object>) p.get("last"));
			session.unreadMessage = ((Number) p.get("unread")).intValue();
			sessions.add(session);
		}
		return sessions;
	}

	/** Newest first. */
	public List<ActivitySession> getActivityChatSessions() {
		List<ActivitySession> sessions = new ArrayList<ActivitySession>();
		for (QueryRow row : query("sessions", ACTIVITY)) {
			Map<String, Object> p = row.getDocument().getProperties();
			ActivitySession session = new ActivitySession();
			session.sessionId = row.getDocumentId();
			session.activityId = String.valueOf(p.get("peer"));
			session.lastUpdateTime = new Date(((Number) p.get("time")).longValue());
			session.lastMessage = toMessage((Map<String, Object>) p.get("last"));
			session.unreadMessage = ((Number) p.get("unread")).intValue();
			sessions.add(session);
		}
		return sessions;
	}

	/** The messages with one user, newest first, in a list the caller may change. */
	public List<Message> getUserChatSessionMessages(Long userId) {
		return getMessages(USER + "-" + userId);
	}

	/** The messages of an activity's board, newest first, in a list the caller may change. */
	public List<Message> getActivityChatMessages(String activityId) {
		return getMessages(ACTIVITY + "-" + activityId);
	}

	public void resetChatSessionUnread(String sessionId) {
		resetUnread(sessionId);
	}

	public void resetActivitySessionUnread(String sessionId) {
		resetUnread(sessionId);
	}

	/**
	 * Stores the message and updates its session. Returns null when it is not stored: a message
	 * whose id is already stored (a message delivered again) or a failed write.
	 */
	private Message addMessage(String kind, Object peer, Map<String, Object> headers, Object body, boolean isLocalPush) {
		Object id = headers.get("id");
		Document doc = id != null ? database.getDocument("msg-" + id) : database.createDocument();
		if (doc.getCurrentRevision() != null) {
			Log.d(TAG, "message already stored: " + id);
			return null;
		}
		String sessionId = kind + "-" + peer;
		Long t = Longs.tryParse(String.valueOf(headers.get("t")));
		long time = t != null ? t * 1000L : System.currentTimeMillis();
		Map<String, Object> last = new HashMap<String, Object>();
		last.put("headers", headers);
		last.put("body", body);
		Map<String, Object> properties = new HashMap<String, Object>(last);
		properties.put("session", sessionId);
		properties.put("time", time);
		try {
			doc.putProperties(properties);

			Document sessionDoc = database.getDocument(sessionId);
			Map<String, Object> session = new HashMap<String, Object>();
			if (sessionDoc.getProperties() != null) {
				session.putAll(sessionDoc.getProperties());
			}
			session.put("kind", kind);
			session.put("peer", peer);
			int unread = session.get("unread") == null ? 0 : ((Number) session.get("unread")).intValue();
			session.put("unread", isLocalPush ? unread : unread + 1);
			// A late message (an offline backlog) does not replace a newer last message.
			if (session.get("time") == null || ((Number) session.get("time")).longValue() <= time) {
				session.put("time", time);
				session.put("last", last);
			}
			sessionDoc.putProperties(session);
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Cannot store message", e);
			return null;
		}
		return new Message(headers, body);
	}

	private List<Message> getMessages(String sessionId) {
		List<Message> messages = new ArrayList<Message>();
		for (QueryRow row : query("messages", sessionId)) {
			messages.add(toMessage(row.getDocument().getProperties()));
		}
		return messages;
	}

	private void resetUnread(String sessionId) {
		Document doc = sessionId == null ? null : database.getExistingDocument(sessionId);
		if (doc != null && ((Number) doc.getProperty("unread")).intValue() != 0) {
			Map<String, Object> session = new HashMap<String, Object>(doc.getProperties());
			session.put("unread", 0);
			try {
				doc.putProperties(session);
			} catch (CouchbaseLiteException e) {
				Log.e(TAG, "Cannot reset unread count", e);
			}
		}
	}

	/** The rows of the view with the key, newest first (equal times: the later stored first). */
	private List<QueryRow> query(String view, String key) {
		List<QueryRow> rows = new ArrayList<QueryRow>();
		Query query = database.getView(view).createQuery();
		query.setStartKey(key);
		query.setEndKey(key);
		try {
			for (QueryRow row : query.run()) {
				rows.add(row);
			}
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Query failed", e);
		}
		Collections.sort(rows, new Comparator<QueryRow>() {
			@Override
			public int compare(QueryRow a, QueryRow b) {
				int c = Long.compare(((Number) b.getValue()).longValue(), ((Number) a.getValue()).longValue());
				return c != 0 ? c : Long.compare(b.getSequenceNumber(), a.getSequenceNumber());
			}
		});
		return rows;
	}

	private static Message toMessage(Map<String, Object> properties) {
		return new Message((Map<String, Object>) properties.get("headers"), properties.get("body"));
	}

	private static Mapper emitBy(final String field) {
		return new Mapper() {
			@Override
			public void map(Map<String, Object> document, Emitter emitter) {
				if (document.get(field) != null) {
					emitter.emit(document.get(field), document.get("time"));
				}
			}
		};
	}
}
