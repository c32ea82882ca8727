/*
 * Shows another user's profile. onCreate reads the "id" extra and takes a first UserModel from
 * ProjectUtil.getUserProfile for the title and follow state. It then binds the views and asks the
 * user data storage to load that id. refreshUI re-reads the storage cache and fills every view. It
 * runs right away, again when the load completes, and whenever a UserProfileUpdatedEvent arrives
 * on the default EventBus. The follow button sends a PUT or POST to the server's "me/followee",
 * and on success flips the shared followed flag and fansNo count before asking ProjectUtil to
 * refresh related data.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.mainui.message.ChatActivity;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.UserDataHandle;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.CollectionsUtil;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.widget.CustomActionbar;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDetailActivity extends SherlockActivity {
	private UserModel user;
	private TextView signatureTextView;
	private ImageView avatar;
	private TextView followeeNo, followerNo;
	private TextView positiveRateTextView, positiveTextView, negativeTextView,
			standUpTextView, mobileTextView;
	private TextView locationTextView, genderTextView, birthdayTextView;
	private Button followButton, sendMessageButton;
	/**
	 * Follower count behind the followerNo label: refreshUI resets it to the follower list size,
	 * and follow or unfollow success adjusts it by one so the label changes without a reload.
	 */
	private int fansNo;
	/**
	 * Chooses the follow button's verb and label. It is set from getHaveFollowed in onCreate and
	 * refreshUI, and flipped only in the HTTP success callbacks.
	 */
	private boolean followed;
	private String userid;
	private UserDataStorage userDataStorage;
	private final String Tag = "UserDetailActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(Tag, "on create");
		setContentView(R.layout.activity_user_detail);

		// This id is the single key used for the profile lookup, the own-page check, the storage
		// cache and load, and the follow request body.
		this.userid = getIntent().getStringExtra("id");
		// Any exception from the lookup is swallowed and leaves user null, so the title and
		// followed are then set only if refreshUI finds a cached user.
		try {
			this.user = ProjectUtil.getUserProfile(this, this.userid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (this.user != null) {
			CustomActionbar.setCustomActionbar(this, user.getNickName());//设置user的昵称（动态）
			this.followed = this.user.getHaveFollowed();
		}

		avatar = (ImageView) findViewById(R.id.avatarImageView);
		signatureTextView = (TextView) findViewById(R.id.signatureTextView);
		followerNo = (TextView) findViewById(R.id.followerNo);
		followeeNo = (TextView) findViewById(R.id.followeeNo);
		positiveRateTextView = (TextView) findViewById(R.id.positiveRateTextView);
		positiveTextView = (TextView) findViewById(R.id.positiveTextView);
		negativeTextView = (TextView) findViewById(R.id.negativeTextView);
		mobileTextView = (TextView) findViewById(R.id.mobileTextView);
		
		// the mobile number is only shown on the user's own page
		UserModel profile = ProjectUtil.getProfile(this);
		if (profile!=null){
			String self_user_id = profile.getUserId().toString();
			if (!self_user_id.equals(userid)){
				mobileTextView.setVisibility(View.GONE);
			}
		} else {
			// With no stored own profile the viewer cannot be matched to this id, so the mobile
			// row is hidden as well.
			mobileTextView.setVisibility(View.GONE);
		}
		standUpTextView = (TextView) findViewById(R.id.standUpTextView);
		locationTextView = (TextView) findViewById(R.id.locationTextView);
		genderTextView = (TextView) findViewById(R.id.genderTextView);
		birthdayTextView = (TextView) findViewById(R.id.birthdayTextView);

		sendMessageButton = (Button) findViewById(R.id.sendMessageButton);
		sendMessageButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ComponentUtil.checkRegiseter(UserDetailActivity.this)){//检查注册情况用户未注册则调转到注册界面
					Intent intent = new Intent(UserDetailActivity.this, ChatActivity.class);
					// The chat target is the userid extra, so the button works before (or without)
					// a loaded profile.
					intent.putExtra("chat_user_id", Long.valueOf(userid));
					intent.putExtra(IntentExtraConst.USER_SESSION_ID, "user-" + userid);
					UserDetailActivity.this.startActivity(intent);
				}
			}
		});

		// initialize user data manager
		userDataStorage = DataManager.sharedInstance(this).getUserDataStorage();
		// register handler for user data updated
		refreshUI(userid);
		// Both callbacks ignore their id argument and use this page's userid. On failure only a
		// log line and a toast appear, and the views keep whatever refreshUI drew from the cache.
		DataStorage.AsyncHandler asyncHandler = new DataStorage.AsyncHandler() {

			@Override
			public void onLoadingComplete(String id) {
				refreshUI(userid);
			}

			@Override
			public void onFailure(String id) {
				Log.d(Tag, "get user info failed: user id = " + userid);
				Toast.makeText(getApplicationContext(), "获取用户信息失败", Toast.LENGTH_LONG)
						.show();
			}
		};

		// The handler is passed along so that the views are redrawn from the cache once loading
		// for userid completes.
		userDataStorage.load(userid, asyncHandler);

		followButton = (Button) findViewById(R.id.followButton);
		// nobody can follow themselves: the button is not offered on the user's own page
		if (profile != null && profile.getUserId().toString().equals(userid)) {
			followButton.setVisibility(View.GONE);
		}
		// refreshUI has already run above, so followed reflects the cached user if there was one,
		// otherwise the onCreate lookup, otherwise the default false.
		if (followed) {
			followButton.setText("取消关注");
		} else {
			followButton.setText("关注");
		}
		followButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(ComponentUtil.checkRegiseter(UserDetailActivity.this)){
				AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager
						.shareAuthedAsyncHttpClient();
				StringEntity entity = null;
				JSONObject params = new JSONObject();
				try {
					params.put("followee_id", userid);
					// The request body is {"followee_id": userid}, encoded as UTF-8 and sent as
					// application/json.
					entity = new StringEntity(params.toString(), "UTF-8");
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				// Both branches use the same URL and body; an existing follow is undone with PUT,
				// otherwise POST creates one.
				if (UserDetailActivity.this.followed) {
					client.put(v.getContext(), Root.getInstance(
							UserDetailActivity.this).getServerUrl()
							+ "me/followee", null, entity, "application/json",
							new JsonHttpResponseHandler() {

								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers,
											response);
									followed = false;
									followButton.setText("关注");
									// Pre-decrement shows the new value, e.g. fansNo 5 becomes 4
									// and "4" is displayed.
									followerNo.setText("" + --fansNo);
									// The server state changed, so the cached profiles, follow
									// lists and activity lists are asked to refresh.
									postRelatedEvent();
								}

								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseString, throwable);
									// On failure only a log entry is made; followed, the button
									// text and the count stay as they were.
									Log.e(Tag, "failed: " + responseString);
								}
							});
				} else {
					client.post(v.getContext(), Root.getInstance(
							UserDetailActivity.this).getServerUrl()
							+ "me/followee", null, entity, "application/json",
							new JsonHttpResponseHandler() {

								public void onSuccess(int statusCode,
										Header[] headers, JSONObject response) {
									super.onSuccess(statusCode, headers,
											response);
									followed = true;
									followButton.setText("取消关注");
									// Pre-increment shows the new value, e.g. fansNo 4 becomes 5
									// and "5" is displayed.
									followerNo.setText("" + ++fansNo);
									postRelatedEvent();
								}

								public void onFailure(int statusCode,
										Header[] headers,
										String responseString,
										Throwable throwable) {
									super.onFailure(statusCode, headers,
											responseString, throwable);
									Log.e(Tag, "failed: " + responseString);
								}
							});
				}
			}
				}
		});

		// Registration lets onEvent receive profile update events posted on the default bus until
		// onDestroy unregisters.
		EventBus.getDefault().register(this);

	}

	/**
	 * Any profile update event triggers a redraw for this page's userid, whichever user the event
	 * concerned.
	 */
	public void onEvent(ProjectUtil.UserProfileUpdatedEvent event) {// 订阅了用户的资料更新事件
		Log.d(Tag, "on event");
		refreshUI(userid);// 更新相应的UI组件 
	}

	/**
	 * Called only after a successful follow or unfollow. It asks ProjectUtil to refresh the own
	 * profile, this user's profile, the followee and follower info, and both activity lists.
	 */
	private void postRelatedEvent() {
		ProjectUtil.updateProfile(this);
		ProjectUtil.updateUserProfile(this, userid);
		ProjectUtil.updateFolloweeInfo(this);
		ProjectUtil.updateFollowerInfo(this);
		ProjectUtil.updateActivityList(this);
		ProjectUtil.updateHistoryActivityList(this);

	}

	/**
	 * Reverse-looks up the model's gender string in a fixed map to get an index into
	 * R.array.gender_list. "male" gives genderArray[0] and "female" gives genderArray[1].
	 * "unknown" gives 2, which is redirected to genderArray[0].
	 */
	private String getGender() {

		String[] genderArray = getResources().getStringArray(
				R.array.gender_list);
		HashMap<Integer, String> genderMap = new HashMap<Integer, String>();
		genderMap.put(0, "male");
		genderMap.put(1, "female");
		genderMap.put(2, "unknown");
		Integer i = CollectionsUtil.getKeyByValue(genderMap,
				user.getGender());
		if (i == 2) {
			return genderArray[0];
		}
		return genderArray[i];
	}

	/**
	 * Rebuilds the user from the cached map for userid. When UserDataHandle returns null nothing
	 * is touched, so earlier text and the current user stay.
	 */
	private void refreshUI(String userid) {
		Map<String, Object> user_data = userDataStorage.getCache(userid);
		UserModel cachedUser = UserDataHandle.getUser(user_data);
		if (cachedUser != null) {
			this.user = cachedUser;
		}
		if (this.user != null) {
			CustomActionbar.setCustomActionbar(this, this.user.getNickName());
			this.followed = this.user.getHaveFollowed();
			// the loaded state also relabels the button (null only on the first call from onCreate)
			if (followButton != null) {
				followButton.setText(followed ? "取消关注" : "关注");
			}
			// The positive rate comes from PersonInfoFragment and is shown as a whole number
			// followed by "%".
			int rate = PersonInfoFragment.getUserPostiviteRate(this.user);
			String address = this.user.getAddress();
			// A null or empty address shows the personinfo_unset string; a null birthday does the
			// same below.
			if (address == null || address.equals("")) {
				address = getString(R.string.personinfo_unset);
			}

			String birthday;
			if (this.user.getBirthday() == null) {
				birthday = getString(R.string.personinfo_unset);
			} else {
				birthday = DateUtil.formatDate(this.user.getBirthday());
			}
			String signature;
			if (this.user.getSignature() == null
					|| this.user.getSignature().equals("")) {
				signature = "";
			} else {
				signature = this.user.getSignature();
			}
			ImageUtil.showAvatarFromURL(avatar, this.user.getAvatarUrl());
			signatureTextView.setText(PersonInfoUtil.handleSignature(signature,
					20));
			// Followee and follower counts are the sizes of the model's lists, not separate
			// counters.
			followeeNo.setText(this.user.getFollowees().size() + "");
			followerNo.setText(this.user.getFollowers().size() + "");
			positiveRateTextView.setText(rate + "%");
			positiveTextView.setText(String.valueOf(this.user
					.getPositive_comment_num()));
			negativeTextView.setText(String.valueOf(this.user
					.getNegative_comment_num()));
			mobileTextView.setText(this.user.getMobile());
			standUpTextView.setText(String.valueOf(this.user
					.getQuit_activities_num()));
			locationTextView.setText(address);
			genderTextView.setText(getGender());
			birthdayTextView.setText(birthday);
			// fansNo is resynced from the list, overwriting any local adjustment made after a
			// follow or unfollow.
			fansNo = this.user.getFollowers().size();

		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar home item closes the page; the item is still passed on to super
		// afterwards.
		case android.R.id.home:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
}
