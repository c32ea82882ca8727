/*
 * Shows and runs one activity's discussion board, taking the activity id from the hosting
 * activity's intent and the activity itself from the ProjectUtil cache. onCreateView turns the
 * stored chat history into row maps in mData through handleMessage and setData, and RowAdapter
 * draws those rows from the same list instance. New messages arrive through the first onEvent,
 * which appends to mData and refreshes the adapter. Activity changes arrive through the second
 * onEvent, which reloads activityModel and calls refreshUI to redraw the title, rating counts,
 * rating icons and the chat or no-permission panel. The rating buttons post to the server and then
 * ask ProjectUtil to update the cached activity.
 */
package com.garvino.activites.mainui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.mainui.message.ChatUtil;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.UserDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.StringUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fragment showing one activity's discussion board: the cached chat history, a text box that sends
 * new chat messages, and good/bad rating buttons. It registers with EventBus at the end of
 * onCreateView, so both onEvent methods only start receiving events once setup has succeeded,
 * and unregisters in onDestroyView.
 */
public class ActivityDiscussionBoardFragment extends Fragment {

    /**
     * Log tag used by every Log call in this fragment, including those in the inner listeners and
     * callbacks.
     */
    private final String Tag = "DiscussionBoardFragment";

    /**
     * refreshUI shows exactly one of these two panels: the chat panel for members of the activity,
     * the no-permission panel for everyone else.
     */
    private RelativeLayout chatRelativeLayout;
    private LinearLayout noPermissionLinearLayout;

    private ListView listView;
    private EditText messageEditText;
    private Button sendButton;
    private ImageView dividerImageView;

    /**
     * Shown with the divider only when the activity is votable; both are hidden otherwise.
     */
    private LinearLayout voteLinearLayout;
    private LinearLayout voteUpLinearLayout;
    private LinearLayout voteDownLinearLayout;
    private TextView activityTitleTextView;
    private TextView voteUpTextView;
    private TextView voteDownTextView;
    private ImageView voteUpImageView;
    private ImageView voteDownImageView;


    /**
     * Read from the hosting activity's intent. It is used to build the rating URLs, to filter
     * incoming message events and to form the unread session key in onPause.
     */
    private String activityID;
    /**
     * Profile of the current user. Its id is compared with the activity creator, the rating lists
     * and the member list.
     */
    private UserModel user;

    private ActivityModel activityModel;

    /**
     * Supplies the cached chat history for this activity, and its unread counter is reset in
     * onPause.
     */
    private MessagesStorage messageStorage;

    /**
     * Keys of each row map in mData. setData writes them and RowAdapter.getView reads them back by
     * the same constants.
     */
    private static final String UserAvatar = "user_avatar";
    private static final String UserMessage = "user_message";
    private static final String UserWho = "user_who";
    private static final String UserName = "user_name";
    private static final String UserId = "user_id";
    /**
     * The same list object is handed to RowAdapter, so rows appended here become visible after
     * notifyDataSetChanged.
     */
    private List<Map<String, Object>> mData;

    /**
     * Sender of the message being handled. handleMessage sets it just before setData reads it, and
     * the async profile callback reassigns it when a sender's profile finishes loading.
     */
    private UserModel chatUser;
    private RowAdapter adapter;

    /**
     * Shared authenticated HTTP client. It is assigned before the rating listeners are attached,
     * and they use it for their posts.
     */
    private AuthedAsyncHttpClient client;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(Tag, "on create view");
        View view = inflater.inflate(R.layout.fragment_discussion_board, container, false);

        chatRelativeLayout = (RelativeLayout) view.findViewById(R.id.chatRelativeLayout);
        noPermissionLinearLayout = (LinearLayout) view.findViewById(R.id.noPermissionLinearLayout);

        activityTitleTextView = (TextView) view.findViewById(R.id.activityTitleTextView);
        dividerImageView = (ImageView) view.findViewById(R.id.dividerImageView);

        voteLinearLayout = (LinearLayout) view.findViewById(R.id.voteLinearLayout);
        voteUpLinearLayout = (LinearLayout) view.findViewById(R.id.voteUpLinearLayout);
        voteDownLinearLayout = (LinearLayout) view.findViewById(R.id.voteDownLinearLayout);

        voteUpTextView = (TextView) view.findViewById(R.id.voteUpTextView);
        voteDownTextView = (TextView) view.findViewById(R.id.voteDownTextView);

        voteUpImageView = (ImageView) view.findViewById(R.id.voteUpImageView);
        voteDownImageView = (ImageView) view.findViewById(R.id.voteDownImageView);


        listView = (ListView) view.findViewById(R.id.listView);
        messageEditText = (EditText) view.findViewById(R.id.messageEditText);
        sendButton = (Button) view.findViewById(R.id.sendButton);

        messageStorage = DataManager.sharedInstance(getActivity()).getMessageStorage();

        mData = new ArrayList<Map<String, Object>>();

        user = ProjectUtil.getProfile(getActivity());

        // The activity id comes from the hosting activity's intent, not from fragment arguments,
        // so every fragment in that activity sees the same id.
        Intent receivedIntent = getActivity().getIntent();
        activityID = receivedIntent.getStringExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID);
        Log.d(Tag, "Activity ID: " + activityID);

        messageStorage = DataManager.sharedInstance(getActivity()).getMessageStorage();


        // When the activity is not cached, the inflated layout is returned after a toast. No
        // listeners, adapter or EventBus registration are set up, so neither onEvent is called for
        // this view.
        try {
            activityModel = ProjectUtil.getActvitityInfo(getActivity(), activityID);
        } catch (Exception e) {

            Log.e(Tag, "activity model not cached.");
            e.printStackTrace();

            Toast.makeText(getActivity(), "获取活动信息失败", Toast.LENGTH_LONG).show();

            return view;
        }

        // Must run after activityModel and user are set, because every label and visibility it
        // sets is derived from both.
        refreshUI();

        // Votability is decided once here; refreshUI does not change these two views again.
        if (activityModel.isActivityVotable(getActivity())) {
            dividerImageView.setVisibility(View.VISIBLE);
            voteLinearLayout.setVisibility(View.VISIBLE);
        } else {
            dividerImageView.setVisibility(View.GONE);
            voteLinearLayout.setVisibility(View.GONE);
        }

        client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();

        voteUpLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // checkValid shows its own explanation dialog when it returns false, so nothing
                // more is done here in that case.
                if (checkValid()) {

                    new AlertDialog.Builder(getActivity()).setTitle("好评").setMessage("请给个好评").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.d(Tag, "begin good rate...");

                            // For example, with activity id 42 the post goes to the server URL
                            // followed by activity/42/good_ratings, with no request parameters.
                            String url = Root.getInstance(getActivity()).getServerUrl() + "activity/" + activityID + "/good_ratings";
                            client.post(url, null, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    Log.d(Tag, "good rate successed: ");

                                    // The rating labels are not changed here. refreshUI redraws
                                    // them when an ActvityChangedEvent reaches this fragment.
                                    ProjectUtil.updateActvitityInfo(getActivity(), activityID);
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                    super.onFailure(i, headers, throwable, jsonObject);

                                    // A failed rating is only logged; the user sees no message,
                                    // and the labels keep their old values.
                                    Log.e(Tag, "failed: " + throwable.getMessage());
                                }
                            });

                            // The dialog is closed as soon as the asynchronous post is started,
                            // without waiting for its response.
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                }
            }
        });

        voteDownLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (checkValid()) {

                    new AlertDialog.Builder(getActivity()).setTitle("差评").setMessage("要给差评么?").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Log.d(Tag, "begin bad rate...");

                            // Same flow as the good rating, but posted to the bad_ratings path of
                            // the same activity.
                            String url = Root.getInstance(getActivity()).getServerUrl() + "activity/" + activityID + "/bad_ratings";
                            client.post(url, null, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    Log.d(Tag, "bad rate successed");

                                    ProjectUtil.updateActvitityInfo(getActivity(), activityID);
                                }

                                @Override
                                public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                                    super.onFailure(i, headers, throwable, jsonObject);

                                    Log.e(Tag, "failed: " + throwable.getMessage());
                                }
                            });

                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                }
            }
        });

        // Collections.reverse flips the returned list in place. The last message appended becomes
        // the bottom row, which scrollMyListViewToBottom then brings into view.
        List<MessagesStorage.Message> messages = messageStorage.getActivityChatMessages(activityID);

        Collections.reverse(messages);

        // Each stored message adds one row or none, depending on its type, content type and
        // whether its sender is known.
        for (MessagesStorage.Message message : messages) {
            handleMessage(message);
        }

        // Built only after the history rows are in mData, so the first layout already shows the
        // whole history.
        adapter = new RowAdapter(getActivity(), mData);
        listView.setAdapter(adapter);

        scrollMyListViewToBottom();

        // Tapping a row only closes the keyboard; it does not open anything.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AndroidUtil.hideKeyboard(ActivityDiscussionBoardFragment.this);
            }
        });

        ChatUtil.setSendButtonWaitStyle(sendButton);
        // The button style only switches between "wait" (blank text, the button is disabled) and
        // "send" (non-blank text).
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                Log.v(Tag, "after text changed");

                // Whitespace-only input counts as empty, for example "  " becomes "" after trim
                // and keeps the wait style.
                if (messageEditText.getText().toString().trim().equals("")) {
                    ChatUtil.setSendButtonWaitStyle(sendButton);
                } else {
                    ChatUtil.setSendButtonSendStyle(sendButton);
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is trimmed before sending; blank text never gets here because the
                // button is disabled. Clearing the field afterwards also fires afterTextChanged,
                // which puts the button back into the wait style.
                String message = messageEditText.getText().toString().trim();

                // This ComeOnClient is a separate object from the HTTP client field. No row is
                // added here; the list changes only when a NewActivityMessageEvent for this
                // activity reaches onEvent.
                ComeOnClient client = ComeOnClient.sharedInstance(getActivity());
                client.sendTextMessageToActivity(activityID, message, true);

                messageEditText.setText("");
            }
        });

        // Returning false leaves the touch unconsumed, so the list still scrolls and still
        // delivers item clicks after the keyboard is hidden.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d(Tag, "on touch");
                AndroidUtil.hideKeyboard(ActivityDiscussionBoardFragment.this);

                return false;
            }
        });

        // Registration comes last, after adapter and activityModel are set, because both onEvent
        // methods use them.
        EventBus.getDefault().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        Log.d(Tag, "hidden = " + hidden);

        // Hiding the fragment also closes the keyboard, so it does not stay open over another
        // screen.
        if (hidden)
            AndroidUtil.hideKeyboard(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        Log.d(Tag, "on resume.");
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        Log.d(Tag, "on pause");

        // The session key is "activity-" plus the id, for example "activity-42", so leaving the
        // screen clears this activity's unread count.
        messageStorage.resetActivitySessionUnread("activity-" + activityID);
    }


    /**
     * Redraws every view that depends on activityModel and user. It is called once during setup
     * and again after each activity change event.
     */
    private void refreshUI() {

        if (activityModel == null)
            Log.d(Tag, "danger activity model is null");

        // The title is trimmed first and then passed to StringUtil.crop before display.
        activityTitleTextView.setText(StringUtil.crop(activityModel.getTitle().trim()));

        // The count is the size of the good rating list, for example three entries give "3个好评".
        voteUpTextView.setText(String.format("%d个好评",
                activityModel.getGoodRatings().size()));

        voteDownTextView.setText(String.format("%d个差评",
                activityModel.getBadRatings().size()));

        // The filled icon marks a list that already contains the current user's id; the bad rating
        // icon below follows the same rule.
        if (activityModel.getGoodRatings().contains(user.getUserId())) {

            voteUpImageView.setImageResource(R.drawable.flag_liked);

        } else {
            voteUpImageView.setImageResource(R.drawable.flag_like);
        }

        if (activityModel.getBadRatings().contains(user.getUserId())) {

            voteDownImageView.setImageResource(R.drawable.flag_unliked);

        } else {
            voteDownImageView.setImageResource(R.drawable.flag_unlike);
        }

        if (activityModel.isActivityMember(user.getUserId())) {

            chatRelativeLayout.setVisibility(View.VISIBLE);
            noPermissionLinearLayout.setVisibility(View.GONE);
        } else {

            chatRelativeLayout.setVisibility(View.GONE);
            noPermissionLinearLayout.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Runs two independent checks: the user must not be the creator, and the user's id must not be
     * in either rating list. Each failed check shows its own dialog, so a creator who has already
     * rated sees two dialogs, and the result is false if either check fails.
     */
    private boolean checkValid() {

        boolean isValid = true;

        if (activityModel.getCreatorId().equals(user.getUserId())) {
            isValid = false;

            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("不能自评").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            }).create().show();
        }

        if (activityModel.getGoodRatings().contains(user.getUserId()) || activityModel.getBadRatings().contains(user.getUserId())) {
            isValid = false;

            new AlertDialog.Builder(getActivity()).setTitle("温馨提示").setMessage("已经评过,不能再评").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            }).create().show();
        }

        return isValid;
    }

    /**
     * This is called by EventBus for each new activity message; messages of other activities are
     * skipped. The list is refreshed even when handleMessage adds no row.
     */
    public void onEvent(MessagesStorage.NewActivityMessageEvent event) {

        MessagesStorage.Message message = event.message;
        // The comparison calls equals on activityID, so events are filtered against the id read in
        // onCreateView.
        if (!activityID.equals(message.headers.get("activity_id"))) return;

        handleMessage(message);

        adapter.notifyDataSetChanged();

        scrollMyListViewToBottom();
    }

    public void onEvent(ProjectUtil.ActvityChangedEvent event) {

        Log.e(Tag, "activity updated, refreshing ui.");

        try {
            activityModel = ProjectUtil.getActvitityInfo(getActivity(), activityID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        refreshUI();
    }

    /**
     * Only messages whose type header is "activity.msg" and whose content_type is "text/plain"
     * produce a row; any other message is ignored without error.
     */
    private void handleMessage(final MessagesStorage.Message message) {

        Map<String, Object> headers = message.headers;

        final String messageBody = message.body.toString();

        // Both headers are cast to String and then compared with equals, so a message must carry
        // both of them as strings.
        String type = (String) headers.get("type");
        String contentType = (String) headers.get("content_type");

        final Long sender;
        if (headers.get("sender") == null) {
            sender = null;
        } else {
            // The header is parsed through its string form, so a sender given as the number 1234
            // or as the text "1234" both become 1234L.
            sender = Long.valueOf(headers.get("sender").toString());
        }

        // A message without a sender is the user's own
        final boolean userWho = (sender == null);

        if (type.equals("activity.msg") && contentType.equals("text/plain")) {

            if (userWho) {
                chatUser = user;
            } else {

                try {
                    // This looks up the sender in the local user cache first. When the sender is
                    // not cached, the row is added in its place with no name yet, and the async
                    // callback fills in that row's name and avatar.
                    chatUser = ProjectUtil.getUserProfile(getActivity(), sender.toString());
                } catch (Exception e) {

                    Log.i(Tag, "user not cached, caching...");

                    e.printStackTrace();

                    // Placeholder that carries only the sender id and an empty nickname, so the
                    // row can be added now and named later by the callback below.
                    chatUser = new UserModel();
                    chatUser.setUserId(sender);
                    chatUser.setNickName("");
                    // setData below adds this message's row at this position of this list.
                    final List<Map<String, Object>> rows = mData;
                    // Taken before setData appends, so it equals the index of the new row; with 5
                    // rows already present it is 5.
                    final int position = mData.size();
                    ProjectUtil.getUserProfile(getActivity(), sender.toString(), new DataStorage.AsyncHandler() {

                        @Override
                        public void onLoadingComplete(String id) {

                            Log.i(Tag, "cache user finished.");

                            UserDataStorage userDataStorage = DataManager.sharedInstance(getActivity()).getUserDataStorage();
                            Map<String, Object> user_data = userDataStorage.getCache(sender.toString());
                            // The profile is read back from the user cache by the sender id, not
                            // taken from the callback's argument.
                            chatUser = UserDataHandle.getUser(user_data);

                            // Only a parsed profile updates the row. When parsing yields null, the
                            // row keeps its empty name.
                            if (chatUser != null) {
                                rows.get(position).put(UserName, chatUser.getNickName());
                                rows.get(position).put(UserAvatar, chatUser.getAvatarUrl());
                                adapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(String id) {
                            Log.e(Tag, "can't get user from server.");

                            Log.e(Tag, "user id: " + String.valueOf(sender));
                        }
                    });
                }
            }

            // setData reads the chatUser set above, so this call must stay after the sender
            // lookup.
            setData(messageBody, userWho);
        }
    }

    /**
     * Appends one row only when chatUser is known. The keys written here are the UserId,
     * UserName, UserAvatar, UserMessage and UserWho constants that the adapter reads.
     */
    private void setData(String messageBody, boolean userWho) {

        if (chatUser != null) {
            Map<String, Object> item = new HashMap<String, Object>();

            item.put(UserId, chatUser.getUserId());
            item.put(UserName, chatUser.getNickName());
            item.put(UserAvatar, chatUser.getAvatarUrl());
            item.put(UserMessage, messageBody);
            item.put(UserWho, userWho);

            mData.add(item);
        }
    }

    /**
     * Posted to the list's queue so the selection is applied after the pending data change. The
     * target index is count minus one, for example 10 rows select index 9.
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

    /**
     * Draws each row map from the fragment's mData, inflating a new item view on every call to
     * getView.
     */
    public class RowAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Map<String, Object>> data;

        public RowAdapter(Activity activity, List<Map<String, Object>> data) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, so ids change when rows move.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = inflater.inflate(R.layout.activity_message_chat_listitem, null);

            LinearLayout otherTalkLinearLayout = (LinearLayout) view.findViewById(R.id.otherTalkLinearLayout);
            TextView otherNameTextView = (TextView) view.findViewById(R.id.otherNameTextView);
            TextView otherTalkTextView = (TextView) view.findViewById(R.id.otherTalkTextView);
            ImageView otherImageView = (ImageView) view.findViewById(R.id.otherImageView);

            LinearLayout meTalkLinearLayout = (LinearLayout) view.findViewById(R.id.meTalkLinearLayout);
            TextView meNameTextView = (TextView) view.findViewById(R.id.meNameTextView);
            TextView meTalkTextView = (TextView) view.findViewById(R.id.meTalkTextView);
            ImageView meImageView = (ImageView) view.findViewById(R.id.meImageView);

            final Map<String, Object> rowData = data.get(position);

            // Tapping either avatar opens UserDetailActivity, passing the row's user id as a
            // string under the "id" extra.
            View.OnClickListener listener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    String creatorId = rowData.get(UserId).toString();

                    Intent intent = new Intent(getActivity(), UserDetailActivity.class);
                    intent.putExtra("id", creatorId);
                    startActivity(intent);
                }
            };

            meImageView.setOnClickListener(listener);
            otherImageView.setOnClickListener(listener);


            // UserWho picks which half of the item is shown, and the other half is set to GONE.
            // Own messages are drawn on the "me" side, everyone else's on the "other" side.
            boolean isMe = (Boolean) rowData.get(UserWho);

            if (isMe) {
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
