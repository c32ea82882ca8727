/*
 * Turns the device's contact numbers into follows. queryContacts reads each phone number from the
 * contacts provider, keeps only its digits, and hands the list to findUsers, which posts it as
 * JSON to me/contacts. Each user in the reply gets a follow request. The pending field counts
 * those requests down, so the followee info and profile are reloaded once, after the last one
 * finishes. findUsers is static and is also used for single-number searches.
 */
package com.garvino.activites.model.personinfo;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.Root;
import com.garvino.activites.extend.JsonResponseHandler;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SendRequestUtil;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the phone numbers in the device's contacts, asks the server (POST me/contacts) which of
 * them belong to its users, and follows each of those users.
 */
public class ContactServer {
    private static final String Tag = "ContactServer";
    private Context context;
    /**
     * Follow requests still unfinished from the current query. It is set in queryContacts' reply
     * handler and decremented in each follow's onFinish.
     */
    private int pending;

    public ContactServer(Context context) {
        this.context = context;
    }

    public void queryContacts() {
        JSONArray mobiles = new JSONArray();
        Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String number = cursor.getString(0);
                // Numbers without digits are dropped, and the rest are sent as digits only, so
                // "(01) 23" becomes "0123". Duplicate numbers are kept as they are.
                if (number != null && number.replaceAll("[^0-9]", "").length() > 0) {
                    mobiles.put(number.replaceAll("[^0-9]", ""));
                }
            }
            cursor.close();
        }
        Log.d(Tag, "phone numbers in contacts: " + mobiles.length());
        // With no usable number, no request is sent and nothing is followed.
        if (mobiles.length() == 0) {
            return;
        }
        findUsers(context, mobiles, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                JSONArray users = response.optJSONArray("users");
                if (users == null || users.length() == 0) {
                    Log.d(Tag, "no users among the contacts");
                    return;
                }
                // The full count is set before the first follow is issued, so the countdown
                // reaches zero only after the last request.
                pending = users.length();
                for (int i = 0; i < users.length(); i++) {
                    // A user entry without user_id yields 0 from optLong, which is still sent as a
                    // follow.
                    follow(users.optJSONObject(i).optLong("user_id"));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                Log.e(Tag, "contacts query failed: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                Log.e(Tag, "contacts query failed: " + statusCode);
            }
        });
    }

    /** Asks the server (POST me/contacts) which of the phone numbers belong to its users; its answer lists them under "users". */
    public static void findUsers(Context context, JSONArray mobiles, JsonHttpResponseHandler handler) {
        StringEntity entity;
        try {
            // The body is {"mobiles": [...]} encoded in UTF-8. If it can't be built, the method
            // returns without sending, and the handler is never called.
            entity = new StringEntity(new JSONObject().put("mobiles", mobiles).toString(), "UTF-8");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return;
        }
        AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient().post(context, Root.getInstance(context).getServerUrl() + "me/contacts",
                entity, "application/json", handler);
    }

    private void follow(final Long userId) {
        SendRequestUtil.followOne(userId, new JsonResponseHandler(context, Tag) {
            @Override
            public void onFinish() {
                super.onFinish();
                Log.d(Tag, "followed contact " + userId);
                // Counts down in each onFinish, so the reloads happen once per query. For example,
                // with three users found, they run after the third finish.
                if (--pending == 0) {
                    ProjectUtil.updateFolloweeInfo(context);
                    ProjectUtil.updateProfile(context);
                }
            }
        });
    }
}
