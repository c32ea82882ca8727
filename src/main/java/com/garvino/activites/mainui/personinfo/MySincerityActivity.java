/*
 * Shows the user's sincerity number from the cached profile and their invitation count. The count
 * is shown at once from a cached SharedPreferences value, then fetched from the server, and the
 * fetched value is both displayed and written back to that cache. An optional tip text comes from
 * a remote config parameter and is hidden when empty.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MySincerityActivity extends SherlockFragmentActivity {
    /**
     * Key in the project cache preferences that holds the last invitation count seen.
     */
    private static final String inviteNoTag="inviteNo";

    private TextView sincerityNoTextView;
    private TextView inviteNoTextView;
    private TextView rewardTipTextView;

    private final static String Tag="MySincerityActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_sincerity);

        AndroidUtil.setCommonActionBarStyle4Activity(this);

        sincerityNoTextView=(TextView)findViewById(R.id.sincerityNoTextView);
        inviteNoTextView=(TextView)findViewById(R.id.inviteNoTextView);
        rewardTipTextView=(TextView)findViewById(R.id.rewardTipTextView);


        UserModel userModel=ProjectUtil.getProfile(this);

        //invite no
        String inviteNo=ProjectUtil.getCacheSharePre(this)
                .getString(inviteNoTag,"0");

        //load config params from umeng
        String rewardText=MobclickAgent.getConfigParams(this, "sincerity_operation_text").trim();
        // The parameter is trimmed before checking, so a value of only whitespace also hides the
        // tip.
        if(rewardText.equals("")){
            rewardTipTextView.setVisibility(View.GONE);
        }else{
            rewardTipTextView.setText(rewardText);
        }

        //fill in views
        sincerityNoTextView.setText(String.valueOf(userModel.getSincerityNo()));
        inviteNoTextView.setText(inviteNo);


        //update network data
        refreshView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // There is no break, but this is the last case, so control simply leaves the switch.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * GETs serverUrl + "me/invitation/count". On success it shows the count and stores it under
     * inviteNoTag for the next launch.
     */
    private void refreshView(){
        AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        client.get(Root.getInstance(this).getServerUrl() + "me/invitation/count", new JsonHttpResponseHandler(){
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Log.d(Tag,"response:"+response);
                try {
                    // toString() lets the field be either a JSON number or a string; a missing
                    // field throws JSONException, which is only printed.
                    String invitation_count = response.get("invitation_count").toString();
                    inviteNoTextView.setText(invitation_count);

                    SharedPreferences.Editor editor= ProjectUtil.getCacheSharePre(MySincerityActivity.this).edit();
                    // apply() writes in the background; nothing here waits for the write to
                    // finish.
                    editor.putString(inviteNoTag,invitation_count).apply();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.e(Tag,"failed");
            }
        });
    }
}
