/*
 * Drives the PaFun tab of MainActivity and the screens it opens (ChooseCityActivity,
 * PaFunDetailActivity, ActivityDetailAddress and the DetailActivity step of the create wizard)
 * against StubServer under Robolectric. The device position comes from LocationClient.setFix,
 * which each test sets before it builds MainActivity, or before it calls requestLocation when the
 * fix should come later; tearDown puts the settingFix default back. The helpers read the
 * pull-to-refresh list's adapter and poll with pump until the expected titles appear in order,
 * because the lists load asynchronously. openDetail turns a row title into a list position and
 * returns the detail activity built from the intent that the tap started.
 */
package com.garvino.activites.mainui.pafun;

import static com.garvino.activites.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.addactivity.ActivityInfo;
import com.garvino.activites.addactivity.ActivityInfoManager;
import com.garvino.activites.addactivity.DetailActivity;
import com.garvino.activites.addactivity.FinishActivity;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.mainui.activity.ActivityDetailAddress;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.util.MapUtil;
import com.garvino.activites.util.ProjectUtil;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import de.greenrobot.event.EventBus;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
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
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** The pafun jobs: a city's suggested activities, choosing the city, a template's detail, votes and creating from a template. */
@RunWith(RobolectricTestRunner.class)
public class PaFunJobsTest {
    /**
     * The city name, the "289" city code and the street given here are what
     * listsThePafunsOfTheLocatedCity and the relocation in
     * choosesTheCityWhenNotLocatedThenRelocates later read back from the header and the cache
     * preferences.
     */
    private static final BDLocation SHANGHAI = new BDLocation(31.2304, 121.4737, "上海市", "289", "黄浦区", "南京东路", "上海市黄浦区南京东路");
    private Application app;

    @Before
    public void setUp() {
        // Runs TestSupport's reset first in every test, before the application is fetched and any
        // screen is built.
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // setFix is static, so a null or other-city fix left by one test would otherwise reach the
        // next; this restores the default fix that openAt(LocationClient.settingFix()) relies on.
        LocationClient.setFix(LocationClient.settingFix());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static ListView list(Activity main) {
        // The pull-to-refresh widget wraps the real ListView; its adapter counts header and footer
        // rows as well as the data rows.
        return ((PullToRefreshListView) main.findViewById(R.id.pull_to_refresh_listview)).getRefreshableView();
    }

    /** Titles of the pafun rows. */
    private static List<String> titles(Activity main) {
        ListView list = list(main);
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        // The null check on the adapter makes a list that has no adapter yet give an empty list,
        // so waitTitles keeps polling instead of throwing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            Object row = adapter.getItem(i); // null: the headers and footers
            // Each data row is a map; String.valueOf turns a missing title into "null" rather than
            // failing.
            if (row != null) out.add(String.valueOf(((java.util.Map<?, ?>) row).get("title")));
        }
        return out;
    }

    private static void waitTitles(final Activity main, final String... expected) {
        // List equality needs the same titles in the same order, so this also checks the server's
        // order; if they never match, pump gives up after its 15000 limit.
        pump(new Cond() {
            public boolean ok() {
                return titles(main).equals(Arrays.asList(expected));
            }
        }, 15000);
    }

    /** Opens the main screen (PaFun tab) located at the fix and waits for its list. */
    private static MainActivity openAt(BDLocation fix, String... titles) {
        LocationClient.setFix(fix);
        // setup() runs the activity through its create, start and resume steps, which start
        // location and the list request with the fix set just above.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitTitles(main, titles);
        return main;
    }

    private static boolean loaded(String url) {
        // An image counts as loaded once ImageLoader's memory cache holds a bitmap, at any size,
        // under that exact URI.
        return !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty();
    }

    /** Taps the pafun row of the given title; returns the detail screen it opens. */
    private PaFunDetailActivity openDetail(MainActivity main, String title) {
        // Example: with the titles 奥森夜跑, 后海划船 and 798 看展 and one header view, 后海划船 sits at adapter
        // position 1 + 1 = 2. An unknown title gives indexOf -1, which lands on a header row.
        int i = titles(main).indexOf(title) + list(main).getHeaderViewsCount(); // rows follow the headers
        // The row view is passed as null; the click listener gets position and id both set to i.
        list(main).performItemClick(null, i, i);
        // The start is read from the application's shadow, which records activities started from
        // the fragment as well as from the activity.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PaFunDetailActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PaFunDetailActivity.class, intent).setup().get();
    }

    /** J9: the located city's suggested activities, from the server's city list and that city's pafun list. */
    @Test
    public void listsThePafunsOfTheLocatedCity() {
        MainActivity main = openAt(SHANGHAI, "滨江骑行", "外滩夜景摄影");
        assertEquals("上海市", text(main, R.id.cityNameTextView));
        assertEquals("南京东路", text(main, R.id.streetTextView));
        // The no-data panel stays hidden once the located city has rows.
        assertEquals(View.GONE, main.findViewById(R.id.noDataLinearLayout).getVisibility());
        // A located city's name cannot be tapped, so the city chooser only opens while the user is
        // not located or when the list falls back to Beijing, as the next test shows.
        assertFalse(main.findViewById(R.id.cityNameTextView).isEnabled());
        // The city code of the fix is kept in the cache preferences under
        // PaFunFragment.Key_CityCode.
        assertEquals("289", ProjectUtil.getCacheSharePre(app).getString(PaFunFragment.Key_CityCode, ""));
    }

    /** A located city without a pafun list falls back to Beijing's list and lets the user choose the city. */
    @Test
    public void cityWithoutListFallsBackToBeijing() {
        // The fix carries the city code "75", for which the server has no list, so the three
        // Beijing rows appear instead.
        MainActivity main = openAt(new BDLocation(30.6586, 104.0648, "成都市", "75", "锦江区", "春熙路", "成都市锦江区春熙路"),
                "奥森夜跑", "后海划船", "798 看展");
        assertEquals("北京市", text(main, R.id.cityNameTextView));
        // The street line then shows a relocate prompt instead of a street name.
        assertEquals("重新定位", text(main, R.id.streetTextView));
        assertTrue(main.findViewById(R.id.cityNameTextView).isEnabled());
    }

    /** J9 check: with no network the list's header tells so. */
    @Test
    public void offlineShowsTheNetworkNotice() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting a null active network makes the connectivity check report that there is no
        // connection before MainActivity is built.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // texts collects the text shown in the list's views, the header row included.
        assertTrue(texts(list(main)).contains("网络不可用，请检查网络设置"));
    }

    /** J10: no fix, so the city is chosen by hand (and the list reloads); then a tap on the street relocates. */
    @Test
    public void choosesTheCityWhenNotLocatedThenRelocates() {
        LocationClient.setFix(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling the main looper for 3 seconds lets the location attempt end without a fix before
        // the not-located state is checked.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, main.findViewById(R.id.noDataLinearLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.chooseCityImageView).getVisibility());
        main.findViewById(R.id.cityNameTextView).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ChooseCityActivity.class.getName(), intent.getComponent().getClassName());
        final ChooseCityActivity chooser = Robolectric.buildActivity(ChooseCityActivity.class, intent).setup().get();
        final ListView cities = (ListView) chooser.findViewById(R.id.cityListView);
        // Waits until the five cities arrive from the server before reading the rows.
        pump(new Cond() {
            public boolean ok() {
                return cities.getAdapter().getCount() == 5;
            }
        }, 10000);
        List<Object> names = new ArrayList<Object>();
        for (int i = 0; i < 5; i++) names.add(cities.getAdapter().getItem(i));
        assertEquals(Arrays.<Object>asList("北京市", "广州市", "杭州市", "上海市", "深圳市"), names);
        // Position 2 is 杭州市 in the order asserted above; picking it finishes the chooser, and the
        // main screen reloads for that city.
        cities.performItemClick(null, 2, 2);
        assertTrue(chooser.isFinishing());
        waitTitles(main, "西湖环湖骑行", "龙井村采茶");
        assertEquals("杭州市", text(main, R.id.cityNameTextView));
        // The stored city code follows the city that was chosen by hand, replacing the located
        // one.
        assertEquals("179", ProjectUtil.getCacheSharePre(app).getString(PaFunFragment.Key_CityCode, ""));

        // The new fix must be in place before the street tap, because that tap asks for location
        // again.
        LocationClient.setFix(SHANGHAI);
        main.findViewById(R.id.streetTextView).performClick();
        waitTitles(main, "滨江骑行", "外滩夜景摄影");
        assertEquals("上海市", text(main, R.id.cityNameTextView));
        assertEquals("南京东路", text(main, R.id.streetTextView));
    }

    /** First launch: the fix comes a moment after the location client started, as a device's does, and still locates. */
    @Test
    public void aFixThatComesAfterTheStartLocates() {
        LocationClient.setFix(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fix is set only after MainActivity has started the client, and requestLocation then
        // delivers it, like a device fix that arrives late.
        LocationClient.setFix(SHANGHAI);
        Root.getInstance(app).getLocationClient().requestLocation(); // the device's fix arrives
        // Two seconds of looper time let the delayed location callback run before the list is
        // awaited.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        waitTitles(main, "滨江骑行", "外滩夜景摄影");
        assertEquals("南京东路", text(main, R.id.streetTextView));
    }

    /** Not located: a pull on the list closes its spinner though nothing can load. */
    @Test
    public void aPullWhileNotLocatedEndsTheSpinner() {
        LocationClient.setFix(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.pull_to_refresh_listview);
        // pull and settle come from TestSupport; 300 is the time given for the refresh callback to
        // end the spinner.
        pull(ptr);
        settle(300);
        assertFalse(ptr.isRefreshing());
    }

    /** Leaving the main screen lets the bus go of the PaFun page. */
    @Test
    public void leavingTheMainScreenReleasesThePafunPage() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment is taken by its tag before destroy, so that it can still be checked against
        // the bus afterwards.
        Fragment pafun = main.get().getSupportFragmentManager().findFragmentByTag("paFunFragmentTag");
        // Destroy must come after pause and stop, in the activity's normal order, for the fragment
        // to unregister there.
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(pafun));
    }

    /** J11: a row opens the template's detail: poster, tags, description, addresses, covers; the map opens the map screen. */
    @Test
    public void opensAPafunDetailAndItsMap() {
        // The default fix lands in Beijing, whose three rows the server lists.
        MainActivity main = openAt(LocationClient.settingFix(), "奥森夜跑", "后海划船", "798 看展");
        final PaFunDetailActivity detail = openDetail(main, "奥森夜跑");
        assertEquals("奥森夜跑", text(detail, R.id.titleTextView));
        assertEquals("运动  跑步", text(detail, R.id.tags_view));
        assertTrue(text(detail, R.id.descriptionTextView).startsWith("奥林匹克森林公园南园环线"));
        assertEquals("奥林匹克森林公园南门", text(detail, R.id.locationTextView));
        assertEquals("北京市朝阳区科荟路33号", text(detail, R.id.detailAddressTextView));
        // The address list has one entry, the template's single address.
        assertEquals(1, ((ListView) detail.findViewById(R.id.listView)).getAdapter().getCount());
        // Longitude 116.3975 and latitude 40.0194 are the template address; the same pair is
        // expected in the map screen's AddressInfoModel below.
        final String mapUrl = MapUtil.getStaticMapImageUrl(116.3975, 40.0194);
        pump(new Cond() { // the poster and the static map arrived from the server
            public boolean ok() {
                return loaded(StubServer.BASE_URL + "images/pafun/1-poster.png") && loaded(mapUrl);
            }
        }, 10000);
        // Tapping the map box starts ActivityDetailAddress with the address under the
        // "addressDetail" extra.
        detail.findViewById(R.id.mapViewLinearLayout).performClick();
        Intent map = shadowOf(detail).getNextStartedActivity();
        assertEquals(ActivityDetailAddress.class.getName(), map.getComponent().getClassName());
        AddressInfoModel address = (AddressInfoModel) map.getSerializableExtra("addressDetail");
        assertEquals(116.3975, address.getLongitude(), 1e-9);
        assertEquals(40.0194, address.getLatitude(), 1e-9);
        // Building the map screen from that intent checks that it sets up without throwing.
        Robolectric.buildActivity(ActivityDetailAddress.class, map).setup();
    }

    /** J12: a vote goes through the registration gate, counts once, and the next list marks it taken. */
    @Test
    public void votesOnceBehindTheRegistrationGate() {
        MainActivity main = openAt(LocationClient.settingFix(), "奥森夜跑", "后海划船", "798 看展");
        PaFunDetailActivity anonymous = openDetail(main, "后海划船");
        // Before signIn, voting yes sends the user to bind a phone number instead of voting.
        anonymous.findViewById(R.id.yesButton).performClick();
        assertEquals("com.garvino.activites.BindPhoneNumberActivity",
                shadowOf(anonymous).getNextStartedActivity().getComponent().getClassName());

        // signIn signs this device in; the main screen built before it is reused to open the
        // detail again.
        signIn("13900000120", "趴友");
        final PaFunDetailActivity detail = openDetail(main, "后海划船");
        detail.findViewById(R.id.yesButton).performClick();
        // The yes button turns disabled only after the server accepted the vote.
        pump(new Cond() {
            public boolean ok() {
                return !detail.findViewById(R.id.yesButton).isEnabled();
            }
        }, 10000);
        assertTrue(detail.findViewById(R.id.noButton).isEnabled());
        // the reloaded list carries the vote: the button starts disabled
        ProjectUtil.getCacheSharePre(app).edit().clear().commit();
        MainActivity again = openAt(LocationClient.settingFix(), "奥森夜跑", "后海划船", "798 看展");
        PaFunDetailActivity reopened = openDetail(again, "后海划船");
        assertFalse(reopened.findViewById(R.id.yesButton).isEnabled());
        assertTrue(reopened.findViewById(R.id.noButton).isEnabled());
    }

    /** J13: "use this template" fills the create wizard's details step with the template's data and creates the activity. */
    @Test
    public void createsAnActivityFromATemplate() throws Exception {
        signIn("13900000121", "模板用户");
        MainActivity main = openAt(LocationClient.settingFix(), "奥森夜跑", "后海划船", "798 看展");
        PaFunDetailActivity detail = openDetail(main, "奥森夜跑");
        // The go button starts the create wizard marked with source "pafun".
        detail.findViewById(R.id.goButton).performClick();
        Intent intent = shadowOf(detail).getNextStartedActivity();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pafun", intent.getStringExtra("source"));
        DetailActivity step = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        assertEquals("周末晚上一起在奥林匹克森林公园跑 5 公里", text(step, R.id.descriptionEditText));
        assertEquals("奥林匹克森林公园南门", text(step, R.id.addressTextView));
        assertEquals("20", text(step, R.id.peopleNoTextView));
        // The labels and the source template id travel in the ActivityInfo held for the wizard
        // rather than in views.
        ActivityInfo info = ActivityInfoManager.getActivityInfo(step);
        assertEquals(Arrays.asList("运动", "跑步"), info.getLabelList());
        assertEquals(1, info.getSourcePafunId());

        ((TextView) step.findViewById(R.id.titleEditText)).setText("周六奥森夜跑");
        // The next-step menu item submits the activity; FinishActivity starts once the server has
        // created it.
        shadowOf(step).clickMenuItem(R.id.addinfo_nextstep);
        // A one-element array lets the anonymous Cond hand the intent it found back to the test.
        final Intent[] finish = new Intent[1];
        pump(new Cond() {
            public boolean ok() {
                // getNextStartedActivity removes the intent it returns, so the assignment keeps
                // the FinishActivity intent that ended the poll.
                return (finish[0] = shadowOf(app).getNextStartedActivity()) != null;
            }
        }, 10000);
        assertEquals(FinishActivity.class.getName(), finish[0].getComponent().getClassName());
        String id = finish[0].getStringExtra(IntentExtraConst.ACTIVITY_ID);
        // Reads the created activity back from the server by its id; the \A delimiter makes next()
        // return the whole response body as one string.
        JSONObject created = new JSONObject(new Scanner(new URL(StubServer.BASE_URL + "activity/" + id).openStream(), "UTF-8").useDelimiter("\\A").next());
        assertEquals("周六奥森夜跑", created.getString("title"));
        // The template's cover image becomes the first cover of the new activity.
        assertEquals(StubServer.BASE_URL + "images/pafun/1.png", created.getJSONArray("cover_urls").getString(0));
    }
}
