/*
 * Keeps the phone-number login state for the app: user id, area code, phone number, mac key,
 * access token and a bound flag. It mirrors that state in the "authInfo" SharedPreferences, and
 * shareUserAuthManager lazily creates one process-wide instance over the application context.
 * Login takes two calls in order. First, sendSmsCode asks the login server to text a challenge
 * code. Then bindPhoneNum sends that code with a SHA1 signature over the parameters and a
 * timestamp, stores the returned credentials, starts location and list caching, and looks up the
 * user record to open either MainActivity or PersonalInfoRegisterActivity. clear() wipes the saved
 * credentials, the "dataCache" preferences and the in-memory tokens.
 */
package com.garvino.activites.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.garvino.activites.MainActivity;
import com.garvino.activites.PersonalInfoRegisterActivity;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.UserDataHandle;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.Header;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the application context rather than an Activity, so preferences, system services, toasts
 * and startActivity work from async callbacks after the calling screen is gone.
 */
public class UserAuthManager extends ContextWrapper {
    public static final String Tag = UserAuthManager.class.getName();
    /**
     * Appended as the last colon-separated field of each string that is SHA1-hashed into a request
     * signature in sendSmsCode and bindPhoneNum.
     */
    private static final String CLIENT_SIGN_KEY = "CLIENT_SIGN_KEY_PLACEHOLDER";


    /**
     * Values of the "error" field in bind_mobile responses: 0 takes the success branch in
     * bindPhoneNum, 3 shows a wrong-code message, and 7 asks the user to correct the phone clock,
     * because the signed timestamp comes from that clock.
     */
    private static final int ERROR_SUCCESS = 0;
    private static final int ERROR_INVALID_SMS_CHALLENGE_CODE = 3;
    private static final int ERROR_INVALID_TIMESTAMP = 7;


    /**
     * Shared by every instance and created on the first shareAsyncHttpClient call; if construction
     * throws, it stays null and the next call tries again.
     */
    private static AsyncHttpClient client;
    private static final String STORE_PASS = "STORE_PASS_PLACEHOLDER";

    /**
     * Set by the first shareUserAuthManager call; later calls ignore their context argument and
     * get this same object.
     */
    private static UserAuthManager shareManager;

    /**
     * Becomes true after a successful bind or when loaded from preferences, and false after
     * clear(); isPhoneBounded returns it.
     */
    private boolean isBound;
    private UserDataStorage userDataStorage;

    //验证信息
    private String mAreaCode;
    private String mPhoneNum;
    /**
     * Boxed so null can mean no logged-in user; saveAuthInfoSharePreference unboxes it into
     * putLong, so it must be set before saving.
     */
    private Long mUserId;
    /**
     * mac_key and access_token come from the bind_mobile response and are read by other code
     * through getMac_key and getAccess_token.
     */
    private String mac_key;
    private String access_token;

    /**
     * Restores any saved credentials at construction, so a restarted process keeps the login
     * without binding again.
     */
    public UserAuthManager(Context context) {
        super(context.getApplicationContext());
        Log.d(Tag, "UserAuthManager init()......");
        loadAuthInfoFromSharePreference();
    }

    public static UserAuthManager shareUserAuthManager(Context context) {
        if (shareManager == null) {
            shareManager = new UserAuthManager(context);
        }
        return shareManager;
    }

    /**
     * Builds a string of nums characters, each with even odds a lowercase letter from 'a' to 'f'
     * (97 plus 0..5) or a digit 0-9; for example, nums = 4 might give "a3f0", and nums <= 0 gives
     * "".
     */
    private static String genRandomKey(int nums) {
        String randomKey = "";
        Random rd = new Random();
        for (int i = 0; i < nums; i++) {
            String charOrNum = rd.nextInt(2) % 2 == 0 ? "char" : "num";
            if ("char".equalsIgnoreCase(charOrNum)) {
                int tmp = rd.nextInt(6) + 97;
                randomKey += (char) tmp;
            } else if ("num".equalsIgnoreCase(charOrNum)) {
                randomKey += String.valueOf(rd.nextInt(10));
            }
        }

        return randomKey;
    }

    /**
     * The AsyncHttpClient(false, 80, 443) constructor keeps the library's default SSL handling and
     * uses ports 80 for HTTP and 443 for HTTPS.
     */
    private AsyncHttpClient shareAsyncHttpClient() {
        if (client == null) {
            try {
                client = new AsyncHttpClient(false, 80, 443);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return client;
    }

    /**
     * Asks the login server to send an SMS challenge code. The signature is SHA1 of
     * "areaCode:phoneNum:timestamp:key"; for example, area "86", number "1234" and time t give
     * "86:1234:t:" followed by the sign key.
     */
    public void sendSmsCode(String areaCode, String phoneNum) {
        String relUrl = "users/request_bind_mobile_sms";
        // Unix seconds. The same value is sent as the timestamp parameter, so the signed string
        // and the sent fields agree.
        Long timeStamp = System.currentTimeMillis() / 1000;

        String toHashStr = String.format(Locale.US, "%s:%s:%d:%s", areaCode, phoneNum, timeStamp, CLIENT_SIGN_KEY);
        String sig = CommonUtil.SHA1(toHashStr);

        RequestParams params = new RequestParams();
        params.put("area_code", areaCode);
        params.put("mobile_number", phoneNum);

        params.put("timestamp", timeStamp);
        params.put("signature", sig);

        // Asynchronous GET to the login server. The request returns at once, and the outcome
        // arrives on the callbacks below.
        shareAsyncHttpClient().get(Root.getInstance(this).getLoginServerUrl() + relUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onStart() {
                // called before request is started
                Log.i(Tag, "onStart");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                Log.i(Tag, "onSuccess statusCode:" + String.valueOf(statusCode));
                Log.i(Tag, "onSuccess headers:" + headers);
                Log.i(Tag, "onSuccess response: " + response);

                if (statusCode == 200) {
                    try {
                        response.getLong("error");
                        response.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                //错误响应

                Log.i(Tag, "onFailure errorResponse: " + errorResponse);
                // UserAuthManager.this is needed because plain this here is the anonymous handler,
                // not a Context.
                Toast.makeText(UserAuthManager.this, "获取验证码失败" + statusCode, Toast.LENGTH_LONG).show();

            }

            // JSON-object failures are routed into the JSONArray overload with a null body, so
            // both kinds show the same toast with the status code.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                onFailure(statusCode, headers, throwable, (JSONArray) null);
            }

            @Override
            public void onRetry(int retryNo) {
                Log.i(Tag, "onRetry");
            }
        });
    }

    /**
     * Completes login with the SMS code received after sendSmsCode. activity is used for the
     * progress dialog and the Crouton messages. The signature covers
     * "areaCode:phoneNum:authCode:deviceId:timestamp:key".
     */
    public void bindPhoneNum(final Activity activity, String areaCode, String phoneNum, String authCode) {
        String relUrl = "users/bind_mobile";
        String deviceId = getAndroidDeviceId();
        // getDeviceId returns null when no device id is available; substituting "" keeps the
        // signed string and the device_id parameter identical.
        if (deviceId == null) {
            deviceId = "";
        }

        Long timeStamp = System.currentTimeMillis() / 1000;
        String toHashStr = String.format(Locale.US, "%s:%s:%s:%s:%d:%s", areaCode, phoneNum, authCode, deviceId, timeStamp, CLIENT_SIGN_KEY);
        String sig = CommonUtil.SHA1(toHashStr);

        RequestParams params = new RequestParams();
        params.put("area_code", areaCode);
        params.put("mobile_number", phoneNum);
        params.put("challenge_code", authCode);
        params.put("device_id", deviceId);

        params.put("timestamp", timeStamp);
        params.put("signature", sig);

        // Records the area code and number before the request, so they are in memory when the
        // success path persists them. The null user id and token leave the existing values
        // untouched.
        setAuthInfo(null, areaCode, phoneNum, null);

        shareAsyncHttpClient().get(Root.getInstance(this).getLoginServerUrl() + relUrl, params, new JsonHttpResponseHandler() {
            // Created in onStart. It is dismissed on the error-code branch, in the failure
            // callbacks, or by the nested user lookup's onFinish.
            private ProgressDialog progressDialog;

            @Override
            public void onStart() {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("登录中，请稍后...");
                progressDialog.show();
            }

            // Left empty on purpose: on success the dialog must stay up until the follow-up user
            // lookup finishes, so it cannot be dismissed here.
            @Override
            public void onFinish() {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Log.i(Tag, "onSuccess");
                Log.i(Tag, "onSuccess statusCode: " + String.valueOf(statusCode));
                Log.i(Tag, "onSuccess headers: " + headers);
                // If "error" or "message" is missing, the exception is only logged and errorCode
                // stays 0, so the success branch is taken.
                int errorCode = 0;
                String message = "";

                if (statusCode == 200) {
                    try {
                        errorCode = response.getInt("error");
                        message = response.getString("message");
                        Log.i(Tag, "errorCode:" + errorCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (errorCode == ERROR_SUCCESS) {
                        try {
                            //获取用户信息
                            mUserId = response.getJSONObject("user").getLong("user_id");
                            mac_key = response.getString("mac_key");
                            access_token = response.getString("access_token");
                            isBound = true;
                        } catch (JSONException e) {
                            Log.e("Json Data Excepiton:", e.getMessage());
                            e.printStackTrace();
                        }

                        // Persists the new credentials before starting the follow-up requests that
                        // depend on the logged-in user.
                        saveAuthInfoSharePreference();
                        //获取城市信息
                        final LocationClient locationClient = Root.getInstance(activity).getLocationClient();
                        final ListDataStorage listDataStorage = ListDataStorage.getInstance(activity);
                        BDLocationListener listener = new BDLocationListener() {

                            @Override
                            public void onReceiveLocation(BDLocation bdLocation) {
                                // A longitude of 0 is treated as no fix. Nothing is saved, and the
                                // client keeps running until a later callback delivers real
                                // coordinates.
                                if (bdLocation.getLongitude() != 0) {
                                    android.util.Log.d(Tag, "lucky bastard, you have been located successfully.");
                                    // City code, city name, street and coordinates (as strings) go
                                    // into the cache preferences. The coordinates then feed the
                                    // nearby-activity request, and the client stops after this
                                    // first good fix.
                                    SharedPreferences.Editor editor = ProjectUtil.getCacheSharePre(activity).edit();
                                    editor.putString("citycode", bdLocation.getCityCode());
                                    editor.putString("cityname", bdLocation.getCity());
                                    editor.putString("streetName", bdLocation.getStreet());
                                    editor.putString("longitude", String.valueOf(bdLocation.getLongitude()));
                                    editor.putString("latitude", String.valueOf(bdLocation.getLatitude()));
                                    editor.apply();
                                    RequestParams params = new RequestParams();
                                    params.put("longitude", bdLocation.getLongitude());
                                    params.put("latitude", bdLocation.getLatitude());
                                    //缓存附近的活动
                                    listDataStorage.load(ListDataStorage.NEARBY_ACTIVITY_LIST, null, params);
                                    locationClient.stop();
                                }
                            }
                        };

                        // The listener is registered before start(), so the first location
                        // callback is not missed.
                        locationClient.registerLocationListener(listener); //注册监听函数
                        locationClient.start();

                        //缓存城市列表
                        listDataStorage.load(ListDataStorage.CITY_LIST);

                        // Looks up user/<id> on the main server with the authenticated client.
                        // Success means the profile exists and leads to MainActivity, 404 leads to
                        // registration, and status 0 shows a connection error.
                        AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient().get(Root.getInstance(UserAuthManager.this).getServerUrl() + String.format(Locale.US, "user/%d", mUserId),
                                null, new JsonHttpResponseHandler() {
                                    // Captured when the handler is built, which is after mUserId
                                    // was set from the response above.
                                    final String userid = getUserId_2().toString();

                                    @Override
                                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                        Log.d(Tag, "user already exist.");
                                        // Loads the ongoing, followed and history lists, then the
                                        // user record keyed by userid. Both the completion and the
                                        // failure callback open MainActivity, so a failed profile
                                        // load still enters the app.
                                        UserAuthManager.this.userDataStorage = DataManager.sharedInstance(getApplicationContext()).getUserDataStorage();
                                        listDataStorage.load(ListDataStorage.ONGOING_ACTIVITY_LIST);
                                        listDataStorage.load(ListDataStorage.FOLLOWED_ACTIVITY_LIST);
                                        listDataStorage.load(ListDataStorage.HISTORY_ACTIVITY_LIST);
                                        DataStorage.AsyncHandler asyncHandler = new DataStorage.AsyncHandler() {
                                            @Override
                                            public void onLoadingComplete(String url) {
                                                Map<String, Object> user_data = UserAuthManager.this.userDataStorage.getCache(userid);
                                                UserModel user = UserDataHandle.getUser(user_data);
                                                assert user != null;

                                                Intent intent = new Intent(UserAuthManager.this, MainActivity.class);
                                                // CLEAR_TASK with NEW_TASK replaces the whole back
                                                // stack with MainActivity. NEW_TASK is also required
                                                // because startActivity is called on the application
                                                // context, not an Activity.
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }

                                            @Override
                                            public void onFailure(String url) {
                                                Intent intent = new Intent(UserAuthManager.this, MainActivity.class);
                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                            }
                                        };
                                        userDataStorage.load(userid, asyncHandler);
                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                                        Log.d(Tag, "new user");
                                        // 404 means the account has no profile yet, so
                                        // registration opens with the same stack-clearing flags.
                                        // Status 0 means no response was received. Any other code
                                        // is only logged.
                                        if (404 == statusCode) {
                                            Intent intent = new Intent(UserAuthManager.this, PersonalInfoRegisterActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        } else if (statusCode == 0) {
                                            Crouton.makeText(activity, "不能连接到服务器，请检查网络状况", Style.ALERT).show();
                                        }


                                    }

                                    @Override
                                    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                        // Forwards JSON error bodies as text to the string
                                        // overload, so one place decides between registration and
                                        // a connection error.
                                        onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
                                    }

                                    @Override
                                    public void onFinish() {
                                        // Ends the spinner started in the outer onStart, whatever
                                        // the lookup's result.
                                        progressDialog.dismiss();
                                    }
                                });


                    } else {
                        // Non-zero error code: the dialog is closed, codes 3 and 7 get specific
                        // on-screen messages, and other codes are only logged.
                        Log.e("Register failed", message);
                        progressDialog.dismiss();

                        if (ERROR_INVALID_SMS_CHALLENGE_CODE == errorCode) {
                            Crouton.makeText(activity, "验证码错误", Style.ALERT).show();
                        } else if (ERROR_INVALID_TIMESTAMP == errorCode) {
                            Crouton.makeText(activity, "请校准手机时间", Style.ALERT).show();
                        }

                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Handles failures of the bind request itself. Status 0, where no response came
                // back, gets a connection-error Crouton; other codes are only logged.
                super.onFailure(statusCode, headers, responseString, throwable);
                Log.e(Tag, "Faild message: " + throwable.getMessage() + "." + "Error code: " + statusCode);
                progressDialog.dismiss();

                if (statusCode == 0) {
                    Crouton.makeText(activity, "不能连接到服务器，请检查网络状况", Style.ALERT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                // No connection and JSON error bodies come here; they are handled as above.
                onFailure(statusCode, headers, String.valueOf(errorResponse), throwable);
            }

            @Override
            public void onRetry(int retryNo) {
                // called when request is retried
            }
        });

    }


    /**
     * Writes the same six keys that loadAuthInfoFromSharePreference reads. apply() commits them to
     * disk asynchronously, while the in-memory preferences update at once.
     */
    public void saveAuthInfoSharePreference() {
        SharedPreferences preference = getSharedPreferences("authInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putLong("userId", mUserId);
        editor.putString("areaCode", mAreaCode);
        editor.putString("phoneNum", mPhoneNum);
        editor.putString("macKey", mac_key);
        editor.putString("accessToken", access_token);
        editor.putBoolean("boundFlag", isBound);
        editor.apply();
    }

    public void loadAuthInfoFromSharePreference() {
        SharedPreferences preference = getSharedPreferences("authInfo", MODE_PRIVATE);
        // -1 is the "never saved" sentinel. When no id is stored, the fields keep their current
        // values, and nothing is partially loaded.
        Long userId = preference.getLong("userId", -1);
        if (userId != -1) {
            mUserId = preference.getLong("userId", 0);
            mAreaCode = preference.getString("areaCode", "");
            mPhoneNum = preference.getString("phoneNum", "");
            mac_key = preference.getString("macKey", "");
            access_token = preference.getString("accessToken", "");
            isBound = preference.getBoolean("boundFlag", false);
        }
    }

    /**
     * Removes every key that saveAuthInfoSharePreference writes.
     */
    public void clearAuthInfoSharePreference() {
        // Removes the keys one by one instead of calling clear(), so any other entries in
        // "authInfo" survive.
        SharedPreferences preference = getSharedPreferences("authInfo", MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.remove("userId");
        editor.remove("areaCode");
        editor.remove("phoneNum");
        editor.remove("macKey");
        editor.remove("accessToken");
        editor.remove("boundFlag");
        editor.apply();
    }


    /**
     * A null argument leaves the matching field unchanged. authToken is stored in mac_key, not
     * access_token.
     */
    private void setAuthInfo(Long userId, String areaCode, String phoneNum, String authToken) {
        if (userId != null)
            mUserId = userId;
        if (areaCode != null)
            mAreaCode = areaCode;
        if (phoneNum != null)
            mPhoneNum = phoneNum;
        if (authToken != null)
            mac_key = authToken;
    }

    private String getAndroidDeviceId() {
        // getDeviceId needs the phone-state permission and may return null; bindPhoneNum replaces
        // null with "".
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }

    public boolean isPhoneBounded() {
        return isBound;
    }

    /**
     * Logs the user out in memory and on disk. mAreaCode and mPhoneNum stay in memory, so
     * getPhoneNum still returns the last number until the next bind.
     */
    public void clear() {
        clearAuthInfoSharePreference();
        clearCacheData();
        isBound = false;
        mUserId = null;
        mac_key = null;
        access_token = null;
    }

    private void clearCacheData() {
        // editor.clear() removes every entry in the "dataCache" file, not just the auth keys.
        SharedPreferences dataCache = getSharedPreferences("dataCache", MODE_PRIVATE);
        SharedPreferences.Editor editor = dataCache.edit();
        editor.clear();
        editor.apply();
    }

    public String getAccess_token() {
        return access_token;
    }

    public String getMac_key() {
        return mac_key;
    }

    public Long getUserId_2() {
        return mUserId;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    /**
     * Joins the two parts with no separator: area "86" and number "1234" give "861234", and an
     * unset part appears as the text "null".
     */
    public String getPhoneNumWithAreaCode() {
        return mAreaCode + mPhoneNum;
    }


    private static class SecureSocketFactory extends SSLSocketFactory {
        private SSLContext sslContext;

        public SecureSocketFactory(KeyStore truststore) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            super(truststore);

            // Builds trust managers from the given trust store with the platform's default
            // algorithm, then initializes a TLS context with them, no client key managers and the
            // default random source.
            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
            tmf.init(truststore);

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, tmf.getTrustManagers(), null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        }

        private void injectHostname(Socket socket, String host) {

        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
