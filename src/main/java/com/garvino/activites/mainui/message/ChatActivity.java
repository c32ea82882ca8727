/*
 * Runs a one-to-one chat with the user whose id arrives in the "chat_user_id" extra. onCreate
 * turns the stored messages with that user into row maps in mData, and RowAdapter displays that
 * same list. Each NewUserMessageEvent of this conversation appends one more row, then the list is
 * notified and scrolled to the end. The send button only passes the trimmed text to ComeOnClient and clears the field,
 * so rows come only from stored messages and events. When the screen pauses, the unread count of
 * the given session is reset.
 */
package com.garvino.activites.mainui.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.UserDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatActivity extends SherlockActivity {
    private final String Tag = "ChatActivity";
    /**
     * Keys of each row map: handleMessage writes them and getView reads them.
     */
    private static final String UserId = "user_id";
    private static final String UserName = "user_name";
    private static final String UserAvatar = "user_avatar";
    private static final String UserMessage = "user_message";
    private static final String UserWho = "user_who"; //if true, is me

    private EditText messageEditText;
    private ListView listView;

    /**
     * user is the local profile and otherUser is the chat partner. handleMessage needs both to
     * label each row.
     */
    private UserModel user, otherUser;
    private Long other_user_id;
    private String sessionId;

    /**
     * The adapter holds this same list, so rows added by handleMessage show up after
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, Object>> mData;
    private MessagesStorage messageStorage;
    private Button sendButton;
    private RowAdapter adapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_chat);
        AndroidUtil.setCommonActionBarStyle4Activity(this);
        listView = (ListView) findViewById(R.id.listView);
        messageEditText = (EditText) findViewById(R.id.messageEditText);
        sendButton = (Button) findViewById(R.id.sendButton);

        mData = new ArrayList<Map<String, Object>>();

        // A missing extra gives 0, which is logged as a bad id. In that case otherUser is never
        // loaded.
        other_user_id = getIntent().getLongExtra("chat_user_id", 0);
        sessionId = getIntent().getStringExtra(IntentExtraConst.USER_SESSION_ID);

        if(other_user_id == 0){
            Log.e(Tag, "bad user id.");
        } else {
            // The synchronous lookup reads only the cache and throws when the user is not cached.
            // That case falls through to the asynchronous fetch below, and until it arrives
            // otherUser carries only the id, so stored rows can be built and messages sent.
            try {
                otherUser = ProjectUtil.getUserProfile(ChatActivity.this, other_user_id.toString());
                setTitle(otherUser.getNickName());
            } catch (Exception e) {
                Log.i(Tag, "user not cached");
                e.printStackTrace();
                otherUser = new UserModel();
                otherUser.setUserId(other_user_id);
                otherUser.setNickName("");
                onStop();
                ProjectUtil.getUserProfile(ChatActivity.this, other_user_id.toString(), new DataStorage.AsyncHandler() {
                    @Override
                    public void onLoadingComplete(String id) {
                        onResume();
                        UserDataStorage userDataStorage = DataManager.sharedInstance(ChatActivity.this).getUserDataStorage();
                        Map<String, Object> user_data = userDataStorage.getCache(other_user_id.toString());
                        otherUser = UserDataHandle.getUser(user_data);
                        setTitle(otherUser.getNickName());
                    }

                    @Override
                    public void onFailure(String id) {
                        onResume();
                        Log.e(Tag, "can't get user from server.");
                        Log.e(Tag, "user id: " + other_user_id);
                    }
                });
            }
        }

        user = ProjectUtil.getProfile(ChatActivity.this);

        messageStorage = DataManager.sharedInstance(this).getMessageStorage();
        // Stored messages are reversed before their rows are built. The list is then scrolled so
        // the last row is visible.
        List<MessagesStorage.Message> messages = messageStorage.getUserChatSessionMessages(other_user_id);
        Collections.reverse(messages);
        for (MessagesStorage.Message message : messages) {
            handleMessage(message);
        }


        adapter = new RowAdapter(this, mData);
        listView.setAdapter(adapter);
        scrollMyListViewToBottom();

        // The field starts empty, so the button starts in its waiting style.
        ChatUtil.setSendButtonWaitStyle(sendButton);

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                Log.v(Tag, "after text changed");
                // Text that is only whitespace counts as empty and keeps the waiting style.
                if (messageEditText.getText().toString().trim().equals("")) {
                    ChatUtil.setSendButtonWaitStyle(sendButton);
                }else {
                    ChatUtil.setSendButtonSendStyle(sendButton);
                }
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = messageEditText.getText().toString().trim();
                ComeOnClient client =   ComeOnClient.sharedInstance(ChatActivity.this);
                client.sendTextMessageToUser(otherUser.getUserId(), message, true);
                // Clearing the field fires afterTextChanged again, which puts the button back into
                // its waiting style.
                messageEditText.setText("");
            }
        });
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.d(Tag, "on touch");
                AndroidUtil.hideKeyboard(ChatActivity.this);
                // Returning false lets the ListView still handle the touch for scrolling after the
                // keyboard is hidden.
                return false;
            }
        });

        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                AndroidUtil.hideKeyboard(this);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * EventBus calls this for each new user message. A message of this conversation (from or to
     * the partner) is added to the shared list, then the adapter is notified and the list scrolled
     * down.
     */
    public void onEvent(MessagesStorage.NewUserMessageEvent Event) {
        Map<String, Object> headers = Event.message.headers;
        Object peer = headers.get("sender") != null ? headers.get("sender") : headers.get("recipient");
        if (!String.valueOf(other_user_id).equals(String.valueOf(peer))) return;
        handleMessage(Event.message);
        adapter.notifyDataSetChanged();
        scrollMyListViewToBottom();

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(Tag, "on pause");

        // Runs whenever the screen leaves the foreground, so messages already shown are no longer
        // counted as unread.
        messageStorage.resetChatSessionUnread(sessionId);
    }

    /**
     * Builds one row from a message, and only type "user.msg" with content_type "text/plain" adds
     * a row. For example, a message from user 9 to user 5 gives a row with otherUser's name and
     * avatar, the body text, and UserWho false.
     */
    private void handleMessage(MessagesStorage.Message message) {
        Map<String, Object> headers = message.headers;
        String message_body = message.body.toString();

        Long sender = null;
        Long recipient = null;
        if (headers.get("sender") != null)
            sender = Long.valueOf(headers.get("sender").toString());
        if (headers.get("recipient") != null)
            recipient = Long.valueOf(headers.get("recipient").toString());

        String type = (String) headers.get("type");
        String content_type = (String) headers.get("content_type");

        boolean youAre = false;
        // A recipient that is present and is not the local user means the message was sent to the
        // partner, so it goes in the local user's bubble. For example, with local id 5, recipient
        // 9 gives true and recipient 5 gives false. With no recipient header youAre stays false.
        if (recipient != null && !recipient.equals(user.getUserId())) {
            youAre = true;
        } else if (sender != null && sender.equals(otherUser.getUserId())) {
            youAre = false;
        }

        if (type.equals("user.msg") && content_type.equals("text/plain")) {
            UserModel chatUser = youAre ? user : otherUser;

            Map<String, Object> mapUser = new HashMap<String, Object>();
            mapUser.put(UserId, chatUser.getUserId());
            mapUser.put(UserName, chatUser.getNickName());
            mapUser.put(UserAvatar, chatUser.getAvatarUrl());
            mapUser.put(UserMessage, message_body);
            mapUser.put(UserWho, youAre);
            mData.add(mapUser);
        }
    }

    /**
     * Posting defers setSelection until the list has taken in the new rows. The selection is count
     * minus 1, so an empty list gives -1.
     */
    private void scrollMyListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                Log.d(Tag, "data size: " + adapter.getCount());
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    public class RowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Map<String, Object>> data;

        public RowAdapter(Activity activity, ArrayList<Map<String, Object>> data) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // A new row is inflated for every position, and convertView is not reused.
            View view = this.inflater.inflate(R.layout.activity_message_chat_listitem, null);

            LinearLayout otherTalkLinearLayout = (LinearLayout) view.findViewById(R.id.otherTalkLinearLayout);
            TextView otherNameTextView = (TextView) view.findViewById(R.id.otherNameTextView);
            TextView otherTalkTextView = (TextView) view.findViewById(R.id.otherTalkTextView);
            ImageView otherImageView = (ImageView) view.findViewById(R.id.otherImageView);
            LinearLayout meTalkLinearLayout = (LinearLayout) view.findViewById(R.id.meTalkLinearLayout);
            TextView meNameTextView = (TextView) view.findViewById(R.id.meNameTextView);
            TextView meTalkTextView = (TextView) view.findViewById(R.id.meTalkTextView);
            ImageView meImageView = (ImageView) view.findViewById(R.id.meImageView);

            // Both name labels stay hidden even though the code below still sets their text.
            meNameTextView.setVisibility(View.GONE);
            otherNameTextView.setVisibility(View.GONE);

            final Map<String, Object> rowData = this.data.get(position);

            // Both avatars share this listener, which opens UserDetailActivity with the row's user
            // id under the "id" extra.
            View.OnClickListener profileListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String creatorId = rowData.get(UserId).toString();
                    Intent intent = new Intent(ChatActivity.this, UserDetailActivity.class);
                    intent.putExtra("id", creatorId);
                    startActivity(intent);
                }
            };
            meImageView.setOnClickListener(profileListener);
            otherImageView.setOnClickListener(profileListener);

            // The flag picks which half of the row layout is visible: the local user's side when
            // true, the partner's side when false.
            Boolean youAre = (Boolean) rowData.get(UserWho);
            if (youAre) {
                meTalkLinearLayout.setVisibility(View.VISIBLE);
                otherTalkLinearLayout.setVisibility(View.GONE);
                meNameTextView.setText(rowData.get(UserName).toString());
                ImageUtil.showAvatarFromURL(meImageView, (String) rowData.get(UserAvatar));
                meTalkTextView.setText(rowData.get(UserMessage).toString());
            } else {
                otherTalkLinearLayout.setVisibility(View.VISIBLE);
                meTalkLinearLayout.setVisibility(View.GONE);
                otherNameTextView.setText(rowData.get(UserName).toString());
                ImageUtil.showAvatarFromURL(otherImageView, (String) rowData.get(UserAvatar));
                otherTalkTextView.setText(rowData.get(UserMessage).toString());
            }
            return view;
        }
    }
}
