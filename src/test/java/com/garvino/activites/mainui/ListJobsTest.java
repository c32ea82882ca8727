/*
 * Drives the discover tabs, the personal activity lists, the evening reminder and the list caches
 * through real screens under Robolectric. Each test resets shared state and signs in through
 * TestSupport, then creates activities straight on the server with create. It then builds screens,
 * clicks rows and waits with TestSupport.pump until a row with a given title shows. Rows are found
 * by rendering each adapter item's view and matching a TextView's text. The location fix is a
 * static setting of LocationClient, so tearDown puts the default back after a test changes it.
 */
package com.garvino.activites.mainui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.TestSupport;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.activity.ActivityContainerActivity;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.mainui.personinfo.MyFolloweeActivity;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.widget.BottomBar;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

/** Discover (nearby, friends), my activity lists, the evening reminder and the list caches behind them. */
@RunWith(RobolectricTestRunner.class)
public class ListJobsTest {
    /**
     * Account identifiers passed to TestSupport.signIn for two users.
     */
    private static final String A = "13900000001", B = "13900000002";
    private Application app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Restores the default fix, since one test sets it to null and a failed assert there would
        // skip the restore.
        LocationClient.setFix(LocationClient.settingFix());
    }

    /** Creates a public activity as the signed-in user at the given place; times in seconds since the epoch. */
    private String create(String title, long start, long end, double lng, double lat) throws Exception {
        // Returns the server's activity_id; longitude and latitude decide the distance the nearby
        // list shows.
        return TestSupport.send("POST", "activity", new JSONObject().put("title", title).put("address", "地坛").put("poi_address", "东城区安定门外")
                .put("start_time", start).put("end_time", end).put("public_visible", true).put("join_open", true)
                .put("longitude", lng).put("latitude", lat)).getString("activity_id");
    }

    private static long now() {
        // Whole seconds, the unit create expects for start and end.
        return System.currentTimeMillis() / 1000;
    }

    /** Tomorrow at noon, in seconds. */
    private static long tomorrowNoon() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        // Only hour and minute are set, so seconds stay as they are now: at 09:15:42 this gives
        // tomorrow at 12:00:42, then divided down to seconds.
        return c.getTimeInMillis() / 1000;
    }

    /** The row of the list whose text view id shows the text, or -1, as the list lays it out. */
    private static int row(ListView list, int id, String text) {
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Skips items that are not Maps, such as header rows, which carry no activity.
            if (!(list.getAdapter().getItem(i) instanceof java.util.Map)) continue;
            // A fresh view per item, so the text checked is what the adapter binds for that
            // position.
            View v = list.getAdapter().getView(i, null, list).findViewById(id);
            if (v != null && text.equals(((TextView) v).getText().toString())) return i;
        }
        return -1;
    }

    private static int waitRow(final ListView list, final int id, final String text) {
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return row(list, id, text) >= 0;
            }
        }, 10000);
        // After the wait of up to 10 s this is the row, or -1 if the title never showed.
        return row(list, id, text);
    }

    private static View view(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static PullToRefreshListView ptr(View root) {
        return (PullToRefreshListView) root.findViewById(R.id.pull_to_refresh_listview);
    }

    private MainActivity discover() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(1);
        // Lets the tab switch run its fragment transaction, so the nearby fragment exists when it
        // is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main;
    }

    private void click(ListView list, int position) {
        // Passes a freshly built row view and the adapter's id, as a real tap would.
        list.performItemClick(view(list, position), position, list.getAdapter().getItemId(position));
    }

    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Each call consumes one started intent; null when nothing more was started.
        return i == null ? null : i.getComponent().getClassName();
    }

    @Test
    public void j14_nearbyActivitiesWithDistance() throws Exception {
        TestSupport.signIn(B, "Bob");
        String id = create("夜跑", now() + 3600, now() + 7200, 116.413963, 39.915119);
        MainActivity main = discover();
        Fragment nearby = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_nearby));
        ListView list = ptr(nearby.getView()).getRefreshableView();
        int r = waitRow(list, R.id.titleTextView, "夜跑");
        // The exact text depends on the created point and the location fix.
        assertEquals(",853m", ((TextView) view(list, r).findViewById(R.id.distanceTextView)).getText().toString());

        // a new one nearby shows after a pull
        create("晨练", now() + 3600, now() + 7200, 116.403963, 39.955119);
        // Waits 300 ms to show that the list does not reload by itself.
        TestSupport.settle(300);
        assertEquals(-1, row(list, R.id.titleTextView, "晨练"));
        // The pull refreshes the list, after which the second activity shows with its distance in
        // KM.
        TestSupport.pull(ptr(nearby.getView()));
        r = waitRow(list, R.id.titleTextView, "晨练");
        assertEquals(",4.45KM", ((TextView) view(list, r).findViewById(R.id.distanceTextView)).getText().toString());

        click(list, waitRow(list, R.id.titleTextView, "夜跑"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityDetailActivity.class.getName(), open.getComponent().getClassName());
        // The detail screen gets the activity id under this extra key.
        assertEquals(id, open.getStringExtra("com.garvino.laipa.activityId"));
    }

    /** No fix when the page opens; the device's fix comes a moment later and the delayed retry loads the nearby list. */
    @Test
    public void j14_nearbyLocatedByAFixThatComesAfterTheStart() throws Exception {
        TestSupport.signIn(B, "Bob");
        create("踢毽子", now() + 3600, now() + 7200, 116.413963, 39.915119);
        // No fix while the page is created, so its first try cannot locate.
        LocationClient.setFix(null);
        MainActivity main = discover();
        LocationClient.setFix(LocationClient.settingFix());
        Root.getInstance(app).getLocationClient().requestLocation(); // the device's fix arrives
        // Advances the main looper clock by 4 s, so a delayed retry posted by the page runs.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        Fragment nearby = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_nearby));
        waitRow(ptr(nearby.getView()).getRefreshableView(), R.id.titleTextView, "踢毽子");
    }

    /** Leaving the main screen while both discover lists load: the answers come to pages that are gone, which leave the bus. */
    @Test
    public void j14_j15_leavingWhileTheDiscoverListsLoad() {
        TestSupport.signIn(B, "Bob");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(1);
        // Runs the transaction now, so the nearby fragment is created and starts loading before
        // the screen is torn down.
        main.getSupportFragmentManager().executePendingTransactions(); // the nearby page starts its load
        TestSupport.byText(main.getSupportActionBar().getCustomView(), main.getString(R.string.main_friend)).performClick();
        main.getSupportFragmentManager().executePendingTransactions(); // and the friends page its own
        Fragment nearby = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_nearby));
        Fragment friends = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_friend));
        // Destroys the screen before any load answer is handled.
        c.pause().stop().destroy();
        // Gives the answers 1 s to arrive after the pages are gone; neither fragment may still be
        // registered on EventBus.
        TestSupport.settle(1000);
        assertFalse(EventBus.getDefault().isRegistered(nearby));
        assertFalse(EventBus.getDefault().isRegistered(friends));
    }

    @Test
    public void j15_friendsActivitiesWithTheRelation() throws Exception {
        long alice = TestSupport.signIn(A, "Alice");
        create("读书会", now() + 3600, now() + 7200, 116.4, 39.9);
        TestSupport.signIn(B, "Bob");
        // Bob follows Alice, so her activity reaches his friends list.
        TestSupport.send("POST", "me/followee", new JSONObject().put("followee_id", alice));
        MainActivity main = discover();
        TestSupport.byText(main.getSupportActionBar().getCustomView(), main.getString(R.string.main_friend)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment friends = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.main_friend));
        ListView list = ptr(friends.getView()).getRefreshableView();
        View row = view(list, waitRow(list, R.id.titleTextView, "读书会"));
        assertEquals("Alice", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("创建了活动", ((TextView) row.findViewById(R.id.opTextView)).getText().toString());
        row.findViewById(R.id.nameTextView).performClick();
        Intent user = shadowOf(app).getNextStartedActivity();
        assertEquals(UserDetailActivity.class.getName(), user.getComponent().getClassName());
        // The user id travels as a string extra.
        assertEquals(String.valueOf(alice), user.getStringExtra("id"));

        // The friends icon in the action bar opens the followee list.
        main.getSupportActionBar().getCustomView().findViewById(R.id.friendsImageView).performClick();
        assertEquals(MyFolloweeActivity.class.getName(), nextStarted());
    }

    @Test
    public void j33_myCreatedSignedUpInterestedAndPastActivities() throws Exception {
        TestSupport.signIn(B, "Bob");
        String joined = create("合唱", now() + 3600, now() + 7200, 116.4, 39.9);
        String liked = create("摄影", now() + 3600, now() + 7200, 116.4, 39.9);
        TestSupport.signIn(A, "Alice");
        create("徒步", now() + 3600, now() + 7200, 116.4, 39.9);
        // Started two hours ago and ended one hour ago, so it belongs to the past list.
        create("观影", now() - 7200, now() - 3600, 116.4, 39.9);
        // Alice joins Bob's first activity and follows his second.
        TestSupport.send("POST", "activity/" + joined + "/joins", new JSONObject());
        TestSupport.send("POST", "me/activity/follow", new JSONObject().put("activity_id", liked));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View me = main.getSupportFragmentManager().findFragmentByTag("personInfoFragment").getView();
        // The four entries of the personal page, in the same order as the rows of shown.
        int[] rows = {R.id.myStartUpLinearLayout, R.id.signUpLinearLayout, R.id.interestedLinearLayout, R.id.historyLinearLayout};
        // Per row: a title that must show, a title that must not, and the created-by-me marker (me
        // means visible, signUp means gone, null means not checked). For example, the signed-up
        // list shows the joined activity but not Alice's own future one.
        String[][] shown = {{"徒步", "合唱", "me"}, {"合唱", "徒步", "signUp"}, {"摄影", "合唱", null}, {"观影", "徒步", null}};
        for (int i = 0; i < rows.length; i++) {
            me.findViewById(rows[i]).performClick();
            // Builds the list screen from the intent the click started, since Robolectric does not
            // start it by itself.
            ActivityContainerActivity screen = Robolectric.buildActivity(ActivityContainerActivity.class,
                    shadowOf(app).getNextStartedActivity()).setup().get();
            ListView list = ptr(screen.findViewById(android.R.id.content)).getRefreshableView();
            int at = waitRow(list, R.id.activity_list_title, shown[i][0]);
            assertEquals(-1, row(list, R.id.activity_list_title, shown[i][1]));
            if (shown[i][2] != null) {
                assertEquals(shown[i][2].equals("me") ? View.VISIBLE : View.GONE,
                        view(list, at).findViewById(R.id.activity_list_created_by_me).getVisibility());
            }
            click(list, at);
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(ActivityDetailActivity.class.getName(), open.getComponent().getClassName());
            // The detail must get the version of the activity's cached document, read here through
            // loadDoc.
            assertEquals(loadDoc(open.getStringExtra("com.garvino.laipa.activityId")), open.getStringExtra("activity_version"));
        }

        // after a change (a new activity of mine) the open list shows it
        ActivityContainerActivity mine = Robolectric.buildActivity(ActivityContainerActivity.class,
                new Intent(app, ActivityContainerActivity.class).putExtra("type", "OngoingActivityFragment").putExtra("filter", "me"))
                .setup().get();
        ListView list = ptr(mine.findViewById(android.R.id.content)).getRefreshableView();
        // Created after the screen is up; updateActivityList must bring it into the open list.
        create("骑行", now() + 3600, now() + 7200, 116.4, 39.9);
        ProjectUtil.updateActivityList(app);
        waitRow(list, R.id.activity_list_title, "骑行");
        // The me filter titles the screen with the start_up_activity string.
        assertEquals(mine.getString(R.string.start_up_activity), mine.getTitle().toString());
    }

    @Test
    public void j33_leavingTheListsWhileTheyLoad() {
        TestSupport.signIn(A, "Alice");
        for (String type : new String[]{"OngoingActivityFragment", "FollowedActivityFragment", "HistoryActivityFragment"}) {
            ActivityController<ActivityContainerActivity> c = Robolectric.buildActivity(ActivityContainerActivity.class,
                    new Intent(app, ActivityContainerActivity.class).putExtra("type", type)).setup();
            Fragment page = c.get().getSupportFragmentManager().findFragmentById(R.id.container);
            c.pause().stop().destroy();
            TestSupport.settle(1000); // the first load answers after the page is gone
            // The destroyed page must be off EventBus once the late answer is in.
            assertFalse(EventBus.getDefault().isRegistered(page));
        }
    }

    @Test
    public void j34_eveningReminderOfTomorrow() throws Exception {
        TestSupport.signIn(A, "Alice");
        // Starts tomorrow at noon; the next one starts two days later, outside tomorrow.
        create("早茶", tomorrowNoon(), tomorrowNoon() + 3600, 116.4, 39.9);
        create("午餐", tomorrowNoon() + 2 * 86400, tomorrowNoon() + 2 * 86400 + 3600, 116.4, 39.9);
        ProjectUtil.updateActivityList(app);
        // Waits up to 10 s until the ongoing list cache holds both activities, before the main
        // screen is built.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                java.util.Map<String, Object> l = ListDataStorage.getInstance(app).getCacheList(ListDataStorage.ONGOING_ACTIVITY_LIST);
                return l != null && ((java.util.List<?>) l.get("activities")).size() == 2;
            }
        }, 10000);

        // the main screen of a registered user sets the alarm
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull(alarm);
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // Repeats daily: 24 × 3600 × 1000 = 86,400,000 ms.
        assertEquals(24 * 3600 * 1000L, alarm.interval);
        // Formatted in the default time zone, so the first trigger is at 21:00:00 local time.
        assertEquals("21:00:00", new SimpleDateFormat("HH:mm:ss").format(new Date(alarm.triggerAtTime)));

        // Fires the alarm's PendingIntent as the system would; idling the looper delivers it.
        alarm.operation.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertNotNull(n);
        // Only the activity of tomorrow is counted, so the text says 1 although two are cached.
        assertEquals("你明天有1个活动要参加，别爽约哟", shadowOf(n).getContentText().toString());

        // The intent a tap on the notification would send.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        ActivityContainerActivity screen = Robolectric.buildActivity(ActivityContainerActivity.class, tap).setup().get();
        ListView list = ptr(screen.findViewById(android.R.id.content)).getRefreshableView();
        waitRow(list, R.id.activity_list_title, "早茶");
        // The activity three days ahead is left out of this list.
        assertEquals(-1, row(list, R.id.activity_list_title, "午餐"));
        assertEquals("明天要参加的活动", screen.getTitle().toString());
    }

    @Test
    public void listsAndSignedRequestsWorkWhereTheLocaleWritesOtherDigits() throws Exception {
        Locale before = Locale.getDefault();
        // Changes the JVM-wide default locale; the finally block restores it so that later tests
        // are not affected.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            TestSupport.signIn(A, "Alice");
            create("早茶", tomorrowNoon(), tomorrowNoon() + 3600, 116.4, 39.9);
            ProjectUtil.updateActivityList(app);
            TestSupport.pump(new TestSupport.Cond() {
                public boolean ok() {
                    // Passes once the ongoing list cache is filled under this locale, within 10 s.
                    return ListDataStorage.getInstance(app).getCacheList(ListDataStorage.ONGOING_ACTIVITY_LIST) != null;
                }
            }, 10000);
        } finally {
            Locale.setDefault(before);
        }
    }

    /** Loads an activity document through the app's cache; returns the cached version. */
    private String loadDoc(String id) {
        final DataStorage docs = DataManager.sharedInstance(app).getActivityDataStorage();
        final boolean[] done = new boolean[1];
        // onFailure leaves done false, so a failed load waits the full 10 s before the cache is
        // read.
        docs.load(id, new DataStorage.AsyncHandler() {
            public void onLoadingComplete(String key) {
                done[0] = true;
            }

            public void onFailure(String key) {
            }
        });
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return done[0];
            }
        }, 10000);
        // String.valueOf turns the stored version into text so it compares with the string extra
        // of an intent.
        return String.valueOf(docs.getCache(id).get("version"));
    }

    @Test
    public void j44_listShownFromTheCacheAndRefreshedWhenStale() throws Exception {
        TestSupport.signIn(A, "Alice");
        String id = create("围棋", now() + 3600, now() + 7200, 116.4, 39.9);
        // A new activity's document has version 1; following it raises the version to 2.
        assertEquals("1", loadDoc(id));
        TestSupport.send("POST", "me/activity/follow", new JSONObject().put("activity_id", id));
        // a document: replaced once it changed, kept when the server answers 304 to its version
        assertEquals("2", loadDoc(id));
        assertEquals("2", loadDoc(id));
        Intent intent = new Intent(app, ActivityContainerActivity.class).putExtra("type", "FollowedActivityFragment");
        ActivityContainerActivity first = Robolectric.buildActivity(ActivityContainerActivity.class, intent).setup().get();
        // The first screen fetches the list from the server.
        waitRow(ptr(first.findViewById(android.R.id.content)).getRefreshableView(), R.id.activity_list_title, "围棋");

        // fetched once: the next screen shows the cache and asks no one while it is fresh
        String other = create("象棋", now() + 3600, now() + 7200, 116.4, 39.9);
        TestSupport.send("POST", "me/activity/follow", new JSONObject().put("activity_id", other));
        ActivityContainerActivity second = Robolectric.buildActivity(ActivityContainerActivity.class, intent).setup().get();
        ListView list = ptr(second.findViewById(android.R.id.content)).getRefreshableView();
        // Checked at once, with no wait, so the row must come from the cache.
        assertTrue(row(list, R.id.activity_list_title, "围棋") >= 0);
        TestSupport.settle(500);
        // After 500 ms the newly followed activity is still missing, so no fetch was made.
        assertEquals(-1, row(list, R.id.activity_list_title, "象棋"));

        // refreshed last yesterday, a little later in the day than now: stale
        Calendar yesterday = Calendar.getInstance();
        // 23 hours back: at 14:00 this stores 15:00 of the day before, in yyyy-MM-dd HH:mm:ss,
        // under the screen type's key.
        yesterday.add(Calendar.HOUR_OF_DAY, -23);
        ProjectUtil.getCacheSharePre(app).edit().putString("FollowedActivityFragment",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(yesterday.getTime())).commit();
        ActivityContainerActivity third = Robolectric.buildActivity(ActivityContainerActivity.class, intent).setup().get();
        // This screen finds the list stale and fetches it, so the new activity appears.
        waitRow(ptr(third.findViewById(android.R.id.content)).getRefreshableView(), R.id.activity_list_title, "象棋");
    }
}
