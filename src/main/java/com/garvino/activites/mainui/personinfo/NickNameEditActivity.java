/*
 * Edits the user's nickname, starting from the "nick_name" extra. On save, a blank entry is
 * rejected with a toast. Otherwise the new name is returned to the caller as the "nickName" result
 * extra and sent to the server in a PUT on the user's record. The activity finishes right after
 * starting the request, so the caller gets RESULT_OK before the server answers. The success or
 * failure toast is shown by the callback afterwards.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AndroidWidgetUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;

import org.apache.http.Header;
import org.json.JSONObject;

public class NickNameEditActivity extends SherlockActivity {
	private static String Tag = "NickNameEditActivity";

	private EditText nickNameEditText;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_nickname);
		AndroidUtil.setCommonActionBarStyle4Activity(this);

		String oldName = this.getIntent().getStringExtra(IntentExtraConst.NICK_NAME);

		nickNameEditText = (EditText) findViewById(R.id.nickNameEditText);
		nickNameEditText.setText(oldName);
		AndroidWidgetUtil.setEditTextStyle(nickNameEditText);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that supplies the save_actionbar item handled below.
		new MenuInflater(this).inflate(R.menu.save_reurn_actionbar, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			default:
				break;

			case android.R.id.home:
				finish();
				break;

			case R.id.save_actionbar:
				String strInfo = nickNameEditText.getText().toString();

				// Only whitespace is rejected; a valid name is sent and returned untrimmed, e.g. "
				// Tom " stays " Tom ".
				if (strInfo.trim().equals("")) {
					Toast toast = Toast.makeText(this, "请输入新的昵称", Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// Reuses the launching intent as the result, so the caller gets back its own
					// extras plus "nickName".
					Intent i = getIntent();
					i.putExtra("nickName", strInfo);
					setResult(RESULT_OK,i);
					// Starts an asynchronous request; the finish() that follows does not wait for
					// it.
					saveNickName(strInfo);
					finish();
				}
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Always returns true, as soon as the request has been started; the outcome is reported only
	 * through the toasts below.
	 */
	public boolean saveNickName(String nickName) {
		Log.d(Tag, "saving nick name.");

		// The profile is read from the cache only to get the user id for the request path.
		UserModel user = ProjectUtil.getProfile(this);

		RequestParams requestParams = new RequestParams();
		requestParams.put("display_name", nickName);
		AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
		// PUTs form parameter display_name to serverUrl + "user/" + the user id.
		client.put(Root.getInstance(this).getServerUrl() + "user/" + user.getUserId(),
				requestParams, new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						Toast.makeText(NickNameEditActivity.this, "修改昵称成功", Toast.LENGTH_LONG).show();
						// Refreshes the cached profile so other screens pick up the new name.
						ProjectUtil.updateProfile(NickNameEditActivity.this);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
						super.onFailure(statusCode, headers, responseString, throwable);
						Log.e(Tag, "error message: " + responseString);
						Toast.makeText(NickNameEditActivity.this, "修改昵称失败", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						Log.e(Tag, "error message: " + throwable.getMessage());
						Toast.makeText(NickNameEditActivity.this, "修改昵称失败", Toast.LENGTH_LONG).show();
					}
				});
		return true;
	}
}
