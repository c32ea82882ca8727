package com.garvino.activites.mainui.message;

import android.graphics.Color;
import android.widget.Button;

import com.garvino.activites.R;
import com.garvino.activites.datacache.MessagesStorage;

/**
 * Helpers shared by the one-to-one chat and the activity discussion board.
 */
public class ChatUtil {

	/** total plus the unread messages of every activity discussion board. */
	public static int getActivityTotalUnread(MessagesStorage messagesStorage, int total) {
		for (MessagesStorage.ActivitySession session : messagesStorage.getActivityChatSessions()) {
			total += session.unreadMessage;
		}
		return total;
	}

	/** Nothing typed yet: the button waits, greyed and not clickable. */
	public static void setSendButtonWaitStyle(Button button) {
		button.setEnabled(false);
		button.setTextColor(Color.parseColor("#9E9E9E"));
	}

	/** Text typed: the button can send. */
	public static void setSendButtonSendStyle(Button button) {
		button.setEnabled(true);
		button.setTextColor(button.getResources().getColor(R.color.base_color));
	}
}
