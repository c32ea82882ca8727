/*
 * Runs the app's start, phone-binding, registration, main-screen, logout and reward flows under
 * Robolectric against the StubServer. Every test starts from setUp, where reset() clears cached
 * singletons and grants permissions. TestSupport's bind and signIn then give it a bound or
 * registered user before it builds the screen under test. Views are found by their visible text
 * with byText and texts, and network answers are awaited by pump or settle, which idle the main
 * looper. Navigation is checked by popping the next started intent off the application's shadow,
 * so each check consumes the intent it reads.
 */
package com.garvino.activites;

import static com.garvino.activites.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.extend.JsonResponseHandler;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.mainui.discover.FindNearbyFrament;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.CommonUtil;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;
import com.viewpagerindicator.CirclePageIndicator;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The start and account jobs, run through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * The application of the current test, taken after reset so the preferences and
     * started-activity queue read here belong to this test.
     */
    private Application app;

    @Before
    public void setUp() {
        // reset must come first: it nulls the shared client, event bus, Root, auth manager and
        // data stores, so no signed-in user or listener carries over from an earlier test.
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the intent the home screen would send, so WelcomeActivity is started as a
     * MAIN/LAUNCHER launch and not as a bare component start.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
    }

    /**
     * Pops the next started intent and returns its short class name, such as ".MainActivity", or
     * null when nothing was started or there is no component. The queue is popped, so two calls in
     * a row read two different starts.
     */
    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : i.getComponent().getShortClassName();
    }

    @Test
    public void firstLaunchShowsGuidePagesThenStartUseOpensMain() {
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        WelcomeActivity welcome = first.get();
        ViewPager pager = (ViewPager) welcome.findViewById(R.id.newbiePager);
        CirclePageIndicator dots = (CirclePageIndicator) welcome.findViewById(R.id.newbiePagerIndicator);
        assertEquals(4, pager.getAdapter().getCount());
        // Jumps to the last of the four pages without animation and drains the looper so the
        // page-change handling runs; on that page the dot indicator must be hidden.
        pager.setCurrentItem(3, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dots.getVisibility());
        // Each guide button's start is read right after its click, so the bind screen's intent is
        // consumed before the start button's intent is checked.
        byText(pager, "绑定手机号码").performClick();
        assertEquals(".BindPhoneNumberActivity", nextStarted());
        byText(pager, "开始使用").performClick();
        assertEquals(".MainActivity", nextStarted());
        first.pause().stop().destroy(); // the new task clears it
        // the guide pages show once per version: the next launch (not bound) goes straight to main
        ActivityController<WelcomeActivity> again = Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        assertNull(again.get().findViewById(R.id.newbiePager));
        assertEquals(".MainActivity", nextStarted());
    }

    @Test
    public void boundLaunchShowsSplashOneSecondThenMain() {
        signIn("13900000001", "Lily");
        // Marks the guide pages as seen so the launch takes the splash path; without this
        // preference the pager would be shown, as in the first test.
        app.getSharedPreferences("sharedPreferenceOfWelcome", 0).edit().putBoolean("startGuidePages12", true).commit();
        Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        // Setup alone starts nothing: MainActivity is started only after one second of scheduled
        // looper time passes.
        assertNull(nextStarted());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(".MainActivity", nextStarted());
    }

    @Test
    public void boundLaunchWithoutProfileGoesToRegistration() {
        // Binds without giving a nickname, so the server knows the phone but no profile exists,
        // and the splash routes to registration instead of main.
        bind("13900000012");
        app.getSharedPreferences("sharedPreferenceOfWelcome", 0).edit().putBoolean("startGuidePages12", true).commit();
        Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(".PersonalInfoRegisterActivity", nextStarted());
    }

    @Test
    public void bindPhoneWithAreaCodeAndSmsCode() {
        BindPhoneNumberActivity bindScreen = Robolectric.buildActivity(BindPhoneNumberActivity.class).setup().get();
        View root = bindScreen.getWindow().getDecorView();
        EditText phone = (EditText) bindScreen.findViewById(R.id.editText_bindPhone_phoneNum);
        EditText code = (EditText) bindScreen.findViewById(R.id.editText_bindPhone_authCode);
        Button getCode = (Button) bindScreen.findViewById(R.id.buttonAuthCode);
        // With both fields empty the phone is checked before the code, so the phone prompt is the
        // toast shown.
        byText(root, "绑定").performClick();
        assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());
        // Picks the second entry of the area-code list; the SMS lookups below use "852", so they
        // depend on this choice.
        byText(root, "国家/地区区号").performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // 中国香港 +852
        phone.setText("13900000002");
        byText(root, "绑定").performClick();
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        // The button must disable itself at once, before any answer from the server.
        getCode.performClick();
        assertFalse(getCode.isEnabled());
        // The server having a code for this area code and number shows the request went out
        // through the app's client.
        pump(new Cond() {
            public boolean ok() {
                return server().lastSmsCode("852", "13900000002") != null;
            }
        }, 10000);
        // One second of looper time ticks the countdown once, from 60 to 59, which gives the
        // expected button text.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("59s 后重新获取验证码", getCode.getText().toString());
        String sms = server().lastSmsCode("852", "13900000002");
        // Types a code that must differ from the real one: 111111 if the server sent 000000,
        // otherwise 000000.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        byText(root, "绑定").performClick();
        final View decor = root;
        // The rejection is looked for among the screen's visible texts, not among toasts.
        pump(new Cond() {
            public boolean ok() {
                return texts(decor).contains("验证码错误");
            }
        }, 10000);
        code.setText(sms);
        byText(root, "绑定").performClick();
        pump(new Cond() {
            public boolean ok() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        }, 10000);
        assertEquals(".PersonalInfoRegisterActivity", nextStarted());
        assertTrue(UserAuthManager.shareUserAuthManager(app).isPhoneBounded());
        // Sixty more seconds of looper time outlast the countdown, after which the button must be
        // enabled again.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(getCode.isEnabled());
    }

    @Test
    public void bindSaysSoWhenTheServerIsOutOfReach() throws Exception {
        BindPhoneNumberActivity bindScreen = Robolectric.buildActivity(BindPhoneNumberActivity.class).setup().get();
        final View root = bindScreen.getWindow().getDecorView();
        // Only the login URL is redirected, after the screen is built; the assertions below expect
        // both the code request and the bind to fail.
        outOfReach("loginServerUrl");
        ((EditText) bindScreen.findViewById(R.id.editText_bindPhone_phoneNum)).setText("13900000013");
        bindScreen.findViewById(R.id.buttonAuthCode).performClick();
        // The 20-second limits leave time for the connection attempts to fail before the message
        // appears.
        pump(new Cond() {
            public boolean ok() {
                return "获取验证码失败0".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
        ((EditText) bindScreen.findViewById(R.id.editText_bindPhone_authCode)).setText("123456");
        byText(root, "绑定").performClick();
        pump(new Cond() {
            public boolean ok() {
                return texts(root).contains("不能连接到服务器，请检查网络状况");
            }
        }, 20000);
        // Once the error text is shown, the latest dialog the screen opened must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bindOfKnownUserOnNewPhoneLoadsHisListsAndOpensMain() throws Exception {
        // Makes the user look like one on a new phone: sign in to create the user and profile,
        // then drop the auth state, purge the cached profile document and reset the singletons, so
        // the bind must fetch everything from the server.
        long id = signIn("13900000005", "Known");
        UserAuthManager.shareUserAuthManager(app).clear();
        DataManager.sharedInstance(app).getUserDataStorage().database.getExistingDocument(String.valueOf(id)).purge();
        reset();
        // A known user with a nickname goes to MainActivity, not to registration.
        assertEquals(".MainActivity", bind("13900000005").getComponent().getShortClassName());
        assertNotNull(ProjectUtil.getProfile(app));
        // The ongoing-activity list arrives asynchronously after the bind, so it is polled for up
        // to ten seconds.
        pump(new Cond() {
            public boolean ok() {
                return ListDataStorage.getInstance(app).getCacheList(ListDataStorage.ONGOING_ACTIVITY_LIST) != null;
            }
        }, 10000);
    }

    @Test
    public void registerNicknameAndAvatarThenFollowContacts() throws Exception {
        // Creates the registered user Friend on ...04, whose number appears later in the contacts
        // cursor; the fresh number ...03 then has no profile and so opens registration.
        signIn("13900000004", "Friend");
        UserAuthManager.shareUserAuthManager(app).clear();
        reset();
        assertEquals(".PersonalInfoRegisterActivity", bind("13900000003").getComponent().getShortClassName());
        PersonalInfoRegisterActivity reg = Robolectric.buildActivity(PersonalInfoRegisterActivity.class).setup().get();
        ((EditText) reg.findViewById(R.id.editText_input_nickName)).setText("  ");
        reg.findViewById(R.id.confirmRegisterButton).performClick();
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        reg.findViewById(R.id.avatarImageView).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // gallery
        ShadowActivity.IntentForResult pick = shadowOf(reg).getNextStartedActivityForResult();
        // The gallery pick is started for a result with request code 12.
        assertEquals(12, pick.requestCode);
        // Returns an image URI from the gallery; the screen answers by starting a crop intent on
        // it.
        shadowOf(reg).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        ShadowActivity.IntentForResult crop = shadowOf(reg).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        cropped.eraseColor(Color.RED);
        // The crop result carries the avatar bitmap in the "data" extra, as the crop action
        // returns it.
        shadowOf(reg).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        ((EditText) reg.findViewById(R.id.editText_input_nickName)).setText("Momo");
        // Drains the pick and crop requests so the next started intent is the one registration
        // opens.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the picker and crop requests
        }
        reg.findViewById(R.id.confirmRegisterButton).performClick();
        // one looper task at a time, to see the cache at the moment the main screen is asked for
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 10000;
        // The loop stops right after the task that starts the main screen, so the profile check
        // below sees the cache at that moment and not after later tasks; sleeping while idle lets
        // answers from other threads arrive.
        while (shadowOf(app).peekNextStartedActivity() == null) {
            assertTrue(System.currentTimeMillis() < end);
            if (looper.isIdle()) {
                Thread.sleep(20);
            } else {
                looper.runOneTask();
            }
        }
        assertNotNull("profile cached before the main screen opens", ProjectUtil.getProfile(app));
        Intent main = shadowOf(app).getNextStartedActivity();
        // The main-screen intent must carry new_user=true; it is passed unchanged to MainActivity
        // below, where the follow-contacts prompt is expected.
        assertTrue(main.getBooleanExtra("new_user", false));
        UserModel me = ProjectUtil.getProfile(app);
        assertEquals("Momo", me.getNickName());
        // The uploaded avatar must be served from the StubServer's avatar path; the URL itself is
        // the failure message.
        assertTrue(me.getAvatarUrl(), me.getAvatarUrl().startsWith(StubServer.BASE_URL + "images/avatar/"));

        // The first number is Friend's 13900000004 written with +86 and dashes, and the second
        // belongs to no user here; only Friend is expected among the followees.
        final String[] contacts = {"+86 139-0000-0004", "010 5555 1234"};
        // The cursor starts before the first row, moves one row per moveToNext and returns the
        // same number for every column, so whichever column the app reads yields it.
        shadowOf(app.getContentResolver()).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new BaseCursor() {
            int i = -1;

            public boolean moveToNext() {
                return ++i < contacts.length;
            }

            public String getString(int column) {
                return contacts[i];
            }

            public void close() {
            }
        });
        Robolectric.buildActivity(MainActivity.class, main).setup();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("关注您联系人列表中的来趴用户", shadowOf(ask).getMessage().toString());
        // Confirming the prompt must end with Friend in the cached followee list, which is polled
        // for up to 15 seconds.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(new Cond() {
            public boolean ok() {
                Map<String, Object> list = ListDataStorage.getInstance(app).getCacheList(ListDataStorage.FOLLOWEE_LIST);
                return list != null && String.valueOf(list.get("followee_list")).contains("Friend");
            }
        }, 15000);
    }

    /** A rotated main screen saves its window and fragments with the tab, and the old one leaves the event bus. */
    @Test
    public void rotatedMainScreenSavesItsStateAndLeavesTheEventBus() {
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = mc.get();
        Bundle state = new Bundle();
        // The saved state must include the view hierarchy; recreate then destroys the first
        // instance, which must leave the default EventBus while the new instance joins it.
        mc.saveInstanceState(state);
        assertTrue(state.containsKey("android:viewHierarchyState"));
        mc.recreate();
        assertFalse(EventBus.getDefault().isRegistered(before));
        assertTrue(EventBus.getDefault().isRegistered(mc.get()));
    }

    /** The camera avatar: the photo of a process killed while the camera was in front is still cropped, and a crop with no picture keeps the screen. */
    @Test
    public void takesTheAvatarWithTheCamera() {
        // Binding first gives registration a signed-in user.
        bind("13900000013");
        ActivityController<PersonalInfoRegisterActivity> c = Robolectric.buildActivity(PersonalInfoRegisterActivity.class).setup();
        // the file onPhotoGraph opens the camera on (the camera itself can't be started here: the framework's media scan)
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "avatar.jpg");
        // Setting the static directly puts the screen where onPhotoGraph would leave it, holding
        // the camera output file.
        PersonalInfoRegisterActivity.cameraFile = photo;
        Bundle state = new Bundle();
        // State is saved while cameraFile is set, so the path must be carried in the bundle across
        // the restart.
        c.pause().saveInstanceState(state).stop().destroy();
        PersonalInfoRegisterActivity.cameraFile = null; // the process is killed
        PersonalInfoRegisterActivity reg = Robolectric.buildActivity(PersonalInfoRegisterActivity.class).setup(state).get();
        // Request code 11 is the camera's result; with the static now null, the restored screen
        // must take the photo path from the saved state and start the crop on that file.
        reg.onActivityResult(11, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), shadowOf(reg).getNextStartedActivityForResult().intent.getData());
        reg.onActivityResult(13, Activity.RESULT_OK, new Intent()); // a cropper that returns no picture
        assertFalse(reg.isFinishing());
    }

    /**
     * Reads the custom action bar's title view, whose text the test checks per tab.
     */
    private static String title(MainActivity main) {
        return ((TextView) main.getSupportActionBar().getCustomView().findViewById(R.id.titleTextView)).getText().toString();
    }

    /**
     * A fragment counts as shown only if it is added under that tag and visible; hidden or absent
     * ones give false.
     */
    private static boolean shown(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && f.isVisible();
    }

    @Test
    public void bottomBarSwitchesTabsAndBackGoesHome() {
        signIn("13900000008", "Tabby");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View bar = main.findViewById(R.id.ll_bottom_bar);
        // Each tab switch is followed by 200 ms of settling so fragment transactions and their
        // network answers finish.
        settle(200);
        assertTrue(shown(main, "paFunFragmentTag"));
        assertEquals("趴趣", title(main));
        byText(bar, "发现").performClick();
        settle(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.pager_activity).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.linearDetail).getVisibility());
        // Inside the discover tab, fragments are tagged by their tab labels, and the nearby one is
        // shown first.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("附近") instanceof FindNearbyFrament);
        assertTrue(shown(main, "附近"));
        byText(main.getSupportActionBar().getCustomView(), "好友").performClick();
        settle(200);
        assertTrue(shown(main, "好友") && !shown(main, "附近"));
        byText(bar, "消息").performClick();
        settle(200);
        assertTrue(shown(main, "chatSessionFragment") && !shown(main, "paFunFragmentTag"));
        byText(bar, "我").performClick();
        settle(200);
        assertTrue(shown(main, "personInfoFragment") && !shown(main, "chatSessionFragment"));
        assertEquals("Tabby", title(main));
        byText(bar, "趣玩").performClick();
        settle(200);
        assertTrue(shown(main, "paFunFragmentTag") && !shown(main, "personInfoFragment"));
        // Screens the tabs opened are dropped so the next intent read is the one back starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the tabs opened
        }
        main.onBackPressed();
        // Back on the home tab leaves the app by starting the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void logoutFromMeTabReturnsToWelcomeAsAnonymous() throws Exception {
        signIn("13900000006", "Leaving");
        // Creates an activity while still signed in, so its id can be opened after logout as an
        // anonymous user.
        String id = send("POST", "activity", new JSONObject().put("title", "周末聚餐")).getString("activity_id");
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class).setup();
        View bar = mc.get().findViewById(R.id.ll_bottom_bar);
        byText(bar, "我").performClick();
        settle(200);
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what the tabs opened
        }
        mc.get().findViewById(R.id.logoutButton).performClick();
        // Logout must start WelcomeActivity and wipe the bind flag, the cached profile and every
        // entry of the authInfo preferences.
        assertEquals(".WelcomeActivity", nextStarted());
        assertFalse(UserAuthManager.shareUserAuthManager(app).isPhoneBounded());
        assertNull(ProjectUtil.getProfile(app));
        assertEquals("{}", app.getSharedPreferences("authInfo", 0).getAll().toString());
        // nor does the running app keep the key and token to sign requests with
        assertNull(UserAuthManager.shareUserAuthManager(app).getMac_key());
        assertNull(UserAuthManager.shareUserAuthManager(app).getAccess_token());
        mc.pause().stop().destroy();
        // Marking the guides as seen makes the relaunch take the anonymous path straight to
        // MainActivity.
        app.getSharedPreferences("sharedPreferenceOfWelcome", 0).edit().putBoolean("startGuidePages12", true).commit();
        Robolectric.buildActivity(WelcomeActivity.class, launcher()).setup();
        assertEquals(".MainActivity", nextStarted());
        MainActivity anonymous = Robolectric.buildActivity(MainActivity.class).setup().get();
        byText(anonymous.findViewById(R.id.ll_bottom_bar), "我").performClick();
        settle(200);
        // An anonymous tap on the me tab opens binding while the fun tab stays shown.
        assertEquals(".BindPhoneNumberActivity", nextStarted());
        assertTrue(shown(anonymous, "paFunFragmentTag"));
        // 发现 -> 好友 asks to register; back on 附近, 好友 asks again
        byText(anonymous.findViewById(R.id.ll_bottom_bar), "发现").performClick();
        settle(200);
        byText(anonymous.getSupportActionBar().getCustomView(), "好友").performClick();
        assertEquals(".BindPhoneNumberActivity", nextStarted());
        byText(anonymous.getSupportActionBar().getCustomView(), "好友").performClick();
        assertEquals(".BindPhoneNumberActivity", nextStarted());
        // an activity's 讨论区 asks too; back on its details, 讨论区 asks again
        ActivityDetailActivity detail = Robolectric.buildActivity(ActivityDetailActivity.class, new Intent(app, ActivityDetailActivity.class)
                .putExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID, id)).setup().get();
        byText(detail.getSupportActionBar().getCustomView(), "讨论区").performClick();
        assertEquals(".BindPhoneNumberActivity", nextStarted());
        byText(detail.getSupportActionBar().getCustomView(), "讨论区").performClick();
        assertEquals(".BindPhoneNumberActivity", nextStarted());
    }

    @Test
    public void dailySignInRewardsOncePerDay() {
        signIn("13900000009", "Daily");
        // The starting sincerity; the daily sign-in must add exactly 5.
        final int before = ProjectUtil.getProfile(app).getSincerityNo();
        Robolectric.buildActivity(MainActivity.class).setup();
        pump(new Cond() {
            public boolean ok() {
                return ShadowToast.getLatestToast() != null && ProjectUtil.getProfile(app).getSincerityNo() == before + 5;
            }
        }, 10000);
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tipTextView);
        assertEquals("每日签到成功\n诚意值 +5", tip.getText().toString());
        // The date of the last sign-in is stored under signUp in the dataCache preferences, in
        // DateUtil's format.
        assertEquals(DateUtil.formatDate(new Date()), app.getSharedPreferences("dataCache", 0).getString("signUp", ""));
        int toasts = ShadowToast.shownToastCount();
        Robolectric.buildActivity(MainActivity.class).setup();
        settle(1000);
        // A second main screen on the same day must add no toast, judged by the toast count after
        // one second.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void invitationLinkRewardsInviteeAndCountsForInviter() {
        // The inviter is signed in only to obtain a user id, then dropped so a second user can
        // accept the link.
        long inviter = signIn("13900000010", "Inviter");
        UserAuthManager.shareUserAuthManager(app).clear();
        reset();
        signIn("13900000011", "Invitee");
        final int before = ProjectUtil.getProfile(app).getSincerityNo();
        // Records today's sign-in in advance so the daily +5 does not mix with the +10 invitation
        // reward.
        app.getSharedPreferences("dataCache", 0).edit().putString("signUp", DateUtil.formatDate(new Date())).commit();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("garvino://activites/invitation/reward?id=" + inviter));
        // The manifest must route the invitation URI to MainActivity.
        assertEquals(MainActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        ActivityController<MainActivity> mc = Robolectric.buildActivity(MainActivity.class, link).setup();
        pump(new Cond() {
            public boolean ok() {
                return ShadowToast.getLatestToast() != null && ProjectUtil.getProfile(app).getSincerityNo() == before + 10;
            }
        }, 10000);
        TextView tip = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tipTextView);
        assertEquals("您接受了Inviter的邀请\n诚意值 +10", tip.getText().toString());
        int toasts = ShadowToast.shownToastCount();
        // A second invitation link, with id x1, delivered to the running screen must bring no new
        // toast.
        mc.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("garvino://activites/invitation/reward?id=x1")));
        settle(500);
        assertEquals(toasts, ShadowToast.shownToastCount());
        // the inviter counts the invitation
        UserAuthManager.shareUserAuthManager(app).clear();
        reset();
        signIn("13900000010", "Inviter");
        final Object[] count = new Object[1];
        CommonUtil.sendGetRequest("me/invitation/count", null, new JsonResponseHandler(app, "test") {
            @Override
            public void onSuccess(JSONObject response) {
                count[0] = response.opt("invitation_count");
            }
        });
        pump(new Cond() {
            public boolean ok() {
                return count[0] != null;
            }
        }, 10000);
        // Compared as text, so the count matches whether the JSON holds it as a number or a
        // string.
        assertEquals("1", String.valueOf(count[0]));
    }
}
