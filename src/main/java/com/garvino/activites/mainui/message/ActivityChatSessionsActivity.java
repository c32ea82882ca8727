/*
 * Lists the chat sessions of activities held in the shared MessagesStorage, one row per session.
 * After onCreate registers with the default EventBus, refreshUI runs on every resume and on every
 * NewActivityMessageEvent. Each refresh copies the sessions into key-value maps and installs a new
 * RowAdapter over that list. The item-click listener reads the same list. A click clears the
 * session's unread count and opens ActivityDetailActivity. RowAdapter looks up the sender's
 * nickname and the activity's title and cover through ProjectUtil. An activity that is not cached
 * yet is loaded, and its ActvityChangedEvent refreshes the list again.
 */
package com.garvino.activites.mainui.message;

import android.app.Activity;
import android.content.Context;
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

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.readystatesoftware.viewbadger.BadgeView;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityChatSessionsActivity extends SherlockActivity {
    private static final String Tag = "ChatSessionFragment";

    private ListView listView;
    private LinearLayout noDataLinearLayout;

    private MessagesStorage  messagesStorage;
    /**
     * Keys of the per-row maps: refreshUI writes them, and both RowAdapter.getView and the click
     * listener read them back.
     */
    private static final String ACTIVITY_ID = "activity_id ";
    private static final String LAST_UPDATE = "last_update";
    private static final String LAST_MESSAGE = "last_message";
    private static final String UNREAD = "unread";
    private static final String SESSION_ID = "sessionId";
    /**
     * Replaced with a fresh list from storage on each refreshUI call.
     */
    private List<MessagesStorage.ActivitySession> activityChatSessions;
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_chat_session);

        AndroidUtil.setCommonActionBarStyle4Activity(this);

        listView = (ListView) findViewById(R.id.listView);
        noDataLinearLayout = (LinearLayout) findViewById(R.id.noDataLinearLayout);

        messagesStorage = DataManager.sharedInstance(this).getMessageStorage();

        // Subscribes this activity so EventBus calls onEvent for each NewActivityMessageEvent
        // until onDestroy unregisters.
        EventBus.getDefault().register(this);

    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void refreshUI() {
        Log.d(Tag, "on refresh ui");

        activityChatSessions = messagesStorage.getActivityChatSessions();


        // Final so the click listener closes over the same list the adapter shows, and a clicked
        // position indexes the matching row.
        final List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

        for (MessagesStorage.ActivitySession activityChatSession : activityChatSessions) {
            HashMap<String, Object> current_data = new HashMap<String, Object>();
            current_data.put(ACTIVITY_ID, activityChatSession.activityId);
            current_data.put(LAST_UPDATE, activityChatSession.lastUpdateTime);
            current_data.put(LAST_MESSAGE, activityChatSession.lastMessage);
            current_data.put(UNREAD, activityChatSession.unreadMessage);
            current_data.put(SESSION_ID, activityChatSession.sessionId);
            data.add(current_data);
        }
        // The placeholder is hidden once at least one session exists. Nothing here makes it
        // visible again.
        if(data.size() != 0){
            noDataLinearLayout.setVisibility(View.GONE);
        }

        // Each refresh builds and sets a new adapter instead of notifying the old one, so every
        // row is rebuilt.
        RowAdapter adapter = new RowAdapter(this, data);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Map<String, Object> rowData = data.get(position);

                Log.d(Tag, "on item click");
                // The session id comes back from the row map as an Object, so toString turns it
                // into the key that the storage reset takes.
                String sessionId = rowData.get(SESSION_ID).toString();
//                新界面显示，清空未读信息
                messagesStorage.resetActivitySessionUnread(sessionId);


                Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
                String activityId = (String) rowData.get(ACTIVITY_ID);
                intent.putExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID, activityId);
                // Opens the detail screen for the row's activity id with menu_index set to 1.
                intent.putExtra(IntentExtraConst.MENU_INDEX, 1);
                getActivity().startActivity(intent);
            }
        });
    }

    /**
     * EventBus invokes this by its method name and event type, and each new activity message
     * rebuilds the whole list.
     */
    public void onEvent(MessagesStorage.NewActivityMessageEvent Event){
        Log.d(Tag, "I am receving new message.");
        refreshUI();
    }

    public void onEvent(ProjectUtil.ActvityChangedEvent event){
        refreshUI();
    }

    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up unread counts that changed while another screen was
        // in front.
        refreshUI();
        Log.d(Tag, "on resume");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns this activity as the Context used by the click listener and by RowAdapter.
     */
    private Activity getActivity() {
        return this;
    }


    class RowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<Map<String, Object>> data;

        public RowAdapter() {
        }

        public RowAdapter(Activity activity, List<Map<String, Object>> data) {
            this.inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        public int getCount() {
            return this.data.size();
        }

        public Object getItem(int position) {
            return this.data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call, and convertView is not reused.
            View view = this.inflater.inflate(R.layout.fragment_chat_session_listitem, null);

            ImageView avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
            TextView nickNameTextView = (TextView) view.findViewById(R.id.nickNameTextView);
            TextView lastMessageTextView = (TextView) view.findViewById(R.id.lastMessageTextView);
            TextView lastUpdateTextView = (TextView) view.findViewById(R.id.lastUpdateTextView);
            TextView unReadTextView = (TextView) view.findViewById(R.id.unReadTextView);
            // The badge is anchored to the unread TextView, and BadgeUtil fills it in below.
            BadgeView unReadBadge = new BadgeView(getActivity(), unReadTextView);

            Map<String, Object> rowData = this.data.get(position);

            String activity_id = rowData.get(ACTIVITY_ID).toString();
            Date updateTime = (Date) rowData.get(LAST_UPDATE);

            MessagesStorage.Message message = (MessagesStorage.Message) rowData.get(LAST_MESSAGE);
            Map<String, Object> headers = message.headers;
            // With no sender header the message is taken as the current user's own, so the
            // nickname comes from the local profile.
            Long sender = null;
            String nickName = "";
            if(headers.get("sender") != null)
                sender = Long.valueOf(headers.get("sender").toString());
            try{
                if(sender == null){
                    nickName = ProjectUtil.getProfile(getActivity()).getNickName();
                }else{
                    UserModel otherUser = ProjectUtil.getUserProfile(getActivity(), sender.toString());
                    nickName = otherUser.getNickName();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            String messageIntro = nickName + ": "+ message.body.toString();
            String unRead = rowData.get(UNREAD).toString();

            try {
                // If the activity is not cached, this throws, and the title, preview, time and
                // cover keep their layout defaults until the load's ActvityChangedEvent. The badge
                // is still set after the catch.
                ActivityModel activityModel = ProjectUtil.getActvitityInfo(getActivity(), activity_id);

                nickNameTextView.setText(StringUtil.crop(activityModel.getTitle()));
                lastMessageTextView.setText(messageIntro);
                lastUpdateTextView.setText(DateUtil.formatDate(updateTime));
                // The first cover URL in the activity's list becomes the row's background image.
                ImageUtil.showBgFromURL(avatarImageView, activityModel.getCovers().get(0));
            } catch (Exception e) {
                Log.i(Tag, "activity not cached");
                if (DataManager.sharedInstance(getActivity()).getActivityDataStorage().getCache(activity_id) == null)
                    ProjectUtil.updateActvitityInfo(getActivity(), activity_id);
            }


            BadgeUtil.setBadge(unReadBadge, unRead);

            return view;
        }
    }
}
