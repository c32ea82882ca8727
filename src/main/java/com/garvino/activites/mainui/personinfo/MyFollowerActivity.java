/*
 * Lists the users who follow the current user. Each row has a follow-back button that posts to the
 * server and then disables itself. As in the followee screen, onCreate registers with EventBus and
 * asks ProjectUtil to update follower info, and each FollowInfoChangedEvent rebuilds the rows from
 * the cached follower data. The adapter and the click listener share the same row maps. A
 * successful follow therefore marks the map as followed, and the detail screen opened afterwards
 * sees it too.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.FollowModel;
import com.garvino.activites.service.FollowDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyFollowerActivity extends SherlockActivity {
	private final String Tag = "MyFollowerActivity";
	private ListDataStorage listDataStorage;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followers);


		AndroidUtil.setCommonActionBarStyle4Activity(this);

		listDataStorage = ListDataStorage.getInstance(getApplicationContext());

		listView = (ListView) findViewById(R.id.listView);

		// Without this registration onEvent is never called and the list stays empty.
		EventBus.getDefault().register(this);
		ProjectUtil.updateFollowerInfo(this);
	}

	public void onEvent(ProjectUtil.FollowInfoChangedEvent event){
		Log.e(Tag,"update list");
		// Each event throws away the current adapter and rebuilds from the cache, which drops any
		// follow state set only in the row maps.
		refreshUI();
	}


	private void refreshUI() {
		final ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

		Map<String, Object> data=listDataStorage.getCacheList(ListDataStorage.FOLLOWER_LIST);
		List<FollowModel> followerList= FollowDataHandle.getFollowerList(data);

		for (FollowModel followModel : followerList) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("id", String.valueOf(followModel.getUserID()));
			item.put("avatar", followModel.getAvatarUrl());
			item.put("nickName", followModel.getDisplayName());
			item.put("signature", followModel.getSignature());
			// Whether the current user already follows this follower; it picks the button style
			// and is passed on to the detail screen.
			item.put("followed", followModel.isFollowed());
			mData.add(item);
		}
		listView.setAdapter(new RowAdapter(mData));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = mData.get(position);
				String user_id = (String) map.get("id");
				// Read at click time, so it reflects a follow-back done in the row since the list
				// was built.
				Boolean followed = (Boolean) map.get("followed");
				Intent intent = new Intent(view.getContext(), UserDetailActivity.class);
				intent.putExtra("id", user_id);
				intent.putExtra("followed", followed);
				startActivity(intent);
			}
		});
	}

	class RowAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> data;

		public RowAdapter(ArrayList<Map<String, Object>> data) {
			inflater = (LayoutInflater) MyFollowerActivity.this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			View cv = inflater.inflate(R.layout.activity_followers_listitem, null);
			ImageView avatar = (ImageView) cv.findViewById(R.id.avatarImageView);
			TextView nickNameTextView = (TextView) cv.findViewById(R.id.nickNameTextView);
			TextView signatureTextView = (TextView) cv.findViewById(R.id.signatureTextView);
			final Button followButton = (Button) cv.findViewById(R.id.followButton);
			// Unlike the followee list, this button is shown, since following back is the row's
			// action here.
			followButton.setVisibility(View.VISIBLE);
			final Map<String, Object> itemData = data.get(position);

			ImageUtil.showAvatarFromURL(avatar, (String) itemData.get("avatar"));
			nickNameTextView.setText((String) itemData.get("nickName"));
			signatureTextView.setText((String) itemData.get("signature"));

			Boolean followed = (Boolean) itemData.get("followed");
			if (followed) {
				setFollowedStyle(followButton);
			} else {
				followButton.setText("关注");
				followButton.setEnabled(true);
				// Only rows not yet followed get a click handler; the followed style disables the
				// button instead.
				followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						StringEntity entity = null;
						JSONObject params = new JSONObject();
						try {
							// Sends the user id as the "followee_id" field of a JSON body, as the
							// String that refreshUI stored.
							params.put("followee_id", itemData.get("id"));
							// If building the body throws, the error is only printed and entity
							// stays null, and the post below still runs.
							entity = new StringEntity(params.toString(), "UTF-8");
						} catch (JSONException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
						// POSTs the JSON body to serverUrl + "me/followee"; the response arrives
						// asynchronously in the handler below.
						client.post(v.getContext(), Root.getInstance(MyFollowerActivity.this).getServerUrl() + "me/followee", null, entity,
								"application/json", new JsonHttpResponseHandler() {

									@Override
									public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
										super.onSuccess(statusCode, headers, response);
										setFollowedStyle(followButton);
										// Updates the shared row map, so a later click on this row
										// opens the detail screen with followed set to true.
										data.get(position).put("followed", true);
										// Also refreshes the cached profile, since following
										// someone changes the current user's data.
										ProjectUtil.updateProfile(MyFollowerActivity.this);
									}

									@Override
									public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
										super.onFailure(statusCode, headers, responseString, throwable);
										// On failure the button stays enabled, so the user can tap
										// it again.
										Log.e(Tag, "failed: " + responseString);
									}
								});
					}
				});
			}
			return cv;
		}
	}

	/**
	 * Sets a grey background and grey text, and disables the button so the follow cannot be
	 * sent twice.
	 */
	static void setFollowedStyle(Button followButton) {
		followButton.setText("已关注");
		followButton.setEnabled(false);
		followButton.setBackgroundResource(R.drawable.btn_grey);
		followButton.setTextColor(Color.parseColor("#8c8c8c"));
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

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
