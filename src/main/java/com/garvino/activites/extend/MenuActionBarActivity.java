/*
 * Runs an activity whose action bar holds one menu per page, each menu showing a fragment in a
 * shared container. A subclass fills pageInfoList in initPageInfoList and gives the container id;
 * initActionBar builds the menus in list order, so menu index i stands for entry i. Selecting a
 * menu sets currentPageIndex and calls onCurrentPageChanged, which creates the chosen fragment on
 * first visit, tagged by its title, shows it and hides the others in one transaction. The friend
 * and discussion board pages commit only for registered users; otherwise the index and the checked
 * menu go back to the page already shown.
 */
package com.garvino.activites.extend;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvino.activites.R;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.util.ActionBarUtil;
import com.garvino.activites.widget.ActionBarMenu;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuActionBarActivity<T extends SherlockFragment> extends SherlockFragmentActivity {

    private static final String Tag = "MenuActionBarActivity";

    protected List<PageInfo> pageInfoList = new ArrayList<PageInfo>();
    /**
     * -1 means not set yet; initActionBar then asks initContentLayoutId.
     */
    protected int contentLayoutId = -1;
    protected int currentPageIndex = -1;
    /** The page that the last committed switch shows. */
    private int shownPageIndex = -1;

    private ActionBarMenuClickListener actionBarMenuClickListener;

    protected void initActionBar(int initPageIndex) {
        initPageInfoList();
        // With no pages no menus or listener are built, so setCurrentPageIndex must not be called.
        if (pageInfoList != null && pageInfoList.size() > 0) {
            if (this.contentLayoutId == -1) {
                this.contentLayoutId = initContentLayoutId();
            }
            int size = pageInfoList.size();
            String[] menuNames = new String[size];
            for (int i = 0; i < size; i++) {
                menuNames[i] = pageInfoList.get(i).title;
            }
            this.actionBarMenuClickListener = new ActionBarMenuClickListener() {
                @Override
                public void onClickMenu(ActionBarMenu menu) {
                    // Clicking the page already selected does nothing.
                    if (menu != null && currentPageIndex != menu.getIndex()) {
                        currentPageIndex = menu.getIndex();
                        onCurrentPageChanged();
                    }
                }
            };
            ActionBarUtil.initMultipleMenusActionBar(this, menuNames, this.actionBarMenuClickListener);
            setCurrentPageIndex(initPageIndex);
        }
    }

    protected void setCurrentPageIndex(int index) {
        // Indexes outside the list are ignored, leaving the current page as it is.
        if (index >= 0 && index < pageInfoList.size()) {
            this.currentPageIndex = index;
            this.actionBarMenuClickListener.check(index);
            this.onCurrentPageChanged();
        }
    }

    protected int getCurrentPageIndex() {
        return this.currentPageIndex;
    }

    protected void onCurrentPageChanged() {
        if (pageInfoList == null) {
            Log.e(Tag, "page info list is null, return");
            return;
        }

        // Clamps the index into the list: with 3 pages, -1 becomes 0 and 5 becomes 2.
        ensurePageIndex();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        for (int i = 0, size = pageInfoList.size(); i < size; i++) {
            PageInfo pageInfo = pageInfoList.get(i);
            // Titles double as fragment tags, so two pages with the same title share one fragment.
            Fragment fragment = fm.findFragmentByTag(pageInfo.title);
            if (fragment == null && i == currentPageIndex) {
                try {
                    // Needs a public no-argument constructor; on failure the error is logged and
                    // the transaction still commits with no fragment for this page.
                    fragment = pageInfo.clazz.newInstance();
                    ft.add(contentLayoutId, fragment, pageInfo.title);
                    ft.show(fragment);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(Tag, "Initial the Fragment error! The Fragment name is " + pageInfo.clazz.getName());
                }
            } else if (fragment != null && i == currentPageIndex) {
                ft.show(fragment);
            } else if (fragment != null && i != currentPageIndex) {
                ft.hide(fragment);
            }
        }
        ImageView friendImageView = (ImageView) getSupportActionBar().getCustomView().findViewById(R.id.friendsImageView);
        // The nearby page hides the friends icon and the friend page shows it; other pages leave
        // it as it is.
        if (pageInfoList.get(this.currentPageIndex).title.equals(getString(R.string.main_nearby))) {
            friendImageView.setVisibility(View.GONE);
        }

        if (pageInfoList.get(this.currentPageIndex).title.equals(getString( R.string.main_friend))) {
            // Returning early skips the commit, so for an unregistered user the menu and
            // currentPageIndex go back to the page still shown, and the next click asks again.
            if (!ComponentUtil.checkRegiseter(this)) {
                backToShownPage();
                return;
            }
            friendImageView.setVisibility(View.VISIBLE);
        }
        // The discussion board page is committed only for registered users; all other pages always
        // commit. For an unregistered user the menu and currentPageIndex go back to the page still
        // shown, as for the friend page, and the next click asks again.
        if (!(pageInfoList.get(this.currentPageIndex).title.equals(getString(R.string.discussion_board)))
            || ComponentUtil.checkRegiseter(this)) {
            ft.commit();
            shownPageIndex = currentPageIndex;
        } else {
            backToShownPage();
        }

    }

    /** Puts currentPageIndex and the checked menu back on the page still shown. */
    private void backToShownPage() {
        currentPageIndex = shownPageIndex;
        actionBarMenuClickListener.check(shownPageIndex);
    }

    /**
     * Fragments are hidden, not removed, so a later page with the same title finds and shows the
     * old fragment instead of creating one.
     */
    protected void clearMenus() {
        ActionBarUtil.clearMenus(this);
        if (pageInfoList != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            for (int i = 0, size = pageInfoList.size(); i < size; i++) {
                PageInfo pageInfo = pageInfoList.get(i);
                Fragment fragment = fm.findFragmentByTag(pageInfo.title);
                if (fragment != null) {
                    ft.hide(fragment);
                }
            }
            ft.commit();
            // A new empty list, so pages added afterwards start from index 0.
            pageInfoList = new ArrayList<PageInfo>();
        }
    }

    protected void ensurePageIndex() {
        if (currentPageIndex < 0) {
            currentPageIndex = 0;
        } else if (currentPageIndex >= pageInfoList.size()) {
            currentPageIndex = pageInfoList.size() - 1;
        }
    }

    /**
     * Creates the list if a subclass set it to null before adding.
     */
    protected void addPageInfo(String title, Class<T> fragmentClazz) {
        if (pageInfoList == null) {
            pageInfoList = new ArrayList<PageInfo>();
        }
        PageInfo pageInfo = new PageInfo(title, fragmentClazz);
        pageInfoList.add(pageInfo);
    }

    protected void addPageInfo(int titleId, Class<T> fragmentClazz) {
        addPageInfo(getResources().getString(titleId), fragmentClazz);
    }

    protected Fragment getFragmentByTitle(String title) {
        return getSupportFragmentManager().findFragmentByTag(title);
    }

    protected Fragment getFragmentByTitle(int titleId) {
        return getFragmentByTitle(getResources().getString(titleId));
    }

    /**
     * Title is both the menu label and the fragment tag; clazz is instantiated lazily on first
     * visit.
     */
    class PageInfo {
        protected String title;
        protected Class<T> clazz;

        PageInfo(String title, Class<T> clazz) {
            this.title = title;
            this.clazz = clazz;
        }
    }

    protected abstract void initPageInfoList();

    protected abstract int initContentLayoutId();
}
