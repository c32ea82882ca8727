/*
 * Exercises the activity detail screen and what hangs off it: the lists that open it, links,
 * joining and quitting, following, sharing, the map, the joiners grid, kicking, no-show marking,
 * rating and the discussion board. Activities are made straight on the server through TestSupport.
 * TestSupport.signIn switches the current user, so one test can act as several people, even on a
 * screen opened earlier under another account. Screens are built with Robolectric, and most steps
 * wait with TestSupport.pump for a text, a toast or a count.
 */
package com.garvino.activites.mainui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.TestSupport;
import com.garvino.activites.WelcomeActivity;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.mainui.message.ChatJobsTest;
import com.garvino.activites.mainui.pafun.PaFunDetailActivity;
import com.garvino.activites.mainui.personinfo.AnonymousUserDetailActivity;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.models.PafunActivityModel;
import com.garvino.activites.networking.ComeOnClient;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;

import de.greenrobot.event.EventBus;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.msgpack.type.ValueFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityDetailJobsTest {
    /**
     * Account identifiers for three users.
     */
    private static final String A = "13800000001", B = "13800000002", C = "13800000003";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /** Creates an activity as the signed-in user, straight on the server; times are offsets in seconds from now. */
    private String create(String title, long start, long end, JSONObject extra) throws Exception {
        // Whole seconds; start and end are added to this, so create(t, -3600, 3600, null) makes an
        // activity that began an hour ago.
        long now = System.currentTimeMillis() / 1000;
        // Defaults include two tags, a fee of 30 with fee_type 2, eight places, a visible phone
        // and joining open since a minute ago.
        JSONObject in = new JSONObject().put("title", title).put("description", "desc " + title)
                .put("address", "三里屯").put("poi_address", "朝阳区三里屯路19号").put("tags", new JSONArray().put("运动").put("户外"))
                .put("start_time", now + start).put("end_time", now + end).put("join_open_time", now - 60)
                .put("max_participants", 8).put("fee_type", 2).put("fee_value", 30).put("need_sign_in", true)
                .put("public_visible", true).put("mobile_visible", true).put("join_open", true)
                .put("longitude", 116.455).put("latitude", 39.937);
        // Keys of extra replace the defaults, e.g. max_participants 2.
        if (extra != null) for (java.util.Iterator<String> it = extra.keys(); it.hasNext(); ) {
            String k = it.next();
            in.put(k, extra.get(k));
        }
        return TestSupport.send("POST", "activity", in).getString("activity_id");
    }

    private ActivityDetailActivity open(Intent intent, String title) {
        ActivityDetailActivity a = Robolectric.buildActivity(ActivityDetailActivity.class, intent).setup().get();
        // Returns once the title is bound, that is, once the activity has loaded, or after the 10
        // s wait.
        waitText(a, R.id.activity_title, title);
        return a;
    }

    /** Answers the latest confirm dialog with OK. */
    private static void confirm() {
        // The join, quit and rating actions ask for confirmation before they send anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static void waitToast(final String text) {
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // Only the latest toast is compared.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }, 10000);
    }

    /** A plain request (no sign-in), as a browser sends it; returns the page. */
    private static String browse(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            // Writing a body turns the request into a POST; without a form it stays a GET.
            c.setDoOutput(true);
            c.getOutputStream().write(form.getBytes("UTF-8"));
        }
        assertEquals(200, c.getResponseCode());
        // The \A delimiter matches only at the start of input, so next() returns the whole page as
        // one token.
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** Starts the screen the given one asked for, with its intent. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // Consumes the next intent the screen started and checks its target before building that
        // screen.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** Taps a cell of a grid, as a finger does. */
    private static void tap(GridView grid, int position) {
        // Builds the cell's view and passes the adapter id, as a tap would.
        grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, grid.getAdapter().getItemId(position));
    }

    private static Intent detail(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityDetailActivity.class)
                .putExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID, id);
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void waitText(final android.app.Activity a, final int id, final String expected) {
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                View v = a.findViewById(id);
                // Null-safe, so the wait goes on while the view is absent.
                return v != null && expected.equals(((TextView) v).getText().toString());
            }
        }, 10000);
    }

    @Test
    public void j23_viewDetailFromTheListsAndCallTheOrganiser() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("周末羽毛球", 3600, 7200, null);
        TestSupport.signIn(B, "Bob");
        // Bob joins, so the activity is on his signed-up list.
        TestSupport.send("POST", "activity/" + id + "/joins", new JSONObject());

        // a row of the signed-up list
        ActivityContainerActivity list = Robolectric.buildActivity(ActivityContainerActivity.class,
                new Intent(app, ActivityContainerActivity.class).putExtra("type", "OngoingActivityFragment")).setup().get();
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // Waits for the first activity row past the header rows.
                return row(rows) >= 0;
            }
        }, 10000);
        rows.performItemClick(rows.getAdapter().getView(row(rows), null, rows), row(rows), 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        ActivityDetailActivity a = open(intent, "周末羽毛球");
        assertEquals("报名中", text(a, R.id.activityStatusLabel));
        assertEquals("朝阳区三里屯路19号", text(a, R.id.pointDetail));
        assertEquals("每人30元", text(a, R.id.activity_fee));
        // 2 joined, the creator Alice plus Bob; nobody follows yet.
        assertEquals("2人报名  0人感兴趣", text(a, R.id.activity_join_count));
        // The two tags given by create.
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.activity_tags)).getChildCount());
        assertEquals(2, ((ViewGroup) a.findViewById(R.id.player_list)).getChildCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.joinedImageView).getVisibility());
        // create sets mobile_visible, and the organiser's number is shown.
        assertEquals("13800000001", text(a, R.id.user_phoneNum));
        a.findViewById(R.id.phoneLinearLayout).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL opens the dialer with a tel: URI and places no call.
        assertEquals("tel:13800000001", dial.getDataString());

        // opened again from the cache, as nearby and friends open it (with the row's version)
        open(detail(id).putExtra("activity_version", "null"), "周末羽毛球");
        // a chat session opens the discussion board page
        ActivityDetailActivity chat = Robolectric.buildActivity(ActivityDetailActivity.class,
                detail(id).putExtra("menu_index", 1)).setup().get();
        // Gives the board segment 100 ms to bind the title on its own view.
        TestSupport.settle(100);
        assertEquals("周末羽毛球", text(chat, R.id.activityTitleTextView));
    }

    @Test
    public void j24_openFromALink() throws Exception {
        // Resolving through the package manager checks that the manifest routes this link to the
        // detail screen.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garvino://activites/activity?id=x"));
        assertEquals(ActivityDetailActivity.class.getName(),
                app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // not bound yet: to the welcome screen
        ActivityDetailActivity a = Robolectric.buildActivity(ActivityDetailActivity.class, link).setup().get();
        // With nobody signed in, the screen forwards to the welcome screen.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signIn(A, "Alice");
        String id = create("读书会", 3600, 7200, null);
        // The same intent, now with the real id and a signed-in user.
        link.setData(Uri.parse("garvino://activites/activity?id=" + id));
        open(link, "读书会");
    }

    @Test
    public void j25_joinAndQuitWithTheServersRefusals() throws Exception {
        TestSupport.signIn(A, "Alice");
        // Two places: the creator takes one, so Bob's join fills the activity.
        String id = create("夜跑", 3600, 7200, new JSONObject().put("max_participants", 2));
        TestSupport.signIn(C, "Carol");
        // Carol's screen is opened before Bob joins, so it still offers joining and her later tap
        // reaches the server.
        ActivityDetailActivity carol = open(detail(id), "夜跑");
        TestSupport.signIn(B, "Bob");
        ActivityDetailActivity bob = open(detail(id), "夜跑");
        bob.findViewById(R.id.join_button).performClick();
        confirm();
        waitText(bob, R.id.activity_join_count, "2人报名  0人感兴趣");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.joinedImageView).getVisibility());
        // Once Bob has joined, the join row is hidden and the joined badge is shown.
        assertEquals(View.GONE, bob.findViewById(R.id.join_button_row).getVisibility());

        // Carol is signed in again, so her older screen now acts as her.
        TestSupport.signIn(C, "Carol");
        carol.findViewById(R.id.join_button).performClick();
        confirm();
        // The server's refusal for the full activity shows as a toast.
        waitToast("活动满员，再看看其他活动");

        TestSupport.signIn(B, "Bob");
        // Quit sits in the options menu; clickMenuItem returns true when the item was handled.
        assertTrue(shadowOf(bob).clickMenuItem(R.id.action_quit));
        confirm();
        waitText(bob, R.id.activity_join_count, "1人报名  0人感兴趣");
        assertEquals(View.VISIBLE, bob.findViewById(R.id.join_button_row).getVisibility());

        TestSupport.signIn(A, "Alice");
        // The creator closes joining straight on the server.
        TestSupport.send("PUT", "activity/" + id, new JSONObject().put("join_open", false));
        TestSupport.signIn(C, "Carol");
        carol.findViewById(R.id.join_button).performClick();
        confirm();
        waitToast("活动已经关闭");
        // The refusal also updates the status label on Carol's open screen.
        waitText(carol, R.id.activityStatusLabel, "报名已关闭");
    }

    @Test
    public void j26_followAndUnfollowFromTheDetailAndTheFollowedList() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("观鸟", 3600, 7200, null);
        TestSupport.signIn(B, "Bob");
        ActivityDetailActivity a = open(detail(id), "观鸟");
        ImageView fav = (ImageView) a.findViewById(R.id.favImageView);
        fav.performClick();
        waitText(a, R.id.activity_join_count, "1人报名  1人感兴趣");
        TestSupport.settle(1000); // the page reloads the activity after each change, as a user waits for it
        fav.performClick();
        waitText(a, R.id.activity_join_count, "1人报名  0人感兴趣");
        TestSupport.settle(1000);
        fav.performClick();
        waitText(a, R.id.activity_join_count, "1人报名  1人感兴趣");

        final ActivityContainerActivity list = Robolectric.buildActivity(ActivityContainerActivity.class,
                new Intent(app, ActivityContainerActivity.class).putExtra("type", "FollowedActivityFragment")).setup().get();
        final ListView rows = (ListView) list.findViewById(android.R.id.list);
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return row(rows) >= 0;
            }
        }, 10000);
        View row = rows.getAdapter().getView(row(rows), null, rows);
        assertEquals("观鸟", ((TextView) row.findViewById(R.id.activity_list_title)).getText().toString());
        // Unfollowing from the followed list takes the row away.
        row.findViewById(R.id.intrestedImageButton).performClick();
        // Waits until no activity row remains.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return row(rows) < 0;
            }
        }, 10000);
    }

    @Test
    public void j26_leavingTheDetailAndItsFollowStateAndFailure() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("观星", 3600, 7200, null);
        TestSupport.signIn(B, "Bob");
        // Bob follows before the screen opens, so the icon shows the chosen state.
        TestSupport.send("POST", "me/activity/follow", new JSONObject().put("activity_id", id));
        ActivityController<ActivityDetailActivity> left = Robolectric.buildActivity(ActivityDetailActivity.class, detail(id)).setup();
        // Kept so the fragment can be checked after the screen is destroyed.
        Fragment page = left.get().getSupportFragmentManager().getFragments().get(0);
        left.pause().stop().destroy();
        // Checked right after destroy, with no wait.
        assertFalse(EventBus.getDefault().isRegistered(page));

        ActivityDetailActivity a = open(detail(id), "观星");
        ImageView fav = (ImageView) a.findViewById(R.id.favImageView);
        assertEquals(R.drawable.ui_fav_choosen, shadowOf(fav.getDrawable()).getCreatedFromResId());
        // From here on the unfollow request fails, as the toast asserted below shows.
        TestSupport.outOfReach("serverUrl");
        fav.performClick();
        waitToast("取消关注失败");
        // After the failure the icon is enabled again, so the user can retry.
        assertTrue(fav.isEnabled());
    }

    /** The position of the first activity row of a list (past its header rows), or -1. */
    private static int row(ListView rows) {
        // Stops at the first Map item; a null adapter or no such item gives -1.
        for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
            if (rows.getAdapter().getItem(i) instanceof java.util.Map) return i;
        }
        return -1;
    }

    @Test
    public void j27_shareFromTheDetailPage() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("露营", 3600, 7200, null);
        ActivityDetailActivity a = open(detail(id), "露营");
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_share));
        // Picks the first entry of the share dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        SocializeEntity shared = UMSocialService.getLastShare();
        assertEquals("露营", shared.title);
        // The shared link is the server URL plus activity/<id>/shared.
        assertEquals(Root.getInstance().getServerUrl() + "activity/" + id + "/shared", shared.targetUrl);
        // Fetched without sign-in; the page must carry the title as a heading.
        assertTrue(browse(shared.targetUrl, null).contains("<h1>露营</h1>"));
    }

    @Test
    public void j28_seeTheLocationOnTheMapFromTheDetailAndFromAPafun() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("桌游", 3600, 7200, null);
        ActivityDetailActivity a = open(detail(id), "桌游");
        a.findViewById(R.id.staticAddressImageView).performClick();
        ActivityDetailAddress map = next(a, ActivityDetailAddress.class);
        // The coordinates passed to create.
        assertMapAt(map, 116.455, 39.937);

        // Built by hand; covers and actions are set to empty lists, not left unset.
        PafunActivityModel pafun = new PafunActivityModel();
        pafun.setTitle("奥森夜跑");
        pafun.setTags(java.util.Arrays.asList("运动"));
        pafun.setCovers(new java.util.ArrayList<String>());
        pafun.setAddress("奥林匹克森林公园南门");
        pafun.setPoiAddress("北京市朝阳区科荟路33号");
        pafun.setLongitude(116.3975);
        pafun.setLatitude(40.0194);
        pafun.setActions(new java.util.ArrayList<String>());
        PaFunDetailActivity p = Robolectric.buildActivity(PaFunDetailActivity.class,
                new Intent(app, PaFunDetailActivity.class).putExtra("pa_fun_activity_model", pafun)).setup().get();
        p.findViewById(R.id.mapViewLinearLayout).performClick();
        assertMapAt(next(p, ActivityDetailAddress.class), 116.3975, 40.0194);
    }

    private static void assertMapAt(android.app.Activity map, double lng, double lat) {
        com.baidu.mapapi.map.MapStatus at = ((MapView) map.findViewById(R.id.mapView)).getMap().getMapStatus();
        // Coordinates are compared with a 1e-9 tolerance; the zoom must be exactly 18.
        assertEquals(lng, at.target.longitude, 1e-9);
        assertEquals(lat, at.target.latitude, 1e-9);
        assertEquals(18f, at.zoom, 0);
    }

    /** Opens the joiners of the activity from its detail page. */
    private ActivityJoinsActivity joiners(String id, String title) {
        ActivityDetailActivity a = open(detail(id), title);
        a.findViewById(R.id.player_list).performClick();
        ActivityJoinsActivity joins = next(a, ActivityJoinsActivity.class);
        TestSupport.settle(500); // the joiners are reloaded on resume
        return joins;
    }

    @Test
    public void j29_seeTheJoinersAndOpenAMemberOrAGuest() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("烘焙课", 3600, 7200, null);
        long bob = TestSupport.signIn(B, "Bob");
        TestSupport.send("POST", "activity/" + id + "/joins", new JSONObject());
        // A guest signs up through the public shared page with a name and contact, without an
        // account.
        assertTrue(browse(Root.getInstance().getServerUrl() + "activity/" + id + "/shared", "name=Guest&contact=13912345678")
                .contains("报名成功"));

        final ActivityJoinsActivity joins = joiners(id, "烘焙课");
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // 3 cells: the creator, Bob and the guest.
                return joins.mGridView.getAdapter().getCount() == 3;
            }
        }, 10000);
        tap(joins.mGridView, 1);
        // Cell 1 is Bob; his user id goes as a string extra.
        assertEquals(String.valueOf(bob), shadowOf(joins).getNextStartedActivity().getStringExtra("id"));
        // A guest's avatar URL is built on the server URL.
        assertTrue(((JoinerModel) joins.mGridView.getAdapter().getItem(2)).getAvatarUrl().startsWith(Root.getInstance().getServerUrl()));
        tap(joins.mGridView, 2);
        AnonymousUserDetailActivity guest = next(joins, AnonymousUserDetailActivity.class);
        // The contact is shown with its middle four digits masked, keeping the first three and the
        // last four.
        assertEquals("139****5678", text(guest, R.id.contactTextView));
    }

    @Test
    public void j30_kickBeforeTheStartAndMarkNoShowsAfterIt() throws Exception {
        TestSupport.signIn(A, "Alice");
        String soon = create("徒步", 3600, 7200, null);
        // soon starts in an hour; begun started an hour ago.
        String begun = create("聚餐", -3600, 3600, null);
        TestSupport.signIn(B, "Bob");
        TestSupport.send("POST", "activity/" + soon + "/joins", new JSONObject());
        TestSupport.send("POST", "activity/" + begun + "/joins", new JSONObject());
        long carol = TestSupport.signIn(C, "Carol");
        TestSupport.send("POST", "activity/" + begun + "/joins", new JSONObject());
        // Carol joins begun and then quits it.
        TestSupport.send("DELETE", "activity/" + begun + "/joins", new JSONObject());

        TestSupport.signIn(A, "Alice");
        final ActivityJoinsActivity joins = joiners(soon, "徒步");
        assertTrue(shadowOf(joins).clickMenuItem(R.id.action_select));
        // Runs the mode's action, id 0, while nothing is selected.
        joins.mMode.getMenu().performIdentifierAction(0, 0);
        assertEquals("请选择将谁踢出活动", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(joins).clickMenuItem(R.id.action_select)); // the click ended the mode
        // In select mode the grid has one cell, Bob's, as the kick below shows.
        assertEquals(1, joins.mGridView.getAdapter().getCount());
        tap(joins.mGridView, 0);
        joins.mMode.getMenu().performIdentifierAction(0, 0);
        waitToast("踢人成功");
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // Both the grid and the model's join list must end up with one entry.
                return joins.mGridView.getAdapter().getCount() == 1 && joins.mActivityModel.getJoinList().size() == 1;
            }
        }, 10000);

        final ActivityJoinsActivity after = joiners(begun, "聚餐");
        assertTrue(shadowOf(after).clickMenuItem(R.id.action_select));
        TestSupport.settle(100);
        // After the start, select mode uses the pinned-section grid.
        GridView grid = after.mPinnedSectionGridView;
        // Four cells; cell 1 is Carol, whose id the no-show list holds below.
        assertEquals(4, grid.getAdapter().getCount());
        tap(grid, 1);
        after.mMode.getMenu().performIdentifierAction(0, 0);
        waitToast("标记鸽子成功");
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return after.mActivityModel.getQuitRatingList().size() == 1;
            }
        }, 10000);
        assertEquals(carol, after.mActivityModel.getQuitRatingList().get(0).longValue());

        TestSupport.signIn(B, "Bob");
        ActivityDetailActivity a = open(detail(soon), "徒步");
        a.findViewById(R.id.join_button).performClick();
        confirm();
        // Bob's new join is refused because Alice kicked him.
        waitToast("抱歉，你被踢出活动，不能再参加此活动");
    }

    @Test
    public void j32_rateAFinishedActivityOnceAndNotAsItsCreator() throws Exception {
        TestSupport.signIn(A, "Alice");
        // In milliseconds, 10 s ahead, matching the end offset of 10 s given to create.
        final long end = System.currentTimeMillis() + 10000;
        String id = create("看展", -3600, 10, null);
        TestSupport.signIn(B, "Bob");
        TestSupport.send("POST", "activity/" + id + "/joins", new JSONObject());
        // Waits until 11 s after now, inside a 15 s limit, so the activity has ended before the
        // detail opens.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return System.currentTimeMillis() > end + 1000;
            }
        }, 15000);

        ActivityDetailActivity a = open(detail(id), "看展");
        // Rating sits on the board segment.
        board(a);
        a.findViewById(R.id.voteUpLinearLayout).performClick();
        confirm();
        // One positive rating after confirming.
        waitText(a, R.id.voteUpTextView, "1个好评");
        a.findViewById(R.id.voteDownLinearLayout).performClick();
        // A second rating is refused in a message dialog, with no confirmation step.
        assertEquals("已经评过,不能再评", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        TestSupport.signIn(A, "Alice");
        ActivityDetailActivity mine = open(detail(id), "看展");
        board(mine);
        mine.findViewById(R.id.voteDownLinearLayout).performClick();
        // The creator may not rate their own activity; the dialog says so and the count stays 0.
        assertEquals("不能自评", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("0个差评", text(mine, R.id.voteDownTextView));
    }

    /** Switches the detail screen to its discussion board segment. */
    private static void board(ActivityDetailActivity a) {
        ViewGroup bar = (ViewGroup) a.getSupportActionBar().getCustomView().findViewById(R.id.action_bar_layout);
        // Child 1 of the action bar's segments is the board.
        bar.getChildAt(1).performClick();
        TestSupport.settle(100);
    }

    /** A board message from someone this phone has not met yet shows once, in its place, under the sender's name; the closed board leaves the bus. */
    @Test
    public void j31_aBoardShowsANewSendersMessageInPlaceUnderTheirName() throws Exception {
        TestSupport.signIn(A, "Alice");
        final String id = create("骑行", 3600, 7200, null);
        // Bob as a peer from ChatJobsTest, able to send board messages as him.
        ChatJobsTest.Peer bob = ChatJobsTest.peer(B, "Bob");
        TestSupport.send("POST", "activity/" + id + "/joins", new JSONObject());
        // Removes Bob's user document from the local cache, so the board has to fetch the sender's
        // name.
        DataManager.sharedInstance(app).getUserDataStorage().database.getExistingDocument(String.valueOf(bob.id)).purge(); // not on Alice's phone
        TestSupport.signIn(A, "Alice");
        ChatJobsTest.startMain();
        ComeOnClient.sharedInstance().sendTextMessageToActivity(id, "几点出发", true);
        // Bob's message targets the activity id.
        bob.say("send_msg2activity", ValueFactory.createRawValue(id), "九点");
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // Two stored: Alice's first message and Bob's.
                return DataManager.sharedInstance(app).getMessageStorage().getActivityChatMessages(id).size() == 2;
            }
        }, 10000);
        ComeOnClient.sharedInstance().sendTextMessageToActivity(id, "好", true);

        ActivityController<ActivityDetailActivity> c = Robolectric.buildActivity(ActivityDetailActivity.class, detail(id)).setup();
        waitText(c.get(), R.id.activity_title, "骑行");
        board(c.get());
        final View list = c.get().findViewById(R.id.listView);
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // Waits until Bob's name is fetched and shown.
                return TestSupport.texts(list).contains("Bob");
            }
        }, 10000);
        // Names and bodies in send order; Bob's message shows once, between Alice's two.
        assertEquals(java.util.Arrays.asList("Alice", "几点出发", "Bob", "九点", "Alice", "好"), TestSupport.texts(list));
        Fragment board = c.get().getSupportFragmentManager().findFragmentByTag(app.getString(R.string.discussion_board));
        c.pause().stop().destroy();
        // The board fragment must have left EventBus after destroy.
        assertFalse(EventBus.getDefault().isRegistered(board));
    }
}
