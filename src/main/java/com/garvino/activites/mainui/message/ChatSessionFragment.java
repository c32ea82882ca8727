/*
 * The Messages tab: lists the one-to-one chat sessions held in MessagesStorage, newest first, with
 * the peer's nickname and avatar, the last message, its time and the unread count. A header row
 * opens the list of activity discussion boards. The list is rebuilt on every resume and on every
 * new message.
 */
package com.garvino.activites.mainui.message;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.readystatesoftware.viewbadger.BadgeView;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class ChatSessionFragment extends SherlockFragment {
    private static final String Tag = "ChatSessionFragment";

    private ListView listView;
    private LinearLayout noDataLinearLayout;
    private View headerView;
    private BadgeView headerBadge;

    private List<MessagesStorage.ChatSession> userChatSessions = new ArrayList<MessagesStorage.ChatSession>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_session, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        noDataLinearLayout = (LinearLayout) view.findViewById(R.id.noDataLinearLayout);

        // The header row leads to the activity discussion boards.
        headerView = inflater.inflate(R.layout.fragment_chat_session_listitem, listView, false);
        ((TextView) headerView.findViewById(R.id.nickNameTextView)).setText("活动讨论");
        headerBadge = new BadgeView(getActivity(), headerView.findViewById(R.id.unReadTextView));
        listView.addHeaderView(headerView);
        listView.setAdapter(new RowAdapter());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position < listView.getHeaderViewsCount()) {
                    startActivity(new Intent(getActivity(), ActivityChatSessionsActivity.class));
                    return;
                }
                MessagesStorage.ChatSession session = userChatSessions.get(position - listView.getHeaderViewsCount());
                Log.d(Tag, "open chat with " + session.userId);
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chat_user_id", session.userId.longValue());
                intent.putExtra(IntentExtraConst.USER_SESSION_ID, session.sessionId);
                startActivity(intent);
            }
        });
        EventBus.getDefault().register(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshUI();
    }

    public void onEvent(MessagesStorage.NewUserMessageEvent event) {
        refreshUI();
    }

    public void onEvent(MessagesStorage.NewActivityMessageEvent event) {
        refreshUI();
    }

    private void refreshUI() {
        if (getActivity() == null) {
            return;
        }
        MessagesStorage messagesStorage = DataManager.sharedInstance(getActivity()).getMessageStorage();
        if (messagesStorage == null || listView == null) {
            return;
        }
        userChatSessions = messagesStorage.getUserChatSessions();
        Log.d(Tag, "sessions: " + userChatSessions.size());
        noDataLinearLayout.setVisibility(userChatSessions.isEmpty() ? View.VISIBLE : View.GONE);

        headerBadge.hide();
        BadgeUtil.setBadge(headerBadge, String.valueOf(ChatUtil.getActivityTotalUnread(messagesStorage, 0)));
        ((BaseAdapter) ((android.widget.HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
    }

    private final DataStorage.AsyncHandler profileLoaded = new DataStorage.AsyncHandler() {
        @Override
        public void onLoadingComplete(String id) {
            refreshUI();
        }

        @Override
        public void onFailure(String id) {
            Log.i(Tag, "user not loaded: " + id);
        }
    };

    class RowAdapter extends BaseAdapter {
        public int getCount() {
            return userChatSessions.size();
        }

        public Object getItem(int position) {
            return userChatSessions.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat_session_listitem, parent, false);
            ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
            TextView nickNameTextView = (TextView) view.findViewById(R.id.nickNameTextView);
            TextView lastMessageTextView = (TextView) view.findViewById(R.id.lastMessageTextView);
            TextView lastUpdateTextView = (TextView) view.findViewById(R.id.lastUpdateTextView);
            BadgeView unReadBadge = new BadgeView(getActivity(), view.findViewById(R.id.unReadTextView));

            MessagesStorage.ChatSession session = userChatSessions.get(position);
            lastMessageTextView.setText(String.valueOf(session.lastMessage.body));
            lastUpdateTextView.setText(DateUtil.formatDate(session.lastUpdateTime));
            // A user not cached yet is loaded, and the list is drawn again once the profile is in.
            UserModel otherUser = ProjectUtil.getUserProfile(getActivity(), session.userId.toString(), profileLoaded);
            if (otherUser != null) {
                nickNameTextView.setText(otherUser.getNickName());
                ImageUtil.showAvatarFromURL(avatarImageView, otherUser.getAvatarUrl());
            }
            BadgeUtil.setBadge(unReadBadge, String.valueOf(session.unreadMessage));
            return view;
        }
    }
}
