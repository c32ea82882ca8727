/*
 * Runs the profile, follow, sincerity and invitation flows through MainActivity's Me tab and the
 * person screens against StubServer under Robolectric. TestSupport's signIn signs the device in as
 * a user and returns that user's id, and the last call decides who is signed in, so tests create
 * other users first and then sign in as the acting one. Screens are built from the intents that
 * earlier taps started, and results are handed back with receiveResult. The text, waitText,
 * waitCount and search helpers poll with pump, because profiles, lists and uploads arrive
 * asynchronously and the event bus repaints screens later.
 */
package com.garvino.activites.mainui.personinfo;

import static com.garvino.activites.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvino.activites.MainActivity;
import com.garvino.activites.PersonalInfoRegisterActivity;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.extend.JsonResponseHandler;
import com.garvino.activites.mainui.message.ChatActivity;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SendRequestUtil;
import com.garvino.activites.util.UserAuthManager;
import com.garvino.activites.widget.BottomBar;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The people jobs (J37-J43), run through the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class PersonJobsTest {
    private Application app;

    @Before
    public void setUp() {
        reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static String text(Activity a, int id) {
        // Looking up from the window's decor view gives the same lookup as the View overload, for
        // a whole activity window.
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity a, int id, String expected) {
        waitText(a.getWindow().getDecorView(), id, expected);
    }

    private static void waitText(final View root, final int id, final String expected) {
        pump(new Cond() {
            public boolean ok() {
                // The view may not exist yet, as in a row that has not been built, so null keeps
                // the poll going instead of throwing.
                View v = root.findViewById(id);
                return v != null && expected.equals(((TextView) v).getText().toString());
            }
        }, 10000);
    }

    /** The signed-in user follows another through the app's follow request. */
    private void follow(long userId) {
        // A one-element array lets the anonymous handler tell the poll below that the request
        // finished.
        final boolean[] done = new boolean[1];
        // Sends the follow as the user who is signed in at this moment.
        SendRequestUtil.followOne(userId, new JsonResponseHandler(app, "test") {
            @Override
            public void onFinish() {
                done[0] = true;
            }
        });
        pump(new Cond() {
            public boolean ok() {
                return done[0];
            }
        }, 10000);
    }

    /** The Me tab (bottom slot 4) of the main screen. */
    private View meTab() {
        // A new MainActivity is built on each call, so each tab shows the profile of the user
        // signed in at that time.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomBar) main.findViewById(R.id.ll_bottom_bar)).setSelectedState(4);
        // Idling the main looper runs the fragment transaction that the tab switch posted, so the
        // tag lookup below can find the fragment.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentByTag("personInfoFragment").getView();
    }

    private String createActivity(String title) throws Exception {
        // Times are in seconds: with now = 1000 the activity runs from 4600 to 8200, one to two
        // hours ahead.
        long now = System.currentTimeMillis() / 1000;
        // send posts the JSON as the signed-in user, and the activity_id is taken from the
        // server's reply.
        return send("POST", "activity", new JSONObject().put("title", title).put("start_time", now + 3600)
                .put("end_time", now + 7200).put("public_visible", true)).getString("activity_id");
    }

    @Test
    public void j37_myProfileShowsCounts() throws Exception {
        // 阿甲 is created first and owns one activity; 小乙 then follows 阿甲 and creates a dinner that
        // 阿甲 joins.
        long a = signIn("13700000001", "阿甲");
        createActivity("阿甲的球局");
        signIn("13700000002", "小乙");
        follow(a);
        String dinner = createActivity("小乙的饭局");
        signIn("13700000001", "阿甲");
        send("POST", "activity/" + dinner + "/joins", new JSONObject());
        // Refreshes the cached ongoing list the way the join screen does; the poll waits for both
        // activities, the one started and the one joined.
        ProjectUtil.updateActivityList(app); // as the join screen does
        pump(new Cond() {
            public boolean ok() {
                List<?> l = ActivityDataHandle.handleDataForActivityList(
                        ListDataStorage.getInstance(app).getCacheList(ListDataStorage.ONGOING_ACTIVITY_LIST));
                return l != null && l.size() == 2;
            }
        }, 10000);
        // The Me tab is built only after the cache holds both activities, so its started and
        // joined counts come out as 1 and 1.
        View me = meTab();
        waitText(me, R.id.sincerityTextView, "15"); // 10 for the new profile, 5 for today's sign-in
        // One follower (小乙), and no followees, since 阿甲 follows no one.
        assertEquals("1", text(me, R.id.followerNo));
        assertEquals("0", text(me, R.id.followeeNo));
        assertEquals("0%", text(me, R.id.positiveRateTextView));
        assertEquals("13700000001", text(me, R.id.mobileTextView));
        assertEquals("1", text(me, R.id.startUpNoTextView));
        assertEquals("1", text(me, R.id.signUpNoTextView));
    }

    @Test
    public void j38_editMyProfile() {
        signIn("13700000011", "阿丙");
        View me = meTab();
        me.findViewById(R.id.signatureTextView).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(PersonInfoEditActivity.class.getName(), open.getComponent().getClassName());
        PersonInfoEditActivity edit = Robolectric.buildActivity(PersonInfoEditActivity.class, open).setup().get();
        assertEquals("阿丙", text(edit, R.id.nickNameTextView));

        // nickname: a blank one is refused, a new one is stored and comes back to this screen
        edit.findViewById(R.id.nickNameLinearLayout).performClick();
        ShadowActivity.IntentForResult nick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("阿丙", nick.intent.getStringExtra("nick_name"));
        NickNameEditActivity nickEdit = Robolectric.buildActivity(NickNameEditActivity.class, nick.intent).setup().get();
        ((EditText) nickEdit.findViewById(R.id.nickNameEditText)).setText(" ");
        shadowOf(nickEdit).clickMenuItem(R.id.save_actionbar);
        assertEquals("请输入新的昵称", ShadowToast.getTextOfLatestToast());
        ((EditText) nickEdit.findViewById(R.id.nickNameEditText)).setText("丙丙");
        shadowOf(nickEdit).clickMenuItem(R.id.save_actionbar);
        assertTrue(nickEdit.isFinishing());
        // The editor's result intent is handed back to the edit screen, as the system would do on
        // return.
        shadowOf(edit).receiveResult(nick.intent, Activity.RESULT_OK, shadowOf(nickEdit).getResultIntent());
        assertEquals("丙丙", text(edit, R.id.nickNameTextView));
        // The new nickname also reaches the main screen's action bar title.
        waitText(((MainActivity) me.getContext()).getSupportActionBar().getCustomView(), R.id.titleTextView, "丙丙");

        // signature
        edit.findViewById(R.id.signatureLinearLayout).performClick();
        // The signature editor is also opened for a result and returns the same way.
        ShadowActivity.IntentForResult sign = shadowOf(edit).getNextStartedActivityForResult();
        SignatureEditActivity signEdit = Robolectric.buildActivity(SignatureEditActivity.class, sign.intent).setup().get();
        ((EditText) signEdit.findViewById(R.id.sign_EditText)).setText("周末一起爬山");
        shadowOf(signEdit).clickMenuItem(R.id.save_actionbar);
        shadowOf(edit).receiveResult(sign.intent, Activity.RESULT_OK, shadowOf(signEdit).getResultIntent());
        waitText(me, R.id.signatureTextView, "周末一起爬山"); // the Me tab repaints on the profile update

        // sex, birthday and place
        edit.findViewById(R.id.genderLinearLayout).performClick();
        // Item 1 of the gender dialog is the female choice, stored as "female" in the profile.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        waitText(edit, R.id.genderTextView, "女");
        edit.findViewById(R.id.birthdayLinearLayout).performClick();
        // Idling the looper lets the date dialog show before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months count from zero, so 5 is June and the row shows 1995-06-15.
        picker.updateDate(1995, 5, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(edit, R.id.birthdayTextView, "1995-06-15");
        edit.findViewById(R.id.locationLinearLayout).performClick();
        AlertDialog place = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(place).getView()).setText("北京 朝阳");
        place.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitText(edit, R.id.locationTextView, "北京 朝阳");

        // avatar: picked from the gallery, cropped and uploaded
        edit.findViewById(R.id.avatarLinearLayout).performClick();
        // Item 1 of the avatar dialog picks from the gallery; the picked image URI is then sent to
        // the crop action.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/3")));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop result carries a 256 by 256 bitmap under "data", which the edit screen uploads.
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)));
        final ImageView meAvatar = (ImageView) me.findViewById(R.id.avatarImageView), editAvatar = (ImageView) edit.findViewById(R.id.avatarImageView);
        // Waits until the profile holds the uploaded avatar URL and both avatar views show a
        // bitmap.
        pump(new Cond() {
            public boolean ok() { // the new picture shows on both screens
                return ProjectUtil.getProfile(app).getAvatarUrl().contains("images/avatar/")
                        && meAvatar.getDrawable() instanceof BitmapDrawable && editAvatar.getDrawable() instanceof BitmapDrawable;
            }
        }, 10000);

        UserModel user = ProjectUtil.getProfile(app);
        assertEquals("丙丙", user.getNickName());
        assertEquals("female", user.getGender());
        assertEquals("1995-06-15", DateUtil.formatDate(user.getBirthday()));
    }

    private UserDetailActivity userDetail(long id) {
        // The user id travels as a String extra under "id".
        return Robolectric.buildActivity(UserDetailActivity.class,
                new Intent(app, UserDetailActivity.class).putExtra("id", String.valueOf(id))).setup().get();
    }

    @Test
    public void j39_viewAnotherUserAndSendMessage() {
        long a = signIn("13700000021", "阿丁");
        // 小戊 is signed in last, so this page shows 阿丁 as another user.
        signIn("13700000022", "小戊");
        UserDetailActivity detail = userDetail(a);
        waitText(detail, R.id.genderTextView, "男"); // an unset sex shows as the first gender
        assertEquals("阿丁", text(detail.getSupportActionBar().getCustomView(), R.id.titleTextView));
        // Another user's number is hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.mobileTextView).getVisibility());
        assertEquals("0", text(detail, R.id.followerNo));
        assertEquals("关注", text(detail, R.id.followButton));
        detail.findViewById(R.id.sendMessageButton).performClick();
        Intent chat = shadowOf(detail).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat gets the other user's id as a long; 0 is the fallback when the extra is
        // missing.
        assertEquals(a, chat.getLongExtra("chat_user_id", 0));

        // my own page shows my number and offers no follow
        UserDetailActivity own = userDetail(ProjectUtil.getProfile(app).getUserId());
        // On the page of the signed-in user, the number is shown.
        waitText(own, R.id.mobileTextView, "13700000022");
        assertEquals(View.GONE, own.findViewById(R.id.followButton).getVisibility());
    }

    /** The profile of this user is not there (not set up yet): the message button still opens the chat. */
    @Test
    public void j39_sendMessageBeforeTheProfileIsThere() {
        // bind leaves this number bound with no profile, and getUserId_2 reads its id before the
        // next signIn replaces it.
        bind("13700000023"); // bound, no profile yet
        long a = UserAuthManager.shareUserAuthManager(app).getUserId_2();
        signIn("13700000024", "小己");
        UserDetailActivity detail = userDetail(a);
        detail.findViewById(R.id.sendMessageButton).performClick();
        assertEquals(a, shadowOf(detail).getNextStartedActivity().getLongExtra("chat_user_id", 0));
    }

    /** Closed people pages, and the Me tab of a closed main screen, leave the event bus. */
    @Test
    public void j37_j41_closedPagesLeaveTheBus() {
        long a = signIn("13700000025", "阿庚");
        // The Me fragment is added only after the tab switch and the looper idle below, and it is
        // then looked up by its tag.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomBar) main.get().findViewById(R.id.ll_bottom_bar)).setSelectedState(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment me = main.get().getSupportFragmentManager().findFragmentByTag("personInfoFragment");
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(me));
        // Each person page registers on setup, and each must unregister by the time it is
        // destroyed.
        ActivityController<?>[] pages = {Robolectric.buildActivity(MyFolloweeActivity.class).setup(),
                Robolectric.buildActivity(MyFollowerActivity.class).setup(),
                Robolectric.buildActivity(UserDetailActivity.class, new Intent(app, UserDetailActivity.class).putExtra("id", String.valueOf(a))).setup()};
        for (ActivityController<?> page : pages) {
            page.pause().stop().destroy();
            assertFalse(EventBus.getDefault().isRegistered(page.get()));
        }
    }

    @Test
    public void j40_followUnfollowAndFollowBack() {
        long a = signIn("13700000031", "阿己");
        // 小庚 is signed in last, and so is the one who follows 阿己.
        long b = signIn("13700000032", "小庚");
        UserDetailActivity detail = userDetail(a);
        waitText(detail, R.id.followButton, "关注");
        detail.findViewById(R.id.followButton).performClick();
        waitText(detail, R.id.followButton, "取消关注");
        assertEquals("1", text(detail, R.id.followerNo));
        // Waiting lets the page's profile reload finish before the next tap, so each tap acts on
        // fresh state.
        settle(1000); // the page reloads the profile after each change, as a user waits for it
        detail.findViewById(R.id.followButton).performClick();
        waitText(detail, R.id.followButton, "关注");
        assertEquals("0", text(detail, R.id.followerNo));
        settle(1000);
        detail.findViewById(R.id.followButton).performClick();
        waitText(detail, R.id.followButton, "取消关注");

        // 阿己 follows back from the followers list
        signIn("13700000031", "阿己");
        meTab().findViewById(R.id.followerButton).performClick();
        MyFollowerActivity followers = Robolectric.buildActivity(MyFollowerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) followers.findViewById(R.id.listView);
        pump(new Cond() {
            public boolean ok() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 1;
            }
        }, 10000);
        // A Robolectric ListView builds no row views on its own, so populateItems creates them
        // before getChildAt.
        shadowOf(list).populateItems();
        View row = list.getChildAt(0);
        assertEquals("小庚", text(row, R.id.nickNameTextView));
        final Button back = (Button) row.findViewById(R.id.followButton);
        back.performClick();
        waitText(row, R.id.followButton, "已关注");
        // Once followed back, the row's button stays disabled.
        assertFalse(back.isEnabled());
        pump(new Cond() {
            public boolean ok() {
                // Waits until the stored profile lists the new followee; it keeps followee ids as
                // strings, hence String.valueOf(b).
                return ProjectUtil.getProfile(app).getFollowees().size() == 1;
            }
        }, 10000);
        assertEquals(String.valueOf(b), ProjectUtil.getProfile(app).getFollowees().get(0));
    }

    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a map, and the name shown in the row is under "nickName".
            out.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("nickName"));
        }
        return out;
    }

    private static void waitCount(final ListView list, final int n) {
        pump(new Cond() {
            public boolean ok() {
                // The null check covers the time before the list's adapter is set.
                return list.getAdapter() != null && list.getAdapter().getCount() == n;
            }
        }, 10000);
    }

    private static void search(AddFollowActivity add, String mobile) {
        ((EditText) add.findViewById(R.id.mobileEditText)).setText(mobile);
        // The tip view becoming visible is the signal that the search reply was handled, with or
        // without a match.
        add.findViewById(R.id.searchButton).performClick();
        final View tip = add.findViewById(R.id.tipTextView);
        pump(new Cond() {
            public boolean ok() {
                return tip.getVisibility() == View.VISIBLE;
            }
        }, 10000);
    }

    @Test
    public void j41_followeesByPinYinAndAddFollow() {
        long z = signIn("13700000041", "张三");
        long l = signIn("13700000042", "李四");
        long w = signIn("13700000043", "Wendy");
        signIn("13700000044", "王五");
        // 小辛 is signed in last, and follows three of the four others in an order that is not the
        // listed one.
        signIn("13700000045", "小辛");
        follow(z);
        follow(w);
        follow(l);
        meTab().findViewById(R.id.followeeNo).performClick();
        MyFolloweeActivity followees = Robolectric.buildActivity(MyFolloweeActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = (ListView) followees.findViewById(R.id.listView);
        waitCount(list, 3);
        // Rows are sorted by pinyin: Li, Wendy, Zhang, since L < W < Z.
        assertEquals(Arrays.asList("李四", "Wendy", "张三"), names(list));

        // a row opens the followee's page, offering to unfollow
        shadowOf(list).performItemClick(0);
        // The row tap starts the followee's detail page, which offers to unfollow.
        UserDetailActivity page = Robolectric.buildActivity(UserDetailActivity.class,
                shadowOf(followees).getNextStartedActivity()).setup().get();
        waitText(page, R.id.followButton, "取消关注");

        shadowOf(followees).clickMenuItem(R.id.add_new_follow);
        Intent open = shadowOf(followees).getNextStartedActivity();
        AddFollowActivity add = Robolectric.buildActivity(AddFollowActivity.class, open).setup().get();
        // The spaces in the number are ignored, so the search still finds 13700000044.
        search(add, "137 0000 0044");
        ViewGroup result = (ViewGroup) add.findViewById(R.id.resultLinearLayout);
        assertEquals(1, result.getChildCount());
        assertEquals("王五", text(result.getChildAt(0), R.id.nickNameTextView));
        result.getChildAt(0).findViewById(R.id.followButton).performClick();
        waitText(result, R.id.followButton, "已关注");
        // After 王五 is added the order becomes Li, Wang, Wendy, Zhang, as Wang comes before Wendy
        // (a < e).
        waitCount(list, 4); // the followee list refreshes on the follow
        assertEquals(Arrays.asList("李四", "王五", "Wendy", "张三"), names(list));
    }

    @Test
    public void addFollowAndSignatureSaySoWhenTheServerIsOutOfReach() throws Exception {
        signIn("13700000046", "赵六");
        signIn("13700000047", "钱七");
        // The search runs while the server can still be reached, so a result row exists to tap.
        AddFollowActivity add = Robolectric.buildActivity(AddFollowActivity.class).setup().get();
        search(add, "13700000046");
        // outOfReach, from TestSupport, comes after the search, so only the follow and the
        // signature save meet the unreachable server.
        outOfReach("serverUrl");
        ((ViewGroup) add.findViewById(R.id.resultLinearLayout)).getChildAt(0).findViewById(R.id.followButton).performClick();
        // The wait is 20000, longer than elsewhere, to let the failing request end before the
        // toast is checked.
        pump(new Cond() {
            public boolean ok() {
                return "网络连接不可用，请稍后重试".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
        // The signature editor is built with an empty current signature and saves straight to the
        // server.
        SignatureEditActivity signEdit = Robolectric.buildActivity(SignatureEditActivity.class,
                new Intent().putExtra("signature", "")).setup().get();
        ((EditText) signEdit.findViewById(R.id.sign_EditText)).setText("周末一起爬山");
        shadowOf(signEdit).clickMenuItem(R.id.save_actionbar);
        pump(new Cond() {
            public boolean ok() {
                return "修改签名失败".equals(ShadowToast.getTextOfLatestToast());
            }
        }, 20000);
    }

    /** The camera's photo of an edit screen whose process was killed while the camera was in front is still cropped. */
    @Test
    public void j38_cameraAvatarAfterTheProcessWasKilled() {
        signIn("13700000012", "阿庚");
        // Builds the edit screen with no intent, on its own.
        ActivityController<PersonInfoEditActivity> c = Robolectric.buildActivity(PersonInfoEditActivity.class).setup();
        File photo = new File(app.getCacheDir(), "avatar.jpg");
        // Pretends a camera shot is pending; the save below should put this static path into the
        // saved state.
        PersonalInfoRegisterActivity.cameraFile = photo;
        Bundle state = new Bundle();
        // Saving state between pause and stop follows the order a system kill takes.
        c.pause().saveInstanceState(state).stop().destroy();
        // Nulling the static copy leaves the saved bundle as the only place the path remains.
        PersonalInfoRegisterActivity.cameraFile = null; // the process is killed
        PersonInfoEditActivity edit = Robolectric.buildActivity(PersonInfoEditActivity.class).setup(state).get();
        // The camera result alone, with no data intent, must lead to a crop of the restored file.
        edit.onActivityResult(IntentExtraConst.PHOTOGRAPH, Activity.RESULT_OK, null);
        assertEquals(Uri.fromFile(photo), shadowOf(edit).getNextStartedActivityForResult().intent.getData());
    }

    @Test
    public void j42_sincerityAndInvitationCount() {
        long a = signIn("13700000051", "阿壬");
        // 小癸 is signed in and opens the link that carries 阿壬's id.
        signIn("13700000052", "小癸");
        // 小癸 opens 阿壬's invitation link: 10 for the new profile, 5 for signing in today, 10 for the invitation
        Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("garvino://activites/invitation/reward?id=" + a))).setup();
        pump(new Cond() {
            public boolean ok() {
                // 10 + 5 + 10 = 25 for 小癸 once the invitation reward is counted.
                return ProjectUtil.getProfile(app).getSincerityNo() == 25;
            }
        }, 10000);

        signIn("13700000051", "阿壬");
        View me = meTab();
        // Back as 阿壬, only the 10 for the new profile counts, since this device already took
        // today's sign-in.
        waitText(me, R.id.sincerityTextView, "10"); // this device took today's sign-in already
        me.findViewById(R.id.sincerityLinearLayout).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        MySincerityActivity sincerity = Robolectric.buildActivity(MySincerityActivity.class, open).setup().get();
        assertEquals("10", text(sincerity, R.id.sincerityNoTextView));
        waitText(sincerity, R.id.inviteNoTextView, "1");
        assertEquals(View.GONE, sincerity.findViewById(R.id.rewardTipTextView).getVisibility());
        // The invitation count is also kept in the cache preferences under "inviteNo", defaulting
        // to "0".
        assertEquals("1", ProjectUtil.getCacheSharePre(app).getString("inviteNo", "0"));
    }

    @Test
    public void j43_inviteFriends() throws Exception {
        long a = signIn("13700000061", "阿子");
        // The invitation link is the server's app/invitation page with the inviter's id.
        String link = StubServer.BASE_URL + "app/invitation?id=" + a;
        MySincerityActivity sincerity = Robolectric.buildActivity(MySincerityActivity.class).setup().get();
        sincerity.findViewById(R.id.messageShareTextView).performClick();
        Intent sms = shadowOf(sincerity).getNextStartedActivity();
        // SMS sharing opens an "smsto:" intent whose body ends with the link.
        assertEquals("smsto:", sms.getDataString());
        assertTrue(sms.getStringExtra("sms_body").endsWith(link));
        int[] views = {R.id.wechatShareTextView, R.id.qqShareTextView, R.id.wechatMomentsTextView};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.WEIXIN_CIRCLE};
        // views and platforms pair up by index; each tap must record a share to that platform with
        // the same link.
        for (int i = 0; i < views.length; i++) {
            sincerity.findViewById(views[i]).performClick();
            assertEquals(platforms[i], UMSocialService.getLastShare().platform);
            assertEquals(link, UMSocialService.getLastShare().targetUrl);
        }
        // the link opens the server's invitation page
        Scanner page = new Scanner(new URL(link).openStream(), "UTF-8").useDelimiter("\\A");
        // The server's page names the inviter in its invitation text.
        assertTrue(page.next().contains("阿子 邀请你加入来趴"));

        // a number that is no user's is invited by SMS from the add-follow screen
        AddFollowActivity add = Robolectric.buildActivity(AddFollowActivity.class).setup().get();
        search(add, "13799999999");
        // A number that no user has gives no result rows.
        assertEquals(0, ((ViewGroup) add.findViewById(R.id.resultLinearLayout)).getChildCount());
        // Idling the looper lets the screen finish handling the empty result before the SMS invite
        // is tapped.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        add.findViewById(R.id.messageShareTextView).performClick();
        // The SMS invite goes to the number that was searched, under "address".
        assertEquals("13799999999", shadowOf(add).getNextStartedActivity().getStringExtra("address"));
    }
}
