/*
 * Shows one event through two menu-driven pages, details and discussion board, using an event id
 * taken from an intent extra or from a VIEW link. initData runs both on creation and on each new
 * intent. A link launch first needs a bound phone; otherwise the user is sent to WelcomeActivity
 * in a fresh task. When no id can be found, including a link with another path, the screen
 * navigates up to MainActivity.
 */
package com.garvino.activites.mainui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.ViewConfiguration;

import com.actionbarsherlock.view.MenuItem;
import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.WelcomeActivity;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.extend.MenuActionBarActivity;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.SocialApi;
import com.garvino.activites.util.UserAuthManager;

import java.lang.reflect.Field;

public class ActivityDetailActivity extends MenuActionBarActivity
{
    private static final String Tag = "ActivityDetailActivity";
    /**
     * For link launches initData also writes the id under this key, so afterwards the intent
     * carries it the same way on both launch paths.
     */
    public static final String PARAM_KEY_ACTIVITY_ID = "com.garvino.laipa.activityId";

    private String mLaipaActivityId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(Tag, "on create");
        super.onCreate(savedInstanceState);
        initActionBar(0);

        AndroidUtil.setCommonActionBarStyle4Activity(this);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getOverflowMenu();
        setContentView(R.layout.activity_activity_detail);
        Root.getInstance(this);

        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Must come before initData, which reads getIntent(), or the old intent's id would be
        // used.
        setIntent(intent);
        initData();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //dismiss the share board window
        SocialApi.sharedInstance(this).dismissShareBoard();
    }

    private void initData()
    {
        String action = getIntent().getAction();
        if ( Intent.ACTION_VIEW.equals(action)) {
            if( !UserAuthManager.shareUserAuthManager(this).isPhoneBounded()) {
                Intent intent = new Intent(ActivityDetailActivity.this, WelcomeActivity.class);
                // NEW_TASK with CLEAR_TASK leaves WelcomeActivity as the only activity in its
                // task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                return;
            }

            //opened from a link: only the "/activity" path carries an activity id
            Uri uri = Uri.parse(getIntent().getDataString());
            // The path is lower-cased first, so "/Activity" matches too. For a link with path
            // /activity and query id=42, mLaipaActivityId becomes "42".
            if ( uri.getPath().toLowerCase().equals("/activity") ){
                mLaipaActivityId = uri.getQueryParameter("id");
                getIntent().putExtra(PARAM_KEY_ACTIVITY_ID, mLaipaActivityId);
            } else {
                mLaipaActivityId = null;
                upToMainActivity();
                return;
            }
        } else {
            mLaipaActivityId = getIntent().getStringExtra(PARAM_KEY_ACTIVITY_ID);
            //if mLaipaActivityId != null means that getIntent() has the activities information
            currentPageIndex = getIntent().getIntExtra(IntentExtraConst.MENU_INDEX, 0);
            if (currentPageIndex == 1) {
                Log.d(Tag, "go to discussion");
                super.setCurrentPageIndex(1);
            }
        }

        // Also catches an /activity link without an id query parameter, since getQueryParameter
        // then gives null.
        if (mLaipaActivityId == null) {
            upToMainActivity();
        }
    }

    //显示右上角那个overflow图标
    private void getOverflowMenu() {

        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // The field is static, so the config instance passed to setBoolean has no effect. Any
            // failure, such as the field being absent on a platform build, is caught and printed.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void initPageInfoList() {
        // Registration order sets the page indexes: 0 is detail and 1 is the discussion board,
        // which matches menu_index 1.
        addPageInfo(R.string.detail, ActivityDetailFragment.class);
        addPageInfo(R.string.discussion_board, ActivityDiscussionBoardFragment.class);
    }

    @Override
    protected int initContentLayoutId() {
        return R.id.activity_detail_content_layout;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch(item.getItemId())
        {
            case android.R.id.home:
                // A null action means another screen of the app started this one with extras, so
                // home acts like back; a link launch navigates up to MainActivity instead.
                if ( getIntent().getAction() == null) {
                    onBackPressed();
                } else {
                    upToMainActivity();
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * navigate up to MainActivity, clearing the activities above it
     */
    private void upToMainActivity()
    {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes whatever sits above an existing MainActivity instead of stacking a new
        // one on top.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NavUtils.navigateUpTo(this, i);
    }
}
