/*
 * Saves the signed-in user's nickname and an optional avatar through one or two chained requests.
 * With an avatar, it is compressed to JPEG and PUT to an images/avatar/ path built from the user
 * id and the current time. The upload's reply supplies the stored "url", which updateUser then
 * sends with display_name in a PUT to user/:id. Without an avatar, updateUser runs directly. The
 * CompleteHandler gets onSuccess only when the user update returns without error_id, and onFailure
 * when either request fails or the reply carries error_id.
 */
package com.garvino.activites.model.personinfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.Root;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.UserAuthManager;

import java.io.ByteArrayOutputStream;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONObject;

/**
 * Sends the signed-in user's nickname and avatar to the server: the avatar (when there is one) is
 * uploaded as a JPEG under images/avatar/, then user/:id is updated with display_name and
 * avatar_url, which also creates the profile of a new user.
 */
public class PortraitServer {
    private static final String Tag = "PortraitServer";

    public interface CompleteHandler {
        void onSuccess();

        void onFailure();
    }

    private Context context;

    public PortraitServer(Context context) {
        this.context = context;
    }

    public void asyncSetAvatarAndNickName(final String nickName, Bitmap avatar, final CompleteHandler handler) {
        if (avatar == null) {
            updateUser(nickName, null, handler);
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90; the compressed bytes become the raw request body.
        avatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
        Long userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
        // The millisecond timestamp gives each upload its own path. For example, user 42 at time
        // 1000 uploads to images/avatar/42_1000.jpg.
        String url = Root.getInstance(context).getServerUrl() + "images/avatar/" + userId + "_" + System.currentTimeMillis() + ".jpg";
        // The upload goes through a new plain AsyncHttpClient, while the user update goes through
        // the shared authed client.
        new AsyncHttpClient().put(context, url, new ByteArrayEntity(out.toByteArray()), "image/jpeg", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.d(Tag, "avatar uploaded: " + response);
                // An upload reply without "url" gives an empty string from optString. That string
                // is still non-null, so it is sent as avatar_url.
                updateUser(nickName, response.optString("url"), handler);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(Tag, "avatar upload failed: " + statusCode);
                handler.onFailure();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(Tag, "avatar upload failed: " + statusCode);
                handler.onFailure();
            }
        });
    }

    private void updateUser(String nickName, String avatarUrl, final CompleteHandler handler) {
        Long userId = UserAuthManager.shareUserAuthManager(context).getUserId_2();
        RequestParams params = new RequestParams();
        params.put("display_name", nickName);
        // avatar_url is sent only when an upload produced one; a nickname-only save carries just
        // display_name.
        if (avatarUrl != null) {
            params.put("avatar_url", avatarUrl);
        }
        AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient().put(context,
                Root.getInstance(context).getServerUrl() + "user/" + userId, params, new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        // A success status carrying error_id is reported to the handler as a
                        // failure.
                        if (response.has("error_id")) {
                            Log.e(Tag, "profile update refused: " + response.optString("error_message"));
                            handler.onFailure();
                        } else {
                            handler.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                        Log.e(Tag, "profile update failed: " + statusCode);
                        handler.onFailure();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        Log.e(Tag, "profile update failed: " + statusCode);
                        handler.onFailure();
                    }
                });
    }
}
