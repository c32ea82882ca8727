/*
 * Builds action-bar tabs that stay in step with a ViewPager, with subclasses supplying the pager
 * and the list of pages. A subclass calls initTabsActionBar once, after its layout holding the
 * pager exists. Choosing a tab moves the pager through onTabSelected, and swiping the pager
 * selects the matching tab through onPageSelected. The inner adapter creates each page's fragment
 * by reflection from its PageInfo class and records it in fragmentMap under the page title.
 */
package com.garvino.activites.extend;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TabsActionBarActivity extends SherlockFragmentActivity implements ActionBar.TabListener, ViewPager.OnPageChangeListener
{
    protected String tag = "TabsActionBarActivity";
    protected ViewPager viewPager;
    /**
     * Keyed by page title, so pages with the same title overwrite each other; an entry appears
     * only when the adapter creates that page's fragment.
     */
    protected Map<String, Fragment> fragmentMap = new HashMap<String, Fragment>();

    public void initTabsActionBar() {

        viewPager = initViewPager();
        // Only logs and carries on, so the calls further down still need initViewPager to return a
        // real pager.
        if (viewPager == null) {
            Log.e(tag, "Please initial one ViewPager firstly!");
        }

        List<PageInfo> pageInfoList = initPageInfoList();
        // Also only logged: the subclass must return at least one page, because tab 0 is selected
        // below.
        if (pageInfoList == null || pageInfoList.size() <=0 ) {
            Log.e(tag, "Tab list is empty!");
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        // Tabs are added in list order, so a tab's position equals its pager page index, which
        // both listener methods rely on.
        for(PageInfo pageInfo : pageInfoList) {
            actionBar.addTab(actionBar.newTab().setText(pageInfo.title)
                    .setTabListener(this));
        }

        actionBar.selectTab(actionBar.getTabAt(0));


        // Registered after the first tab selection, so that selection cannot call back into
        // onPageSelected.
        viewPager.setOnPageChangeListener(this);
        TabsFragmentPagerAdapter adapter = new TabsFragmentPagerAdapter(getSupportFragmentManager(), pageInfoList);
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        viewPager.setCurrentItem(tab.getPosition(), true);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // When the tab is already selected this reaches onTabReselected, which does nothing, so
        // the two listeners do not keep calling each other.
        getSupportActionBar().selectTab(getSupportActionBar().getTabAt(position));
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    protected abstract ViewPager initViewPager();
    protected abstract List<PageInfo> initPageInfoList();


    /**
     * Not static, so getItem can write into the activity's fragmentMap.
     */
    class TabsFragmentPagerAdapter extends FragmentPagerAdapter
    {
        protected List<PageInfo> pageInfoList = new ArrayList<PageInfo>();

        public TabsFragmentPagerAdapter(FragmentManager fm, List<PageInfo> pageInfoList) {
            super(fm);

            // Replaces the default empty list with the caller's list, held by reference; count and
            // titles follow that list.
            this.pageInfoList = pageInfoList;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            PageInfo pageInfo = pageInfoList.get(position);
            return pageInfo.title;
        }


        @Override
        public Fragment getItem(int position) {

            PageInfo info = pageInfoList.get(position);
            try {
                // The fragment class needs an accessible no-argument constructor; if creation
                // fails the trace is printed and null is returned.
                Fragment fragment = (Fragment) info.clazz.newInstance();
                // FragmentPagerAdapter calls getItem only when the fragment manager has no
                // fragment for that position, so the map holds the instance most recently created.
                fragmentMap.put(info.title, fragment);
                return fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        public int getCount() {
            return pageInfoList.size();
        }
    }

    public class PageInfo<T extends Fragment> {
        String title;
        Class<T> clazz;
        public PageInfo(int titleId, Class<T> clazz) {

            // The title string is resolved here from the outer activity's resources, so a PageInfo
            // can only be built once the activity has its resources.
            this.title = TabsActionBarActivity.this.getResources().getString(titleId);
            this.clazz = clazz;
        }
    }

}
