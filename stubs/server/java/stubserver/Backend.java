// Stand-in for the app's backend: in-memory state and the rules of every HTTP endpoint the app calls.
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

class Backend {
    /** The key the app signs its login-server calls with (UserAuthManager.CLIENT_SIGN_KEY). */
    static final String CLIENT_SIGN_KEY = "CLIENT_SIGN_KEY_PLACEHOLDER";
    static final long TIMESTAMP_WINDOW = 900;
    static final int START_SINCERITY = 10, DAILY_SINCERITY = 5, INVITATION_SINCERITY = 10;
    private static final String[] INT_KEYS = {"start_time", "end_time", "join_open_time", "repeat_type",
            "max_participants", "fee_type", "fee_value", "sincerity", "source_pafun_id"};
    private static final String[] BOOL_KEYS = {"friend_visible", "public_visible", "mobile_visible", "need_sign_in", "join_open"};
    private static final String[] STR_KEYS = {"title", "description", "address", "poi_address"};

    static class User {
        int id, sincerity, invitations;
        long birthday;
        String area, mobile, device = "", macKey, signedInDay;
        String name = "", avatar = "", signature = "", sex = "unknown", place = "";
        boolean profile, rewarded;
        final Set<Integer> followees = new LinkedHashSet<Integer>();
    }

    static class Act {
        String id;
        int version = 1, creator, coverSlots;
        long created;
        double lng, lat;
        boolean deleted;
        final JSONObject f = new JSONObject();
        List<String> covers = new ArrayList<String>();
        final List<Integer> joins = new ArrayList<Integer>(), quited = new ArrayList<Integer>();
        final Set<Integer> banned = new LinkedHashSet<Integer>(), followers = new LinkedHashSet<Integer>(),
                good = new LinkedHashSet<Integer>(), bad = new LinkedHashSet<Integer>(), pigeons = new LinkedHashSet<Integer>();
        final Map<String, String[]> quick = new LinkedHashMap<String, String[]>();

        long t(String key) {
            return f.optLong(key);
        }
    }

    private final String base;
    private final SecureRandom rnd = new SecureRandom();
    private final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
    private final Map<String, User> byPhone = new HashMap<String, User>(), byToken = new HashMap<String, User>();
    private final Map<String, String> smsPending = new HashMap<String, String>(), smsLast = new HashMap<String, String>();
    private final Map<String, Act> acts = new LinkedHashMap<String, Act>();
    private final JSONArray cities;
    private final Map<Integer, JSONObject> pafuns = new LinkedHashMap<Integer, JSONObject>();
    private final Map<String, Set<Integer>> hotActions = new HashMap<String, Set<Integer>>();
    private final Map<String, byte[]> files = new HashMap<String, byte[]>();
    private int nextUser = 10001, nextAct = 1, nextQuick = 1;

    Backend(String base, JSONObject seed) throws Exception {
        this.base = base;
        cities = seed.getJSONArray("cities");
        JSONObject byCity = seed.getJSONObject("pafuns");
        for (java.util.Iterator<String> it = byCity.keys(); it.hasNext(); ) {
            String code = it.next();
            JSONArray list = byCity.getJSONArray(code);
            for (int i = 0; i < list.length(); i++) {
                JSONObject p = list.getJSONObject(i);
                p.put("city_code", code);
                pafuns.put(p.getInt("id"), p);
            }
        }
    }

    // ---- answers

    static Res text(int status, String text) {
        return new Res(status, "text/plain; charset=utf-8", utf8(text));
    }

    static Res json(Object o) {
        return new Res(200, "application/json; charset=utf-8", utf8(o.toString()));
    }

    static Res err(String id, String message) throws Exception {
        return json(new JSONObject().put("error_id", id).put("error_message", message));
    }

    static Res html(int status, String title, String body) {
        return new Res(status, "text/html; charset=utf-8", utf8("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title) + "</title></head><body>"
                + body + "</body></html>"));
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static String esc(Object o) {
        return String.valueOf(o).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- lookups shared with the chat server

    synchronized User userByToken(String token) {
        return byToken.get(token);
    }

    synchronized boolean userExists(long id) {
        return users.containsKey((int) id);
    }

    /** Members of a live activity (creator and joiners), or null when there is no such activity. */
    synchronized List<Integer> members(String activityId) {
        Act a = live(activityId);
        return a == null ? null : new ArrayList<Integer>(a.joins);
    }

    synchronized String lastSmsCode(String area, String mobile) {
        return smsLast.get(area + ":" + mobile);
    }

    // ---- routing

    synchronized Res handle(Req r) throws Exception {
        String path = r.path.replaceAll("^/+|/+$", ""), m = r.method;
        String[] s = path.split("/");
        String key = m + " " + path.replaceFirst("^(user|activity|pafuns)/[^/]+", "$1/*").replaceFirst("^pafun/city_code/[^/]+/", "pafun/city_code/*/");
        if (r.me == null && !key.matches("GET (users/.*|pafun/.*|user/\\*|activity/\\*(/shared)?|me/activity/near|staticmap|app/invitation)"
                + "|POST activity/\\*/shared|(GET|PUT|POST) (images|covers)/.*")) {
            return text(401, "signed request required");
        }
        User me = r.me, u = key.startsWith(m + " user/") ? users.get(toInt(s[1], -1)) : null;
        JSONObject in = r.in;
        Act a = key.startsWith(m + " activity/") ? live(s[1]) : key.endsWith(" me/activity/follow") ? live(in.optString("activity_id")) : null;
        if (a == null && key.matches("(PUT|DELETE) activity/\\*|\\w+ activity/\\*/(joins|\\w+_ratings)|(POST|PUT) me/activity/follow")) {
            return err("NotFoundError", "活动不存在");
        }
        if (s[0].equals("images") || s[0].equals("covers")) return file(r, s);
        switch (key) {
            case "GET users/request_bind_mobile_sms": return requestSms(in);
            case "GET users/bind_mobile": return bind(in);
            case "GET pafun/rest/api/v1/cities": return json(cities);
            case "GET pafun/city_code/*/pafuns": return pafunList(s[2], me);
            case "POST pafuns/*/hot": return hot(s[1], in, me);
            case "GET staticmap": return staticMap(in);
            case "GET app/invitation": return invitationPage(in.optString("id"));
            case "GET user/*":
                if (u == null || !u.profile) return text(404, "no profile yet");
                JSONObject doc = userDoc(u, me);
                return doc.optString("version").equals(tag(r.ifNoneMatch)) ? new Res(304, null, null) : json(doc);
            case "PUT user/*": return updateUser(u, me, in);
            case "POST activity": return createActivity(me, in);
            case "GET activity/*":
                if (a == null) return text(404, "no such activity");
                return String.valueOf(a.version).equals(tag(r.ifNoneMatch)) ? new Res(304, null, null) : json(activityDoc(a, me));
            case "GET activity/*/shared": return sharedPage(a, null);
            case "POST activity/*/shared": return sharedPage(a, in);
            case "PUT activity/*": return editActivity(a, me, in);
            case "DELETE activity/*": return deleteActivity(a, me);
            case "POST activity/*/joins": return join(a, me);
            case "DELETE activity/*/joins": return quit(a, me);
            case "PUT activity/*/joins": return kick(a, me, in);
            case "POST activity/*/quited_ratings": return pigeons(a, me, in);
            case "POST activity/*/good_ratings": return rate(a, me, true);
            case "POST activity/*/bad_ratings": return rate(a, me, false);
            case "GET me/activity/near": return nearby(me, in);
            case "GET me/activity/friends": return friends(me);
            case "GET me/activity/ongoing": case "GET me/activity/history": case "GET me/activity/follow": return myList(s[2], me);
            case "POST me/activity/follow": case "PUT me/activity/follow":
                if (m.equals("POST") ? a.followers.add(me.id) : a.followers.remove(me.id)) a.version++;
                return json(new JSONObject());
            case "GET me/followee": case "GET me/follower": case "POST me/followee": case "PUT me/followee": return follows(s[1], m, me, in);
            case "POST me/contacts": return contacts(me, in);
            case "GET me/invitation/count": return json(new JSONObject().put("invitation_count", me.invitations));
            case "GET daily_sign_in": return dailySignIn(me);
            case "POST invitation_reward": return invitationReward(me, in);
            default: return text(404, "no route for " + m + " " + r.path);
        }
    }

    private static String tag(String ifNoneMatch) {
        if (ifNoneMatch == null) return null;
        String t = ifNoneMatch.trim();
        if (t.startsWith("W/")) t = t.substring(2);
        return t.replace("\"", "");
    }

    // ---- sign-in (login server)

    private static JSONObject loginAnswer(int error, String message) throws Exception {
        return new JSONObject().put("error", error).put("message", message);
    }

    private static boolean freshTimestamp(String ts) {
        return Math.abs(System.currentTimeMillis() / 1000 - toLong(ts, 0)) <= TIMESTAMP_WINDOW;
    }

    private Res requestSms(JSONObject in) throws Exception {
        String area = in.optString("area_code"), mobile = in.optString("mobile_number"), ts = in.optString("timestamp");
        if (!sha1(area + ":" + mobile + ":" + ts + ":" + CLIENT_SIGN_KEY).equalsIgnoreCase(in.optString("signature"))) {
            return json(loginAnswer(2, "invalid signature"));
        }
        if (!freshTimestamp(ts)) return json(loginAnswer(7, "invalid timestamp"));
        if (!area.matches("\\d{1,4}") || !mobile.matches("\\d{5,15}")) return json(loginAnswer(1, "invalid mobile number"));
        String code = String.format("%06d", rnd.nextInt(1000000));
        smsPending.put(area + ":" + mobile, code);
        smsLast.put(area + ":" + mobile, code);
        StubServer.log("SMS to +" + area + " " + mobile + ": challenge code " + code);
        return json(loginAnswer(0, "sms sent"));
    }

    private Res bind(JSONObject in) throws Exception {
        String area = in.optString("area_code"), mobile = in.optString("mobile_number"), ts = in.optString("timestamp");
        String code = in.optString("challenge_code"), device = in.optString("device_id");
        String signed = area + ":" + mobile + ":" + code + ":" + device + ":" + ts + ":" + CLIENT_SIGN_KEY;
        if (!sha1(signed).equalsIgnoreCase(in.optString("signature"))) return json(loginAnswer(2, "invalid signature"));
        if (!freshTimestamp(ts)) return json(loginAnswer(7, "invalid timestamp"));
        String phone = area + ":" + mobile;
        if (code.length() == 0 || !code.equals(smsPending.get(phone))) return json(loginAnswer(3, "invalid sms challenge code"));
        smsPending.remove(phone);
        User u = byPhone.get(phone);
        if (u == null) {
            u = new User();
            u.id = nextUser++;
            u.area = area;
            u.mobile = mobile;
            u.macKey = hex(16);
            users.put(u.id, u);
            byPhone.put(phone, u);
        }
        u.device = device;
        String token = hex(16);
        byToken.put(token, u);
        return json(loginAnswer(0, "ok").put("user", new JSONObject().put("user_id", u.id))
                .put("mac_key", u.macKey).put("access_token", token));
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        return toHex(b);
    }

    private static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x & 0xff));
        return sb.toString();
    }

    static String sha1(String text) throws Exception {
        return toHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
    }

    // ---- users

    private JSONObject userDoc(User u, User viewer) throws Exception {
        int created = 0, joined = 0, pigeon = 0, good = 0, bad = 0;
        for (Act a : acts.values()) {
            if (a.deleted) continue;
            if (a.creator == u.id) {
                created++;
                good += a.good.size();
                bad += a.bad.size();
            } else if (a.joins.contains(u.id)) {
                joined++;
            }
            if (a.pigeons.contains(u.id)) pigeon++;
        }
        JSONArray followers = new JSONArray();
        for (User o : users.values()) if (o.followees.contains(u.id)) followers.put(o.id);
        JSONObject details = new JSONObject().put("have_followed", viewer != null && viewer.followees.contains(u.id))
                .put("follower_list", followers).put("followee_list", new JSONArray(u.followees))
                .put("create_activities_num", created).put("join_activities_num", joined).put("quit_activities_num", pigeon)
                .put("positive_comment_num", good).put("negative_comment_num", bad);
        JSONObject d = new JSONObject().put("user_id", u.id).put("display_name", u.name).put("avatar_url", u.avatar)
                .put("signature", u.signature).put("sex", u.sex).put("birthday", u.birthday).put("place_lived", u.place)
                .put("sincerity", u.sincerity).put("details", details);
        if (viewer == u) d.put("mobile", u.mobile);
        // The version follows the content as this viewer sees it, so a 304 means nothing shown has changed.
        return d.put("version", d.toString().hashCode() & 0x7fffffff);
    }

    private Res updateUser(User u, User me, JSONObject in) throws Exception {
        if (u == null || u != me) return err("PermissionError", "只能修改自己的资料");
        if (in.has("sex") && !in.optString("sex").matches("male|female|unknown")) return err("InvalidParamsError", "sex must be male, female or unknown");
        if (in.has("display_name")) u.name = in.optString("display_name").trim();
        if (in.has("signature")) u.signature = in.optString("signature");
        if (in.has("place_lived")) u.place = in.optString("place_lived");
        if (in.has("avatar_url")) u.avatar = in.optString("avatar_url");
        if (in.has("sex")) u.sex = in.optString("sex");
        if (in.has("birthday")) u.birthday = toLong(in.opt("birthday"), 0);
        if (!u.profile) {
            u.profile = true;
            u.sincerity += START_SINCERITY;
        }
        return json(userDoc(u, me));
    }

    private Res follows(String which, String m, User me, JSONObject in) throws Exception {
        if (which.equals("followee") && !m.equals("GET")) {
            User u = users.get(toInt(in.opt("followee_id"), -1));
            if (u == null) return err("UserNotFoundError", "用户不存在");
            if (u == me) return err("InvalidParamsError", "不能关注自己");
            if (m.equals("POST")) me.followees.add(u.id);
            else me.followees.remove(u.id);
            return json(new JSONObject());
        }
        JSONArray list = new JSONArray();
        for (User u : users.values()) {
            if (which.equals("followee") ? me.followees.contains(u.id) : u.followees.contains(me.id)) {
                list.put(which.equals("follower") ? brief(u).put("have_followed", me.followees.contains(u.id)) : brief(u));
            }
        }
        return json(new JSONObject().put(which + "_list", list));
    }

    private static JSONObject brief(User u) throws Exception {
        return new JSONObject().put("user_id", u.id).put("display_name", u.name).put("signature", u.signature).put("avatar_url", u.avatar);
    }

    /** Which of the given phone numbers (digits, maybe with the area code in front) belong to other users. */
    private Res contacts(User me, JSONObject in) throws Exception {
        Set<String> mobiles = new LinkedHashSet<String>();
        JSONArray given = toArray(in.opt("mobiles"));
        for (int i = 0; i < given.length(); i++) mobiles.add(given.optString(i).replaceAll("[^0-9]", ""));
        JSONArray found = new JSONArray();
        for (User u : users.values()) {
            if (u == me || !u.profile) continue;
            if (mobiles.contains(u.mobile) || mobiles.contains(u.area + u.mobile) || mobiles.contains("00" + u.area + u.mobile)) found.put(brief(u));
        }
        return json(new JSONObject().put("users", found));
    }

    // ---- activities

    private Act live(String id) {
        Act a = acts.get(id);
        return a == null || a.deleted ? null : a;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static boolean started(Act a) {
        return now() >= a.t("start_time");
    }

    private static boolean finished(Act a) {
        return a.t("end_time") > 0 && now() >= a.t("end_time");
    }

    private static boolean joinOpen(Act a) {
        return a.f.optBoolean("join_open") && now() >= a.t("join_open_time") && !finished(a);
    }

    private static int participants(Act a) {
        return a.joins.size() + a.quick.size();
    }

    private static boolean full(Act a) {
        int max = a.f.optInt("max_participants");
        return max > 0 && participants(a) >= max;
    }

    private static int stake(Act a) {
        return a.f.optBoolean("public_visible") ? Math.max(0, a.f.optInt("sincerity")) : 0;
    }

    private boolean visible(Act a, User v) {
        if (a.f.optBoolean("public_visible")) return true;
        if (v == null) return false;
        User c = users.get(a.creator);
        return a.joins.contains(v.id) || (a.f.optBoolean("friend_visible")
                && (v.followees.contains(a.creator) || (c != null && c.followees.contains(v.id))));
    }

    /** Copies the create/edit body keys (ActivityInfoManager.generateParamsForActivity) into the activity. */
    private static void apply(Act a, JSONObject in) throws Exception {
        for (String k : INT_KEYS) if (in.has(k)) a.f.put(k, toLong(in.opt(k), 0));
        for (String k : BOOL_KEYS) if (in.has(k)) a.f.put(k, Boolean.parseBoolean(String.valueOf(in.opt(k))));
        for (String k : STR_KEYS) if (in.has(k)) a.f.put(k, in.optString(k));
        if (in.has("tags")) a.f.put("tags", toArray(in.opt("tags")));
        if (in.has("longitude")) a.lng = in.optDouble("longitude", 0);
        if (in.has("latitude")) a.lat = in.optDouble("latitude", 0);
        if (in.has("cover_urls")) {
            JSONArray c = toArray(in.opt("cover_urls"));
            a.covers = new ArrayList<String>();
            for (int i = 0; i < c.length(); i++) if (c.optString(i).length() > 0) a.covers.add(c.optString(i));
        }
    }

    private Res createActivity(User me, JSONObject in) throws Exception {
        if (in.optString("title").trim().length() == 0) return err("InvalidParamsError", "title is required");
        Act a = new Act();
        a.created = now();
        a.id = String.format("%08x%016x", a.created, (long) nextAct);
        a.creator = me.id;
        for (String k : STR_KEYS) a.f.put(k, "");
        a.f.put("tags", new JSONArray()).put("start_time", 0).put("end_time", 0).put("join_open_time", 0)
                .put("repeat_type", 0).put("max_participants", -1).put("fee_type", 1).put("fee_value", 0).put("sincerity", 0)
                .put("friend_visible", false).put("public_visible", false).put("mobile_visible", false)
                .put("need_sign_in", false).put("join_open", true);
        apply(a, in);
        a.f.put("sincerity", stake(a));
        if (stake(a) > me.sincerity) return err("SincerityNotEnoughError", "诚意值不足");
        me.sincerity -= stake(a);
        nextAct++;
        a.joins.add(me.id);
        JSONObject pafun = pafuns.get((int) a.t("source_pafun_id"));
        if (pafun != null) pafun.put("count_activity_created_by", pafun.optInt("count_activity_created_by") + 1);
        a.coverSlots = Math.max(0, Math.min(in.optInt("cover_num"), 9));
        JSONArray uploads = new JSONArray();
        for (int i = 0; i < a.coverSlots; i++) uploads.put(base + "covers/" + a.id + "/" + i + ".jpg");
        acts.put(a.id, a);
        return json(new JSONObject().put("activity_id", a.id).put("cover_urls", uploads));
    }

    private Res editActivity(Act a, User me, JSONObject in) throws Exception {
        if (a.creator != me.id) return err("PermissionError", "只有创建者可以修改活动");
        Set<String> keys = new LinkedHashSet<String>();
        for (java.util.Iterator<String> it = in.keys(); it.hasNext(); ) keys.add(it.next());
        keys.remove("_elapsed");
        boolean switchOnly = keys.size() == 1 && keys.contains("join_open");
        if (!switchOnly && started(a)) return err("ActivityStartedError", "活动已经开始，不能修改");
        boolean pub = in.has("public_visible") ? Boolean.parseBoolean(in.optString("public_visible")) : a.f.optBoolean("public_visible");
        int newStake = pub ? Math.max(0, in.has("sincerity") ? toInt(in.opt("sincerity"), 0) : a.f.optInt("sincerity")) : 0;
        if (newStake - stake(a) > me.sincerity) return err("SincerityNotEnoughError", "诚意值不足");
        me.sincerity -= newStake - stake(a);
        apply(a, in);
        a.f.put("sincerity", newStake);
        a.version++;
        return json(new JSONObject().put("cover_urls", new JSONArray()));
    }

    private Res deleteActivity(Act a, User me) throws Exception {
        if (a.creator != me.id) return err("PermissionError", "只有创建者可以删除活动");
        if (!started(a)) me.sincerity += stake(a);
        a.deleted = true;
        a.version++;
        return json(new JSONObject());
    }

    private Res join(Act a, User me) throws Exception {
        if (a.joins.contains(me.id)) return json(new JSONObject());
        if (a.banned.contains(me.id)) return err("BannedError", "你已被踢出此活动，不能再参加");
        if (!joinOpen(a)) return err("JoinClosedError", "活动报名已关闭");
        if (full(a)) return err("MaxParticipantLimitError", "活动满员");
        a.quited.remove((Integer) me.id);
        a.joins.add(me.id);
        a.version++;
        return json(new JSONObject());
    }

    private Res quit(Act a, User me) throws Exception {
        if (a.creator == me.id) return err("CreatorQuitError", "创建者不能退出活动");
        if (!a.joins.remove((Integer) me.id)) return err("NotJoinedError", "你没有参加此活动");
        if (!a.quited.contains(me.id)) a.quited.add(me.id);
        a.version++;
        return json(new JSONObject());
    }

    private Res kick(Act a, User me, JSONObject in) throws Exception {
        if (a.creator != me.id) return err("PermissionError", "只有创建者可以移除参与者");
        if (started(a)) return err("ActivityStartedError", "活动已经开始，不能移除参与者");
        JSONArray ids = toArray(in.opt("user_ids")), quick = toArray(in.opt("quick_joiner_ids"));
        boolean changed = false;
        for (int i = 0; i < ids.length(); i++) {
            int id = toInt(ids.opt(i), -1);
            if (id != a.creator && a.joins.remove((Integer) id)) {
                a.banned.add(id);
                changed = true;
            }
        }
        for (int i = 0; i < quick.length(); i++) changed |= a.quick.remove(quick.optString(i)) != null;
        if (changed) a.version++;
        return json(new JSONObject());
    }

    private Res pigeons(Act a, User me, JSONObject in) throws Exception {
        if (a.creator != me.id) return err("PermissionError", "只有创建者可以标记放鸽子");
        if (!started(a)) return err("ActivityNotStartedError", "活动还没有开始");
        JSONArray ids = toArray(in.opt("user_ids"));
        boolean changed = false;
        for (int i = 0; i < ids.length(); i++) {
            int id = toInt(ids.opt(i), -1);
            if (id != a.creator && (a.joins.contains(id) || a.quited.contains(id))) changed |= a.pigeons.add(id);
        }
        if (changed) a.version++;
        return json(new JSONObject());
    }

    private Res rate(Act a, User me, boolean good) throws Exception {
        if (a.creator == me.id || !a.joins.contains(me.id)) return err("PermissionError", "只有参与者可以评价活动");
        if (!finished(a)) return err("ActivityNotFinishedError", "活动结束后才能评价");
        if (a.good.contains(me.id) || a.bad.contains(me.id)) return err("AlreadyRatedError", "你已经评价过了");
        (good ? a.good : a.bad).add(me.id);
        a.version++;
        return json(new JSONObject());
    }

    private JSONObject person(int id, Act a, User viewer, String idKey) throws Exception {
        User u = users.get(id);
        JSONObject o = new JSONObject().put(idKey, id).put("is_friend", viewer != null && viewer.followees.contains(id))
                .put("is_quited_rating", a.pigeons.contains(id));
        if (u != null) o.put("nick_name", u.name).put("avatar_url", u.avatar).put("signature", u.signature).put("sex", u.sex);
        return o;
    }

    private JSONObject activityDoc(Act a, User viewer) throws Exception {
        JSONObject d = new JSONObject(a.f.toString());
        User creator = users.get(a.creator);
        JSONArray joins = new JSONArray(), quited = new JSONArray();
        for (int id : a.joins) joins.put(person(id, a, viewer, "join_id"));
        for (int id : a.quited) quited.put(person(id, a, viewer, "quited_id"));
        JSONObject quick = new JSONObject();
        for (Map.Entry<String, String[]> e : a.quick.entrySet()) {
            quick.put(e.getKey(), new JSONObject().put("name", e.getValue()[0]).put("contact", e.getValue()[1]));
        }
        d.put("activity_id", a.id).put("version", a.version).put("creator", a.creator).put("create_time", a.created)
                .put("loc", new JSONObject().put("type", "Point").put("coordinates", new JSONArray().put(a.lng).put(a.lat)))
                .put("joins", joins).put("quited", quited).put("quick_joins", quick).put("count_participants", participants(a))
                .put("cover_urls", new JSONArray(a.covers)).put("followers", new JSONArray(a.followers))
                .put("good_ratings", new JSONArray(a.good)).put("bad_ratings", new JSONArray(a.bad))
                .put("quited_ratings", new JSONArray(a.pigeons))
                .put("mobile", a.f.optBoolean("mobile_visible") && creator != null ? creator.mobile : "");
        return d;
    }

    /** ongoing: mine (created or joined) not over; history: mine that are over, latest end first; follow: those I am interested in. */
    private Res myList(String which, User me) throws Exception {
        List<Act> list = new ArrayList<Act>();
        for (Act a : acts.values()) {
            boolean member = a.joins.contains(me.id);
            if (!a.deleted && (which.equals("follow") ? a.followers.contains(me.id) : member && finished(a) == which.equals("history"))) list.add(a);
        }
        if (which.equals("history")) {
            Collections.sort(list, new Comparator<Act>() {
                public int compare(Act x, Act y) {
                    return Long.compare(y.t("end_time"), x.t("end_time"));
                }
            });
        }
        JSONArray out = new JSONArray();
        for (Act a : list) out.put(activityDoc(a, me));
        return json(new JSONObject().put("activities", out));
    }

    /** One row per (followee, activity): 0 the followee created it, 1 joined it, 2 is interested; newest first. */
    private Res friends(User me) throws Exception {
        List<Act> list = new ArrayList<Act>(acts.values());
        Collections.reverse(list);
        JSONArray out = new JSONArray();
        for (Act a : list) {
            if (a.deleted || finished(a) || !visible(a, me)) continue;
            for (int f : me.followees) {
                int type = a.creator == f ? 0 : a.joins.contains(f) ? 1 : a.followers.contains(f) ? 2 : -1;
                User u = users.get(f);
                if (type < 0 || u == null) continue;
                out.put(activityDoc(a, me).put("followee_id", f).put("followee_nick_name", u.name)
                        .put("followee_avatar_url", u.avatar).put("followee_activity_relation_type", type));
            }
        }
        return json(new JSONObject().put("activities", out));
    }

    /** Visible activities not yet over, nearest first, with the distance in meters from the given point. */
    private Res nearby(User me, JSONObject in) throws Exception {
        final double lng = in.optDouble("longitude", 0), lat = in.optDouble("latitude", 0);
        final Map<Act, Long> dist = new HashMap<Act, Long>();
        List<Act> list = new ArrayList<Act>();
        for (Act a : acts.values()) {
            if (a.deleted || finished(a) || !visible(a, me)) continue;
            list.add(a);
            dist.put(a, Math.round(distance(lng, lat, a.lng, a.lat)));
        }
        Collections.sort(list, new Comparator<Act>() {
            public int compare(Act x, Act y) {
                return Long.compare(dist.get(x), dist.get(y));
            }
        });
        JSONArray out = new JSONArray();
        for (Act a : list) out.put(activityDoc(a, me).put("distance", dist.get(a)));
        return json(new JSONObject().put("activities", out));
    }

    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    // ---- pafun templates

    private String absolute(String url) throws Exception {
        return url.length() == 0 || url.matches("^[a-z]+://.*") ? url : base + url;
    }

    private Res pafunList(String city, User me) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject p : pafuns.values()) {
            if (!p.optString("city_code").equals(city)) continue;
            JSONObject o = new JSONObject(p.toString());
            JSONArray covers = new JSONArray();
            JSONArray c = p.optJSONArray("covers");
            for (int i = 0; c != null && i < c.length(); i++) {
                covers.put(new JSONObject().put("url", absolute(c.getJSONObject(i).optString("url"))));
            }
            Set<Integer> done = me == null ? null : hotActions.get(p.getInt("id") + ":" + me.id);
            o.put("covers", covers).put("poster_image_url", absolute(p.optString("poster_image_url")))
                    .put("actions", new JSONArray(done == null ? new LinkedHashSet<Integer>() : done));
            out.put(o);
        }
        return json(out);
    }

    private Res hot(String id, JSONObject in, User me) throws Exception {
        JSONObject p = pafuns.get(toInt(id, -1));
        if (p == null) return err("NotFoundError", "模板不存在");
        int action = toInt(in.opt("action"), -1);
        if (action != 0 && action != 1) return err("InvalidParamsError", "action must be 0 or 1");
        String key = p.getInt("id") + ":" + me.id;
        if (!hotActions.containsKey(key)) hotActions.put(key, new LinkedHashSet<Integer>());
        if (!hotActions.get(key).add(action)) return err("AlreadyVotedError", "你已经投过票了");
        p.put("hot", p.optInt("hot") + 1);
        return json(new JSONObject().put("hot", p.optInt("hot")));
    }

    // ---- sincerity

    private Res dailySignIn(User me) throws Exception {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (today.equals(me.signedInDay)) return err("AlreadySignedInError", "今天已经签到了");
        me.signedInDay = today;
        me.sincerity += DAILY_SINCERITY;
        return json(new JSONObject().put("inc_sincerity", DAILY_SINCERITY).put("sincerity", me.sincerity));
    }

    private Res invitationReward(User me, JSONObject in) throws Exception {
        User inviter = users.get(toInt(in.opt("inviter_id"), -1));
        if (inviter == null) return err("UserNotFoundError", "邀请人不存在");
        if (inviter == me) return err("InvalidParamsError", "不能接受自己的邀请");
        if (me.rewarded) return err("AlreadyRewardedError", "你已经领取过邀请奖励");
        me.rewarded = true;
        me.sincerity += INVITATION_SINCERITY;
        inviter.invitations++;
        return json(new JSONObject().put("inc_sincerity", INVITATION_SINCERITY).put("display_name", inviter.name));
    }

    // ---- pages for browsers

    private Res sharedPage(Act a, JSONObject quickJoin) throws Exception {
        if (a == null) return html(404, "活动不存在", "<p>活动不存在或已被删除</p>");
        String note = "";
        if (quickJoin != null) {
            String name = quickJoin.optString("name").trim(), contact = quickJoin.optString("contact").trim();
            if (name.length() == 0 || contact.length() == 0) note = "请填写姓名和联系方式";
            else if (!joinOpen(a)) note = "活动报名已关闭";
            else if (full(a)) note = "活动满员";
            else {
                a.quick.put("q" + nextQuick++, new String[]{name, contact});
                a.version++;
                note = "报名成功";
            }
        }
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        StringBuilder b = new StringBuilder("<h1>").append(esc(a.f.optString("title"))).append("</h1>");
        if (!a.covers.isEmpty()) b.append("<img src=\"").append(esc(a.covers.get(0))).append("\" width=\"320\">");
        b.append("<p>").append(esc(a.f.optString("description"))).append("</p><p>时间：")
                .append(fmt.format(new Date(a.t("start_time") * 1000))).append(" - ")
                .append(fmt.format(new Date(a.t("end_time") * 1000))).append("</p><p>地点：")
                .append(esc(a.f.optString("address"))).append(" ").append(esc(a.f.optString("poi_address")))
                .append("</p><p>已报名 ").append(participants(a)).append(" 人");
        if (a.f.optInt("max_participants") > 0) b.append(" / 限 ").append(a.f.optInt("max_participants")).append(" 人");
        b.append("</p><p><a href=\"garvino://activites/activity?id=").append(esc(a.id)).append("\">在来趴中打开</a></p>");
        if (note.length() > 0) b.append("<p><b>").append(esc(note)).append("</b></p>");
        if (joinOpen(a) && !full(a)) {
            b.append("<form method=\"post\">姓名 <input name=\"name\"> 联系方式 <input name=\"contact\">")
                    .append(" <button type=\"submit\">快速报名</button></form>");
        }
        return html(200, a.f.optString("title"), b.toString());
    }

    private Res invitationPage(String id) throws Exception {
        User inviter = users.get(toInt(id, -1));
        if (inviter == null) return html(404, "邀请", "<p>邀请人不存在</p>");
        return html(200, "来趴邀请", "<h1>" + esc(inviter.name) + " 邀请你加入来趴</h1><p>一起约活动。</p>"
                + "<p><a href=\"garvino://activites/invitation/reward?id=" + inviter.id + "\">打开来趴领取诚意值</a></p>");
    }

    // ---- images: cover uploads, avatars, generated seed images

    private Res file(Req r, String[] s) throws Exception {
        String path = r.path.replaceAll("^/+", "");
        if (!path.matches("[A-Za-z0-9._/-]+") || path.contains("..")) return text(400, "bad file name");
        if (r.method.equals("GET")) {
            byte[] b = files.get(path);
            if (b == null && s[0].equals("images") && path.endsWith(".png")) b = placeholder(path);
            if (b == null) return text(404, "no such file");
            return new Res(200, path.endsWith(".png") ? "image/png" : "image/jpeg", b);
        }
        if (!r.method.equals("PUT") && !r.method.equals("POST")) return text(405, "method not allowed");
        if (r.raw.length == 0) return text(400, "empty body");
        String url = base + path;
        if (s[0].equals("covers")) {
            Act a = s.length == 3 ? live(s[1]) : null;
            int slot = s.length == 3 ? toInt(s[2].replaceAll("\\.jpg$", ""), -1) : -1;
            if (a == null || slot < 0 || slot >= a.coverSlots) return text(404, "no such upload slot");
            if (!a.covers.contains(url)) a.covers.add(url);
            a.version++;
        }
        files.put(path, r.raw);
        return json(new JSONObject().put("url", url));
    }

    /** A map picture of the asked size (width and height times scale, at most 2048) with the marker drawn in its middle. */
    private static Res staticMap(JSONObject in) throws Exception {
        int scale = Math.max(1, Math.min(toInt(in.opt("scale"), 1), 2));
        int w = Math.max(1, Math.min(toInt(in.opt("width"), 400) * scale, 2048));
        int h = Math.max(1, Math.min(toInt(in.opt("height"), 300) * scale, 2048));
        BufferedImage img = image(in.optString("center"), w, h);
        if (in.optString("markers").length() > 0) {
            int r = Math.max(3, Math.min(w, h) / 12);
            for (int y = -r; y <= r; y++) {
                for (int x = -r; x <= r; x++) {
                    int px = w / 2 + x, py = h / 2 + y;
                    if (x * x + y * y <= r * r && px >= 0 && py >= 0 && px < w && py < h) img.setRGB(px, py, 0xe04030);
                }
            }
        }
        return new Res(200, "image/png", png(img));
    }

    /** A small image whose colour follows from its name, for seed covers and posters. */
    private static byte[] placeholder(String name) throws Exception {
        return png(image(name, 160, 120));
    }

    private static BufferedImage image(String name, int w, int hgt) {
        BufferedImage img = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        int h = name.hashCode(), c1 = (h & 0x7f7f7f) + 0x404040, c2 = ((h >>> 8) & 0x3f3f3f) + 0x202020;
        for (int y = 0; y < hgt; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? c1 : c2);
        return img;
    }

    private static byte[] png(BufferedImage img) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- value conversion (form values arrive as text, JSON values typed)

    static long toLong(Object o, long dflt) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return (long) Double.parseDouble(String.valueOf(o).trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static int toInt(Object o, int dflt) {
        return (int) toLong(o, dflt);
    }

    /** A JSON array, or a JSON array written as a string (SendRequestUtil), or a comma-separated string. */
    static JSONArray toArray(Object o) throws Exception {
        if (o instanceof JSONArray) return (JSONArray) o;
        if (o == null || o == JSONObject.NULL) return new JSONArray();
        String s = String.valueOf(o).trim();
        if (s.startsWith("[")) return new JSONArray(s);
        JSONArray a = new JSONArray();
        for (String x : s.split(",")) if (x.trim().length() > 0) a.put(x.trim());
        return a;
    }
}
