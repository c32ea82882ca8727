package stubserver;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The backend rules the app's jobs rest on: signed requests, conditional GET, participant limit. */
public class StubServerRulesTest {
    private static StubServer server;
    private static String[] creator, joiner;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        creator = signIn("13800138000");
        joiner = signIn("13900139000");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void signedRequestWithWrongMacIsRefused() throws Exception {
        assertEquals(200, call("GET", "me/activity/ongoing", null, creator, null)[0]);
        String[] forged = {creator[0], creator[1], "not-the-mac-key"};
        assertEquals(401, call("GET", "me/activity/ongoing", null, forged, null)[0]);
    }

    @Test
    public void unchangedVersionAnswers304() throws Exception {
        String id = createActivity(-1);
        assertEquals(304, call("GET", "activity/" + id, null, null, "1")[0]);
        call("POST", "activity/" + id + "/joins", null, joiner, null);
        Object[] after = call("GET", "activity/" + id, null, null, "1");
        assertEquals(200, after[0]);
        assertEquals(2, new JSONObject((String) after[1]).getInt("version"));
    }

    @Test
    public void joinPastParticipantLimitIsRefused() throws Exception {
        String id = createActivity(1);
        JSONObject answer = new JSONObject((String) call("POST", "activity/" + id + "/joins", null, joiner, null)[1]);
        assertEquals("MaxParticipantLimitError", answer.getString("error_id"));
    }

    private static String createActivity(int maxParticipants) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        JSONObject body = new JSONObject().put("title", "羽毛球").put("start_time", now + 3600).put("end_time", now + 7200)
                .put("join_open_time", now - 60).put("max_participants", maxParticipants).put("public_visible", true)
                .put("latitude", 39.915).put("longitude", 116.404).put("cover_num", 0);
        return new JSONObject((String) call("POST", "activity", body.toString(), creator, null)[1]).getString("activity_id");
    }

    /** SMS request and phone binding as UserAuthManager signs them; returns {user id, access token, mac key}. */
    private static String[] signIn(String mobile) throws Exception {
        long ts = System.currentTimeMillis() / 1000;
        call("GET", "users/request_bind_mobile_sms?area_code=86&mobile_number=" + mobile + "&timestamp=" + ts
                + "&signature=" + Backend.sha1("86:" + mobile + ":" + ts + ":" + Backend.CLIENT_SIGN_KEY), null, null, null);
        String code = server.lastSmsCode("86", mobile);
        JSONObject bound = new JSONObject((String) call("GET", "users/bind_mobile?area_code=86&mobile_number=" + mobile
                + "&challenge_code=" + code + "&device_id=&timestamp=" + ts + "&signature="
                + Backend.sha1("86:" + mobile + ":" + code + "::" + ts + ":" + Backend.CLIENT_SIGN_KEY), null, null, null)[1]);
        return new String[]{bound.getJSONObject("user").getString("user_id"), bound.getString("access_token"), bound.getString("mac_key")};
    }

    /** Sends a request signed as AuthedAsyncHttpClient signs it (when auth is given); returns {status, body}. */
    private static Object[] call(String method, String rel, String json, String[] auth, String ifNoneMatch) throws Exception {
        URL url = new URL(StubServer.BASE_URL + rel);
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        if (ifNoneMatch != null) c.setRequestProperty("If-None-Match", ifNoneMatch);
        if (auth != null) {
            long ts = System.currentTimeMillis() / 1000;
            String signed = ts + "\n" + method + "\n" + url.toURI().getPath() + (url.getQuery() == null ? "" : "?" + url.toURI().getQuery());
            c.setRequestProperty("Authorization", "MAC id=\"" + auth[1] + "\", ts=\"" + ts + "\", mac=\"" + StubServer.hmacSha1(auth[2], signed) + "\"");
        }
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            OutputStream out = c.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
        }
        int status = c.getResponseCode();
        InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; in != null && (b = in.read()) >= 0; ) body.write(b);
        return new Object[]{status, body.toString("UTF-8")};
    }
}
