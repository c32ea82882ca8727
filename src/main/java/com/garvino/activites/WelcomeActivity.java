/*
 * Decides what each launch shows first. On the first launch of each app version it shows a
 * swipeable guide of three images plus a final start page. Otherwise, if a phone number is bound,
 * it shows a splash for a second and then opens MainActivity when cached user data yields a user,
 * or PersonalInfoRegisterActivity when it does not. With no bound phone it goes straight to
 * MainActivity. A static reference stops a second welcome screen from running while one is alive,
 * and Root is set up first so later screens have their server URLs.
 */
package com.garvino.activites;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.UserDataHandle;
import com.garvino.activites.util.UserAuthManager;

import java.util.Map;

public class WelcomeActivity extends Activity {

	public static String Tag = "WelcomeActivity";
    /**
     * Name of the preferences file that stores one "guide shown" flag per app version code.
     */
    private static String PREFERECES_WELCOME = "sharedPreferenceOfWelcome";
    private UserDataStorage userDataStorage;

    private UserModel user;

    /**
     * Set to the running instance. A second WelcomeActivity created while it is set finishes at
     * once.
     */
    private static WelcomeActivity mBeenCreated = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(mBeenCreated != null){
            finish();
            return;
        }

        mBeenCreated = this;

        /*服务器地址*/
        Root.getInstance(this);

        // This call also marks the guide as shown for this version, so it must run once per
        // launch: a second call would return false.
        if(this.isFirstLaunching4CurrentVersion()){

            setContentView(R.layout.activity_welcome_introduce);
            View view = findViewById(R.id.frameLayout);
            final ViewPager mViewPager = (ViewPager) view.findViewById(R.id.newbiePager);
            final CirclePageIndicator mPageIndicator = (CirclePageIndicator) view.findViewById(R.id.newbiePagerIndicator);
            mViewPager.setAdapter(new WelcomePageAdapter());
            mPageIndicator.setViewPager(mViewPager);
            mPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    // Pages run from 0 to 3, and page 3 is the extra start page, where the dot
                    // indicator is hidden.
                    if(position == 3){
                        mPageIndicator.setVisibility(View.GONE);
                    }else{
                        mPageIndicator.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
        } else if (UserAuthManager.shareUserAuthManager(this).isPhoneBounded()) {
            setContentView(R.layout.activity_welcome);

            Handler handler = new Handler();

            // Keeps the splash layout up for one second before choosing main or register, unless
            // the user has left the splash by then.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        startNextActivityWhenBounded();
                    }
                }
            }, 1000);

        }else{

            Log.d(Tag, "go to main, pafun");
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }


    /**
     * Reads the user's record synchronously from the cache by user id, with no load request. The
     * user built from it decides between the main and register screens.
     */
    private void startNextActivityWhenBounded(){


        userDataStorage = DataManager.sharedInstance(this).getUserDataStorage();
        String userid = UserAuthManager.shareUserAuthManager(this).getUserId_2().toString();
        Map<String, Object> user_data = userDataStorage.getCache(userid);

        user = UserDataHandle.getUser(user_data);

        if(user != null) goToMainActivity();
        else{
            goToRegister();
        }

    }

    private void goToRegister(){
        Log.d(Tag, "go to register");
        Intent intent = new Intent(this, PersonalInfoRegisterActivity.class);
        // NEW_TASK with CLEAR_TASK makes the target the only activity in a fresh task, so Back
        // never returns to this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void goToMainActivity(){
        Log.d(Tag, "go to main");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    class WelcomePageAdapter extends PagerAdapter{

        private int contents[] = new int[] { R.drawable.newbie_page_1, R.drawable.newbie_page_2,
                R.drawable.newbie_page_3 };
        /**
         * One slot per page, four in all. Only the three image pages cache their views, so the
         * last slot stays null and the start page is inflated anew each time it is created.
         */
        private ImageView mCachedImageViews[] = new ImageView[contents.length+1];

        public WelcomePageAdapter(){
        }

        @Override
        public int getCount() {
            // Example: three images plus the start page gives 4 pages.
            return contents.length+1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            View view;
            if(position < contents.length) {

                // A cached image view is added back when the pager recreates its page, so it is
                // not built and decoded again.
                view = mCachedImageViews[position];
                if (view == null) {
                    ImageView imageView = new ImageView(WelcomeActivity.this);
                    view = imageView;
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setImageResource(contents[position]);
                    mCachedImageViews[position] = imageView;
                }
                container.addView(view);
            }else{
                // 最后一页在底下增加开始使用按钮
                LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                // Inflated with no parent; the addView below attaches it.
                view = inflater.inflate(R.layout.activity_welcome_start_use, null);

                container.addView(view);// 最后一页由于没有图片，需要手动增加
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes whichever view instantiateItem returned, either a cached image or the start
            // page.
            container.removeView((View) object);
        }
    }

    /**
     * Example: version code 7 uses key "startGuidePages7". The first call finds it false, stores
     * true and returns true. Later calls return false until the version code changes. If the
     * package info cannot be read, the key "startGuidePages0" is used.
     */
    public boolean isFirstLaunching4CurrentVersion() {

        boolean bIsFirstLaunch = false;
        SharedPreferences app_preferences = getSharedPreferences(PREFERECES_WELCOME, MODE_PRIVATE);

        int nVersion = 0;
        PackageManager pkgManager = getApplicationContext().getPackageManager();
        try {
            PackageInfo info = pkgManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            nVersion = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String propertyNam = "startGuidePages" + nVersion;
        bIsFirstLaunch = app_preferences.getBoolean(propertyNam, false);
        if (!bIsFirstLaunch) {
            bIsFirstLaunch = true;
            //---use the editor to save the setting---
            SharedPreferences.Editor editor = app_preferences.edit();
            editor.putBoolean(propertyNam, true);
            editor.apply();
        } else {
            bIsFirstLaunch = false;
        }

        return bIsFirstLaunch;
    }

    public void startUse(View view) {

        // With a bound phone it shows the splash layout and decides at once, without the
        // one-second delay used at launch. Otherwise it opens MainActivity.
        if(UserAuthManager.shareUserAuthManager(this).isPhoneBounded()){
            setContentView(R.layout.activity_welcome);
            startNextActivityWhenBounded();
        }else{
            goToMainActivity();
        }
    }

    public void bindPhoneNumber(View view) {
        // Opens BindPhoneNumberActivity on top of this screen without finishing it.
        Intent intent = new Intent(this, BindPhoneNumberActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume and pause to the Umeng analytics agent, paired with the call in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A duplicate that finished early in onCreate must not clear the reference held for the
        // running instance.
        if(this == mBeenCreated){
            mBeenCreated = null;
        }
    }
}
