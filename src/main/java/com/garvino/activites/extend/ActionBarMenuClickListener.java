/*
 * Base click listener for action bar menu views: a click casts the view to ActionBarMenu, marks
 * that menu's index checked across the stored list through ActionBarUtil, then hands the menu to
 * the subclass's onClickMenu; setMenuList must run before any click.
 */
package com.garvino.activites.extend;

import android.view.View;

import com.garvino.activites.util.ActionBarUtil;
import com.garvino.activites.widget.ActionBarMenu;

import java.util.List;

public abstract class ActionBarMenuClickListener implements View.OnClickListener {

    private List<ActionBarMenu> menuList;

    public void setMenuList(List<ActionBarMenu> menuList) {
        this.menuList = menuList;
    }

    abstract public void onClickMenu(ActionBarMenu menu);

    @Override
    public void onClick(View view) {
        ActionBarMenu menu = (ActionBarMenu) view;
        check(menu.getIndex());
        onClickMenu(menu);
    }

    public void check(int index) {
        // Out-of-range indexes, such as -1, leave the checked menu unchanged.
        if (index >= 0 && index < menuList.size()) {
            ActionBarUtil.switchMenu4MultipleMenusActionBar(menuList, index);
        }
    }
}
