/*
 * Drives the activity-creation screens under Robolectric against a stub HTTP server, then reads
 * the server's JSON to check what each flow stored. Most tests first install a shared draft with
 * draft(), so a single screen can be built directly without walking the whole wizard. Moves
 * between screens are simulated by taking the intent the previous screen started (next, open),
 * building the target from it (start), and handing results back with answer or receiveResult.
 * create() presses the details screen's next step and waits for FinishActivity's intent, whose id
 * the tests then fetch with get(). Rotation tests use recreate(), and process-death tests rebuild
 * screens from a parcelled copy of the saved Bundle made by kept().
 */
package com.garvino.activites.addactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.TestSupport;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.mainui.activity.ActivityDetailFragment;
import com.umeng.socialize.controller.UMSocialService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Creating an activity through the wizard, its options and sharing, and the creator's edit, delete and sign-up switch. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CreateActivityJobsTest {

    /**
     * Runs before every test, so each one starts from the state TestSupport.reset leaves, with an
     * account signed in.
     */
    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("13900000010", "发起人");
    }

    /** J16: from the main screen's add button: labels, time, the current location, title and a cover; the activity is on the server and FinishActivity has its id. */
    @Test
    public void createsAnActivityThroughTheWizard() throws Exception {
        // setup() takes the screen through create, start and resume, so the add button is live and
        // its click records a started intent at once.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.add_button).performClick();
        // next(main) takes the intent the click started, and start() checks that it targets
        // SelectLabelActivity before building it, so a wrong navigation fails here.
        SelectLabelActivity labels = start(SelectLabelActivity.class, next(main));
        ((EditText) labels.findViewById(R.id.addLabelET)).setText("夜跑");
        // The typed label becomes the chosen one that is later read back as tags[0].
        labels.findViewById(R.id.addLabelBtn).performClick();
        shadowOf(labels).clickMenuItem(R.id.addinfo_nextstep);
        SelectTimeActivity time = start(SelectTimeActivity.class, next(labels));
        // The weekly choice is what the server later reports as repeat_type 2.
        time.findViewById(R.id.weeklyCheckedButton).performClick();
        shadowOf(time).clickMenuItem(R.id.addinfo_nextstep);
        SearchAddressActivity address = start(SearchAddressActivity.class, next(time));
        // Choosing the current location moves straight on; its longitude is asserted below as
        // 116.403963, within 1e-6.
        address.findViewById(R.id.localPlace).performClick();
        DetailActivity detail = start(DetailActivity.class, next(address));

        ((EditText) detail.findViewById(R.id.titleEditText)).setText("周五夜跑");
        detail.findViewById(R.id.addCoverImageView).performClick();
        // Item 1 of the cover dialog starts a pick for a result, and the next two lines read that
        // one request from both of Robolectric's started lists.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, shadowOf(detail).getNextStartedActivity().getAction());
        // A real 40x30 JPEG is written to a temp file, so the screen has an image file to read
        // from the returned URI.
        File photo = File.createTempFile("photo", ".jpg");
        FileOutputStream out = new FileOutputStream(photo);
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Answers the pick request with the photo's file: URI as its data.
        shadowOf(detail).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // create() returns the id FinishActivity was started with, which is the server's document
        // id.
        String id = create(detail);
        JSONObject doc = get("activity/" + id);
        assertEquals("周五夜跑", doc.getString("title"));
        assertEquals("夜跑", doc.getJSONArray("tags").getString(0));
        assertEquals(2, doc.getInt("repeat_type"));
        assertEquals(116.403963, doc.getJSONObject("loc").getJSONArray("coordinates").getDouble(0), 1e-6);
        // A final copy is needed because the anonymous Cond below can capture only final locals.
        final String activityId = id;
        // cover_urls is polled rather than asserted at once, because it is checked after create
        // already has the id; it must end up holding exactly the one picked photo.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() throws Exception {
                return get("activity/" + activityId).getJSONArray("cover_urls").length() == 1;
            }
        }, 10000);
    }

    /** J17: a keyword search, a tapped result and the history that remembers it. */
    @Test
    public void picksTheAddressByKeywordSearch() {
        // The draft supplies every field except the address being picked here.
        draft("地址");
        SearchAddressActivity address = Robolectric.buildActivity(SearchAddressActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        ((SearchView) address.findViewById(R.id.addressSearchView)).setQuery("天安门", true);
        ShadowActivity.IntentForResult search = shadowOf(address).getNextStartedActivityForResult();
        final AddressListActivity list = Robolectric.buildActivity(AddressListActivity.class, search.intent).setup().get();
        final ListView results = (ListView) list.findViewById(R.id.addressResultList);
        // Results arrive asynchronously, so the condition waits until the adapter has at least one
        // row.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return results.getAdapter().getCount() > 0;
            }
        }, 5000);
        // Builds the first row's view from the adapter to read its point name, which is matched
        // against the stored address and the history below.
        String name = ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.pointName)).getText().toString();
        // Tapping row 0 sets RESULT_OK and stores the point in the draft.
        results.performItemClick(null, 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The stored map address ends with ':' and the tapped name, so the name is its last
        // colon-separated field.
        assertTrue(ActivityInfoManager.getActivityInfo(list).getMapAddress().endsWith(":" + name));
        // Handing the list's answer back to the search screen makes it move on to DetailActivity.
        shadowOf(address).receiveResult(search.intent, Activity.RESULT_OK, null);
        assertEquals(DetailActivity.class.getName(), next(address).getComponent().getClassName());

        // A fresh search screen with no intent shows the history, whose first row must be the
        // point just chosen.
        SearchAddressActivity again = Robolectric.buildActivity(SearchAddressActivity.class).setup().get();
        ListView history = (ListView) again.findViewById(R.id.addressListView);
        assertEquals(name, ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.pointName)).getText());
    }

    /** J17: the point under the map's centre, taken by the map screen's next step. */
    @Test
    public void picksTheAddressOnTheMap() {
        draft("地图");
        SearchAddressActivity address = Robolectric.buildActivity(SearchAddressActivity.class,
                new Intent(Intent.ACTION_INSERT)).setup().get();
        // The map link starts SelectMapAddressActivity for a result, which open() takes and
        // builds.
        address.findViewById(R.id.gotoMapLayout).performClick();
        SelectMapAddressActivity map = open(address, SelectMapAddressActivity.class);
        // Runs the main looper for 100 ms so the map screen can fill poiTextView before it is
        // read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        String poi = ((TextView) map.findViewById(R.id.poiTextView)).getText().toString();
        shadowOf(map).clickMenuItem(R.id.addinfo_nextstep);
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        // The answer is matched to the request by the intent the map screen was started with.
        shadowOf(address).receiveResult(map.getIntent(), Activity.RESULT_OK, null);
        DetailActivity detail = start(DetailActivity.class, next(address));
        assertEquals("天安门", poi);
        assertEquals(poi, ((TextView) detail.findViewById(R.id.addressTextView)).getText().toString());
    }

    /** J18: people limit, fee (left as free twice), sign-up start and sincerity, each from its screen, reach the server. */
    @Test
    public void setsTheOptionsFromTheirScreens() throws Exception {
        draft("选项");
        // Built with no intent; its rows are filled from the draft.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup().get();

        detail.findViewById(R.id.peopleNoRow).performClick();
        PeopleNoLimitActivity people = open(detail, PeopleNoLimitActivity.class);
        ListView presets = (ListView) people.findViewById(R.id.numListView);
        // Tapping preset position 3 is expected to give the limit of 8 asserted below on the
        // screen and on the server.
        presets.performItemClick(null, 3, 3);
        answer(detail, people);
        // The fee screen is opened and left by back twice without a change; the draft must still
        // be sent with fee_type 1.
        for (int i = 0; i < 2; i++) {
            detail.findViewById(R.id.feeRow).performClick();
            answer(detail, open(detail, FeeLimitActivity.class));
        }
        detail.findViewById(R.id.signUpRow).performClick();
        SignUpTimeActivity signUp = open(detail, SignUpTimeActivity.class);
        // Toggling the switch sets a sign-up start, whose calendar is compared with join_open_time
        // below.
        signUp.findViewById(R.id.startTimeSwitch).performClick();
        answer(detail, signUp);
        detail.findViewById(R.id.sincerityRow).performClick();
        SincerityActivity sincerity = open(detail, SincerityActivity.class);
        ((EditText) sincerity.findViewById(R.id.giveEditText)).setText("2");
        answer(detail, sincerity);
        assertEquals("8", ((TextView) detail.findViewById(R.id.peopleNoTextView)).getText().toString());

        JSONObject doc = get("activity/" + create(detail));
        assertEquals(8, doc.getInt("max_participants"));
        assertEquals(1, doc.getInt("fee_type"));
        assertEquals(2, doc.getInt("sincerity"));
        // join_open_time is stored in the form ActivityInfoManager.formatDate gives for the
        // screen's calendar, compared as a long.
        assertEquals(ActivityInfoManager.formatDate(signUp.calendar.getTime()), doc.getLong("join_open_time"));
    }

    /** The checks of the wizard's screens answer and keep the screen open. */
    @Test
    public void wizardChecksAnswer() {
        SelectLabelActivity labels = Robolectric.buildActivity(SelectLabelActivity.class).setup().get();
        // Adding with an empty field is refused with a toast, and nothing is added.
        labels.findViewById(R.id.addLabelBtn).performClick();
        assertEquals("输入标签为空", ShadowToast.getTextOfLatestToast());
        // Seven labels are added; the seventh goes over the six allowed and gets the limit toast.
        for (String label : Arrays.asList("a", "b", "c", "d", "e", "f", "g")) {
            ((EditText) labels.findViewById(R.id.addLabelET)).setText(label);
            labels.findViewById(R.id.addLabelBtn).performClick();
        }
        assertEquals("标签最多选择数目为六个", ShadowToast.getTextOfLatestToast());

        draft("检查");
        SelectTimeActivity time = Robolectric.buildActivity(SelectTimeActivity.class,
                new Intent().putExtra("source", "DetailActivity")).setup().get();
        // calendar2 is moved two days back; on back the screen then shows the time-error alert and
        // stays open.
        time.calendar2.add(Calendar.DAY_OF_YEAR, -2);
        time.onBackPressed();
        assertFalse(time.isFinishing());
        assertAlert("时间错误");

        FeeLimitActivity fee = Robolectric.buildActivity(FeeLimitActivity.class).setup().get();
        // Charging chosen with no amount entered: back is refused with the amount alert.
        fee.findViewById(R.id.chargeRadioButton).performClick();
        fee.onBackPressed();
        assertFalse(fee.isFinishing());
        assertAlert("金额错误");

        SincerityActivity sincerity = Robolectric.buildActivity(SincerityActivity.class).setup().get();
        ((EditText) sincerity.findViewById(R.id.giveEditText)).setText("1000");
        sincerity.onBackPressed();
        assertFalse(sincerity.isFinishing());
        assertAlert("诚意值");
    }

    /** J19: the new activity's link goes out from FinishActivity, and the link opens its page. */
    @Test
    public void sharesTheNewActivity() throws Exception {
        // The share tests need a real id on the stub server, so the activity is created first.
        draft("分享");
        String id = create(Robolectric.buildActivity(DetailActivity.class).setup().get());
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class,
                new Intent().putExtra(IntentExtraConst.ACTIVITY_ID, id)).setup().get();
        // The moments share hands the share service the stub server's shared-page URL for this id
        // as targetUrl.
        finish.findViewById(R.id.momentsShareTextView).performClick();
        String link = StubServer.BASE_URL + "activity/" + id + "/shared";
        assertEquals(link, UMSocialService.getLastShare().targetUrl);
        // The share made from wechatShareTextView carries the draft title as its title.
        finish.findViewById(R.id.wechatShareTextView).performClick();
        assertEquals("分享", UMSocialService.getLastShare().title);
        // The shared link must be served with 200 by the stub server.
        HttpURLConnection page = (HttpURLConnection) new URL(link).openConnection();
        assertEquals(200, page.getResponseCode());
    }

    /** J20: the creator edits the title from the detail page's menu; the server and the detail page show it. */
    @Test
    public void editsTheActivity() throws Exception {
        draft("旧标题");
        // getActivityInfo with a throwaway Activity reaches the draft just installed; sincerity 3
        // is read back after the edit to show the save kept untouched fields.
        ActivityInfoManager.getActivityInfo(new Activity()).setSincerityNo(3);
        final String id = create(Robolectric.buildActivity(DetailActivity.class).setup().get());
        ActivityDetailActivity page = openDetail(id);
        // The edit item starts the editor with the id in its activityId extra, checked next.
        shadowOf(page).clickMenuItem(R.id.action_edit);
        Intent edit = next(page);
        assertEquals(id, edit.getStringExtra("activityId"));
        EditActivityActivity editor = start(EditActivityActivity.class, edit);
        assertEquals("旧标题", ((EditText) editor.findViewById(R.id.titleEditText)).getText().toString());
        ((EditText) editor.findViewById(R.id.titleEditText)).setText("新标题");
        shadowOf(editor).clickMenuItem(R.id.save_actionbar);
        final TextView title = (TextView) page.findViewById(R.id.activity_title);
        // The detail page's title changes only once the save has taken effect, so the condition
        // waits for the new text.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return title.getText().toString().equals("新标题");
            }
        }, 10000);
        assertTrue(editor.isFinishing());
        assertEquals("新标题", get("activity/" + id).getString("title"));
        // fee_type and sincerity are not touched in the editor and must survive the save.
        assertEquals(1, get("activity/" + id).getInt("fee_type"));
        assertEquals(3, get("activity/" + id).getInt("sincerity"));
    }

    /** J21: the creator deletes the activity after confirming. */
    @Test
    public void deletesTheActivity() throws Exception {
        draft("删除");
        final String id = create(Robolectric.buildActivity(DetailActivity.class).setup().get());
        final ActivityDetailActivity page = openDetail(id);
        shadowOf(page).clickMenuItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The page finishes once the delete is done, so the condition waits for isFinishing.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return page.isFinishing();
            }
        }, 10000);
        // Read by hand because get() would throw on a 404, whose getInputStream fails.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE_URL + "activity/" + id).openConnection();
        assertEquals(404, c.getResponseCode());
    }

    /** J22: the creator closes sign-up and opens it again. */
    @Test
    public void closesAndOpensSignUp() throws Exception {
        draft("报名");
        final String id = create(Robolectric.buildActivity(DetailActivity.class).setup().get());
        ActivityDetailActivity page = openDetail(id);
        // Each menu action is checked by polling the server's join_open flag until it has the
        // expected value.
        shadowOf(page).clickMenuItem(R.id.action_close_join);
        waitForJoinOpen(id, false);
        shadowOf(page).clickMenuItem(R.id.action_open_join);
        waitForJoinOpen(id, true);
    }

    /** The draft's covers and sincerity come through a process killed on the map screen. */
    @Test
    public void keepsTheDraftWhenTheProcessIsKilledOnTheMap() {
        draft("封面");
        // A cover path and a sincerity of 3 are put into the draft, so they must come back after
        // the rebuild.
        ActivityInfoManager.getActivityInfo(new Activity()).setCovers(new ArrayList<String>(Arrays.asList("/sdcard/a.jpg")));
        ActivityInfoManager.getActivityInfo(new Activity()).setSincerityNo(3);
        // The same intent is used for both builds, as a rebuilt screen gets its original intent
        // back.
        Intent intent = new Intent(Intent.ACTION_INSERT);
        Bundle state = new Bundle();
        // State is saved after pause, then the screen is stopped and destroyed, as on the way to
        // being killed.
        Robolectric.buildActivity(SelectMapAddressActivity.class, intent).setup().pause().saveInstanceState(state).stop().destroy();
        // setup(Bundle) rebuilds the screen from only what survived parcelling.
        SelectMapAddressActivity map = Robolectric.buildActivity(SelectMapAddressActivity.class, intent).setup(kept(state)).get();
        // The looper runs 100 ms so the map screen is ready before its next step is pressed.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        shadowOf(map).clickMenuItem(R.id.addinfo_nextstep);
        assertEquals(Arrays.asList("/sdcard/a.jpg"), ActivityInfoManager.getActivityInfo(map).getCovers());
        assertEquals(3, ActivityInfoManager.getActivityInfo(map).getSincerityNo());
    }

    /** The details screen of a process killed while another app was in front comes back with its draft. */
    @Test
    public void keepsTheDetailsWhenTheProcessIsKilled() throws Exception {
        draft("后台");
        Bundle state = new Bundle();
        Robolectric.buildActivity(DetailActivity.class).setup().pause().saveInstanceState(state).stop().destroy();
        // Clearing the manager's draft leaves the saved Bundle as the only source of the details.
        ActivityInfoManager.setActivityInfo(null); // the process is killed
        // The title sent to the server must come from the restored state, since the draft was
        // cleared.
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class).setup(kept(state)).get();
        assertEquals("后台", get("activity/" + create(detail)).getString("title"));
    }

    /** Labels picked and typed before a rotation are still chosen after it; a typed one is dropped when taken out. */
    @Test
    public void keepsTheChosenLabelsOverARotation() {
        // The controller is kept so the same screen can be recreated as on a rotation.
        ActivityController<SelectLabelActivity> c = Robolectric.buildActivity(SelectLabelActivity.class).setup();
        ((EditText) c.get().findViewById(R.id.addLabelET)).setText("夜跑");
        c.get().findViewById(R.id.addLabelBtn).performClick();
        ((GridView) c.get().findViewById(R.id.selectlabel_gridview)).performItemClick(null, 0, 0); // K歌
        // recreate() saves state, destroys the screen and builds a new one from that state.
        SelectLabelActivity labels = c.recreate().get();
        GridView chosen = (GridView) labels.findViewById(R.id.selectlabel_selectedgridview);
        // Both chosen labels, the typed and the picked one, must survive the rebuild.
        assertEquals(2, chosen.getAdapter().getCount());
        chosen.performItemClick(null, 0, 0); // 夜跑
        // After taking out the typed label the selectable grid has 19 entries, so the typed label
        // was dropped rather than added back there.
        assertEquals(19, ((GridView) labels.findViewById(R.id.selectlabel_gridview)).getAdapter().getCount());
    }

    /** The SMS share opens the composer on an smsto: address with the link in the text. */
    @Test
    public void sharesTheActivityBySms() {
        draft("短信");
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class,
                new Intent().putExtra(IntentExtraConst.ACTIVITY_ID, "7")).setup().get();
        finish.findViewById(R.id.messageShareTextView).performClick();
        Intent sms = next(finish);
        // The composer is opened on an smsto: address with no number after it.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").contains("activity/7/shared"));
    }

    /** The sign-up start and switch set before a rotation are what the screen hands back after it. */
    @Test
    public void keepsTheSignUpStartOverARotation() {
        draft("报名时间");
        // The start extra is the text the details screen passes for a sign-up that starts at once.
        ActivityController<SignUpTimeActivity> c = Robolectric.buildActivity(SignUpTimeActivity.class,
                new Intent().putExtra("start", "立即开始")).setup();
        c.get().findViewById(R.id.startTimeSwitch).performClick();
        // The calendar is moved three days on, and its millis are kept to compare after the
        // rebuild.
        c.get().calendar.add(Calendar.DAY_OF_YEAR, 3);
        long picked = c.get().calendar.getTimeInMillis();
        SignUpTimeActivity signUp = c.recreate().get();
        signUp.onBackPressed();
        // After the toggle, start is false, so the default of true would mean the switch was lost;
        // signInTime must carry the millis picked before the rotation.
        assertFalse(shadowOf(signUp).getResultIntent().getBooleanExtra("start", true));
        assertEquals(picked, shadowOf(signUp).getResultIntent().getLongExtra("signInTime", 0));
    }

    /** The times picked before a rotation are the ones stored after it. */
    @Test
    public void keepsThePickedTimesOverARotation() {
        draft("时间");
        ActivityController<SelectTimeActivity> c = Robolectric.buildActivity(SelectTimeActivity.class,
                new Intent().putExtra("source", "DetailActivity")).setup();
        // calendar2 is moved a day past calendar1, so the range stays valid and back stores it
        // instead of raising the time alert.
        c.get().calendar1.add(Calendar.DAY_OF_YEAR, 3);
        c.get().calendar2.add(Calendar.DAY_OF_YEAR, 4);
        long start = c.get().calendar1.getTimeInMillis();
        SelectTimeActivity time = c.recreate().get();
        time.onBackPressed();
        // activityInfo is the screen's draft; its start must be calendar1's millis from before the
        // rotation.
        assertEquals(start, time.activityInfo.getStartTime().getTime());
    }

    /** The fee type picked before a rotation is the one handed back after it. */
    @Test
    public void keepsTheFeeTypeOverARotation() {
        ActivityController<FeeLimitActivity> c = Robolectric.buildActivity(FeeLimitActivity.class,
                new Intent().putExtra("feeLimit", "免费")).setup();
        // The AA choice replaces the initial free fee before the rotation.
        c.get().findViewById(R.id.AARadioButton).performClick();
        FeeLimitActivity fee = c.recreate().get();
        fee.onBackPressed();
        // The result string for AA is "AA:" with nothing after the colon.
        assertEquals("AA:", shadowOf(fee).getResultIntent().getStringExtra("feeLimit"));
    }

    /** A cover whose file is gone is reported and left out; the activity is still created. */
    @Test
    public void createsTheActivityWhenACoverIsGone() {
        draft("封面没了");
        // The path does not exist, so the cover upload must fail while the creation goes on.
        ActivityInfoManager.getActivityInfo(new Activity()).setCovers(new ArrayList<String>(Arrays.asList("/sdcard/gone.jpg")));
        assertNotNull(create(Robolectric.buildActivity(DetailActivity.class).setup().get()));
        // The upload failure is shown as a toast instead of stopping the creation.
        assertTrue(ShadowToast.showedToast("上传图片失败"));
    }

    /** Plus and minus on an emptied people field start again at 1. */
    @Test
    public void stepsThePeopleLimitFromAnEmptyField() {
        PeopleNoLimitActivity people = Robolectric.buildActivity(PeopleNoLimitActivity.class).setup().get();
        EditText field = (EditText) people.findViewById(R.id.peopleNoEditText);
        // Plus on a fresh field gives 1.
        people.findViewById(R.id.plusButton).performClick();
        assertEquals("1", field.getText().toString());
        field.setText("");
        // Minus on an emptied field also gives 1, not an error or a negative count.
        people.findViewById(R.id.minusButton).performClick();
        assertEquals("1", field.getText().toString());
    }

    // ---- helpers

    private static void draft(String title) {
        // Installs a fresh draft with one label, a start one day from now, an end two hours later,
        // an address and the given title, replacing any earlier draft in ActivityInfoManager.
        ActivityInfo info = new ActivityInfo();
        info.setLabelList(new ArrayList<String>(Arrays.asList("桌游")));
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, 1);
        info.setStartTime(c.getTime());
        c.add(Calendar.HOUR, 2);
        info.setEndTime(c.getTime());
        // The address is one colon-separated string whose last field is the place name.
        info.setMapAddress("116.3975:40.0194:北京市朝阳区科荟路33号:奥林匹克森林公园南门");
        info.setTitle(title);
        ActivityInfoManager.setActivityInfo(info);
    }

    /** What the system keeps of a saved state when the process is killed: its parcelled copy. */
    private static Bundle kept(Bundle state) {
        // Writing to a Parcel and reading back from position 0 keeps only what can be parcelled,
        // as after process death; the ActivityInfo class loader lets readBundle rebuild the app's
        // own classes inside it.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        return parcel.readBundle(ActivityInfo.class.getClassLoader());
    }

    /** Sends the details screen's next step and returns the id FinishActivity is opened with. */
    private static String create(final DetailActivity detail) {
        // The next step on the details screen submits the draft, and FinishActivity is started
        // only after that.
        shadowOf(detail).clickMenuItem(R.id.addinfo_nextstep);
        // A one-element array lets the anonymous Cond hand back the intent it finds.
        final Intent[] finish = new Intent[1];
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                // getNextStartedActivity removes the intent it returns, so it is kept here as soon
                // as it appears.
                finish[0] = shadowOf(detail).getNextStartedActivity();
                return finish[0] != null;
            }
        }, 10000);
        // Fails unless the started screen is FinishActivity, for example when the submit was
        // refused.
        assertEquals(FinishActivity.class.getName(), finish[0].getComponent().getClassName());
        return finish[0].getStringExtra(IntentExtraConst.ACTIVITY_ID);
    }

    private static ActivityDetailActivity openDetail(String id) {
        // The id travels under this extra key, unlike the activityId key the edit intent uses.
        final ActivityDetailActivity page = Robolectric.buildActivity(ActivityDetailActivity.class,
                new Intent().putExtra("com.garvino.laipa.activityId", id)).setup().get();
        // the first frame, which builds the options menu
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        final TextView title = (TextView) page.findViewById(R.id.activity_title);
        // Waits until the title is filled, so the activity has been loaded before any menu item is
        // clicked.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() {
                return title.getText().length() > 0;
            }
        }, 10000);
        return page;
    }

    private static void waitForJoinOpen(final String id, final boolean open) {
        // Polls the server until the document's join_open equals the wanted value.
        TestSupport.pump(new TestSupport.Cond() {
            public boolean ok() throws Exception {
                return get("activity/" + id).getBoolean("join_open") == open;
            }
        }, 10000);
    }

    private static <T extends Activity> T start(Class<T> c, Intent intent) {
        // Checks that the intent targets c, then builds that screen through to resumed.
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    private static Intent next(Activity a) {
        // Takes the next started intent off the shadow's list and fails the test when the screen
        // started none.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    /** The screen the caller started for a result. */
    private static <T extends Activity> T open(Activity caller, Class<T> c) {
        // A for-result start is recorded both as a request and as a plain start; taking the plain
        // copy too keeps a later next() from returning this screen.
        Intent intent = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).getNextStartedActivity();
        return start(c, intent);
    }

    /** Leaves the screen by back and hands its result to the caller. */
    private static void answer(Activity caller, Activity screen) {
        // Back lets the screen set its result; the isFinishing check makes sure it was not refused
        // by an alert.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        // The result is delivered against the screen's own intent, which is the request open()
        // took, with the code and data the screen set.
        shadowOf(caller).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private static void assertAlert(String title) {
        // The latest dialog must be showing with the given title; it is dismissed so it no longer
        // shows.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        dialog.dismiss();
    }

    private static JSONObject get(String path) throws Exception {
        // A non-2xx answer makes getInputStream throw, so callers use this only for documents that
        // exist.
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.BASE_URL + path).openConnection();
        InputStream in = c.getInputStream();
        // The \A delimiter makes Scanner return the whole body as one token, read as UTF-8 so
        // Chinese titles compare correctly.
        String body = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        return new JSONObject(body);
    }
}
