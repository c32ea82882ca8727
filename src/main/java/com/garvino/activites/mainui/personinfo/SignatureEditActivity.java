/*
 * Lets the user edit the profile signature. onCreate fills the edit box from the "signature"
 * extra, which callers must supply because getExtras() is read without a check. Save rejects blank
 * text. Otherwise it starts a PUT to the user's record, returns the new text to the caller under
 * "sign" and finishes at once, without waiting for the reply. The request callbacks later show a
 * toast and, on success, ask ProjectUtil to update the stored profile.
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

public class SignatureEditActivity extends SherlockActivity {
    private static String Tag = "NickNameEditActivity";
    private EditText signatureEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        AndroidUtil.setCommonActionBarStyle4Activity(this);

        signatureEditText = (EditText) findViewById(R.id.sign_EditText);
        Intent intent = getIntent();
        String str = intent.getExtras().getString(IntentExtraConst.SIGNATURE);
        signatureEditText.setText(str);
        AndroidWidgetUtil.setEditTextStyle(signatureEditText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = new MenuInflater(this);
        menuInflater.inflate(R.menu.save_reurn_actionbar, menu);
        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.save_actionbar:
                String str = signatureEditText.getText().toString();
                // trim makes input of only spaces count as empty, so a prompt is shown and the
                // screen stays open.
                if (str.trim().equals("")) {
                    Toast.makeText(SignatureEditActivity.this, "请输入签名", Toast.LENGTH_SHORT).show();
                } else {
                    saveSignature(str);
                    // Reuses the launching intent as the result, so the caller gets its original
                    // extras back plus "sign".
                    Intent intent = getIntent();
                    intent.putExtra("sign", str);
                    setResult(RESULT_OK, intent);
                    finish();

                }

                break;
        }
        // Both handled items still fall through to the superclass, and its return value is passed
        // back.
        return super.onOptionsItemSelected(item);

    }

    /**
     * Sends only the signature field as a PUT to the server URL + "user/" + the current profile's
     * id. The call is asynchronous, so the method returns before the server answers.
     */
    public void saveSignature(String data) {
        Log.d(Tag, "saving nick name.");
        UserModel user = ProjectUtil.getProfile(this);
        RequestParams params = new RequestParams();
        params.put("signature", data);
        final AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
        client.put(Root.getInstance(this).getServerUrl() + "user/" + user.getUserId(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                Toast.makeText(SignatureEditActivity.this, "修改签名成功", Toast.LENGTH_LONG).show();
                // Only a successful reply refreshes the local profile; a failure leaves it
                // unchanged and logs the response text.
                ProjectUtil.updateProfile(SignatureEditActivity.this);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e("signagture", "failed: " + responseString);
                Toast.makeText(SignatureEditActivity.this, "修改签名失败", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No connection and JSON error bodies come here; they are handled as above.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }
        });
    }
}
