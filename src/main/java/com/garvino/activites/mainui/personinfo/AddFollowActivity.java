/*
 * Finds users by phone number and follows them. The number is matched by the server's contact
 * query (POST me/contacts); each user found gets a row with a follow button, and a row tap opens
 * the user's detail screen. A number that belongs to no user can be invited instead: the invitation
 * share board appears with the number as its SMS recipient (the "phone_no" extra ShareFragment reads).
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.extend.JsonResponseHandler;
import com.garvino.activites.model.personinfo.ContactServer;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SendRequestUtil;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddFollowActivity extends SherlockFragmentActivity {
	private static final String Tag = "AddFollowActivity";

	private EditText mobileEditText;
	private TextView tipTextView;
	/**
	 * Container that showResult empties and refills on each search, with one inflated row per user
	 * found.
	 */
	private LinearLayout resultLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_follow);
		AndroidUtil.setCommonActionBarStyle4Activity(this);

		mobileEditText = (EditText) findViewById(R.id.mobileEditText);
		tipTextView = (TextView) findViewById(R.id.tipTextView);
		resultLinearLayout = (LinearLayout) findViewById(R.id.resultLinearLayout);
		findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every non-digit is stripped, so "12-34 5" is sent as "12345". Input with no
				// digits at all is refused with a toast before any request is made.
				String mobile = mobileEditText.getText().toString().replaceAll("[^0-9]", "");
				if (mobile.equals("")) {
					Toast.makeText(AddFollowActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else {
					AndroidUtil.hideKeyboard(AddFollowActivity.this);
					search(mobile);
				}
			}
		});
	}

	private void search(final String mobile) {
		// The lookup takes an array of numbers, so the single number is wrapped in a one-element
		// array. mobile is captured so that an empty result can offer it for invitation.
		ContactServer.findUsers(this, new JSONArray().put(mobile), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				// A reply without "users" gives null, which showResult treats the same as an empty
				// result.
				showResult(mobile, response.optJSONArray("users"));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				Log.e(Tag, "search failed: " + statusCode);
				Toast.makeText(AddFollowActivity.this, R.string.network_not_reachable, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Log.e(Tag, "search failed: " + responseString);
				Toast.makeText(AddFollowActivity.this, R.string.network_not_reachable, Toast.LENGTH_LONG).show();
			}
		});
	}

	private void showResult(String mobile, JSONArray users) {
		// Rows from the previous search are removed first, so repeated searches don't pile up.
		resultLinearLayout.removeAllViews();
		tipTextView.setVisibility(View.VISIBLE);
		if (users == null || users.length() == 0) {
			tipTextView.setText("这个号码还没有加入来趴，邀请TA一起玩吧");
			// ShareFragment reads the SMS recipient from its host's intent when it is created.
			getIntent().putExtra(IntentExtraConst.PHONE_NO, mobile);
			// replace rather than add means a second unmatched search installs a fresh
			// ShareFragment. That fragment reads the number just stored in the intent.
			getSupportFragmentManager().beginTransaction().replace(R.id.shareContainer, new ShareFragment()).commit();
			return;
		}
		tipTextView.setText("找到" + users.length() + "位用户");
		// The cached profile decides which rows already show as followed. When there is no cached
		// profile, every row gets an active follow button.
		UserModel me = ProjectUtil.getProfile(this);
		LayoutInflater inflater = LayoutInflater.from(this);
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.optJSONObject(i);
			// The numeric user_id is kept as its decimal string. This is the form compared against
			// getFollowees and passed as the "id" extra.
			final String userId = String.valueOf(user.optLong("user_id"));
			View row = inflater.inflate(R.layout.activity_followers_listitem, resultLinearLayout, false);
			((TextView) row.findViewById(R.id.nickNameTextView)).setText(user.optString("display_name"));
			final Button followButton = (Button) row.findViewById(R.id.followButton);
			// Already-followed rows get the followed style and no click listener, so tapping their
			// button sends nothing.
			if (me != null && me.getFollowees().contains(userId)) {
				MyFollowerActivity.setFollowedStyle(followButton);
			} else {
				followButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						follow(Long.valueOf(userId), followButton);
					}
				});
			}
			// A tap on the row itself, outside the follow button, opens the user's detail screen.
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddFollowActivity.this, UserDetailActivity.class);
					intent.putExtra("id", userId);
					startActivity(intent);
				}
			});
			resultLinearLayout.addView(row);
		}
	}

	private void follow(Long userId, final Button followButton) {
		SendRequestUtil.followOne(userId, new JsonResponseHandler(this, Tag) {
			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				// A successful reply can still carry error_id. In that case the server's message
				// is shown, and the button keeps its listener so the user can retry.
				if (response.has("error_id")) {
					Toast.makeText(AddFollowActivity.this, response.optString("error_message"), Toast.LENGTH_LONG).show();
					return;
				}
				// The button is restyled only after the server confirms the follow; a network
				// failure leaves it clickable.
				MyFollowerActivity.setFollowedStyle(followButton);
				// MyFolloweeActivity rebuilds its list on the FollowInfoChangedEvent this posts.
				ProjectUtil.updateFolloweeInfo(AddFollowActivity.this);
				ProjectUtil.updateProfile(AddFollowActivity.this);
			}

			@Override
			public void onFailure(int statusCode) {
				Toast.makeText(AddFollowActivity.this, R.string.network_not_reachable, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home finishes the screen, and the superclass result is still returned for every item.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
