/*
 * Sets up a Sherlock action bar whose only content is a custom layout holding one ActionBarMenu
 * per name, and switches which of those menus is pressed. initMultipleMenusActionBar installs the
 * layout before calling addMenus, because addMenus reads that same custom view. clearMenus empties
 * the menu row of whatever custom view is set. The listener receives the built menu list, and
 * switchMenu4MultipleMenusActionBar presses one entry of such a list and releases the rest.
 */
package com.garvino.activites.util;

import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.garvino.activites.R;
import com.garvino.activites.extend.ActionBarMenuClickListener;
import com.garvino.activites.mainui.personinfo.MyFolloweeActivity;
import com.garvino.activites.widget.ActionBarMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * ActionBar工具类
 *
 */
public class ActionBarUtil {
	
	private static final String Tag = "ActionBarUtil" ;

	/**
	 * 初始化多按钮的ActionBar
	 */
	public static void initMultipleMenusActionBar(
			final SherlockFragmentActivity activity, String[] names, ActionBarMenuClickListener listener) {
		if (activity != null) {
			ActionBar actionBar = activity.getSupportActionBar();
			if (actionBar != null) {
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
				LayoutInflater inflator = activity.getLayoutInflater();
				// Inflated without a parent; the ActionBar.LayoutParams below supply the layout
				// and centre the view.
				View actionBarView = inflator.inflate(R.layout.actionbar_multiple_menus, null);
				actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(Gravity.CENTER));
				
				// Because the mask equals the flag, only the show-custom bit changes; the calls
				// below turn off logo, home, title and up so the custom view stands alone.
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
				actionBar.setDisplayUseLogoEnabled(false);
				actionBar.setDisplayShowHomeEnabled(false);
				actionBar.setDisplayShowTitleEnabled(false);
				actionBar.setDisplayHomeAsUpEnabled(false);

				actionBar.setDisplayShowCustomEnabled(true);
				
				addMenus(activity, names, listener);
				
			}
		}
	}
	
	/**add menu to ActionBar*/
	private static void addMenus(final SherlockFragmentActivity activity, String[] names, ActionBarMenuClickListener listener){
		// Relies on initMultipleMenusActionBar having set the custom view just before this call.
		View view = activity.getSupportActionBar().getCustomView();
		
		LinearLayout layout = (LinearLayout) view.findViewById(R.id.action_bar_layout);
		List<ActionBarMenu> menuList = new ArrayList<ActionBarMenu>();
		
		final int length = names.length;
		ActionBarMenu menu;
		for(int i = 0 ; i < length ; i++){
			// Each menu is given its own index and the total count.
			menu = new ActionBarMenu(activity, names[i], i, length, listener);
			layout.addView(menu);
			menuList.add(menu);
		}
		
		// names must hold at least two entries, since index 1 is read unconditionally. When the
		// second name equals the main_friend string, the friends icon is shown and opens
		// MyFolloweeActivity on click.
		if(names[1].equals(activity.getString(R.string.main_friend))){
			Log.d(Tag, "i am here");
			ImageView friendsImageView = (ImageView)view.findViewById(R.id.friendsImageView);
			friendsImageView.setVisibility(View.VISIBLE);
			
			friendsImageView.setOnClickListener(new android.view.View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.startActivity(new Intent(activity, MyFolloweeActivity.class));
				}
			});
		}
		
		// Menus are listed in index order, the same index each ActionBarMenu was built with.
		listener.setMenuList(menuList);
	}
	
	/**
	 *	ActionBar menu remove */
	public static void clearMenus(SherlockFragmentActivity activity){
		
		View view = activity.getSupportActionBar().getCustomView();
		if(view != null){
			LinearLayout layout = (LinearLayout) view.findViewById(R.id.action_bar_layout);
			if(layout != null){
				layout.removeAllViews();
			}
		}
		
	}

	/**
	 * 切换多按钮的ActionBar状态
	 * 
	 * @param index
	 */
	public static void switchMenu4MultipleMenusActionBar(List<ActionBarMenu> menuList, int index) {

		if (menuList != null) {
			int size = menuList.size();
			// Needs more than one menu and an index below the size. With three menus and index 1,
			// menu 1 is pressed and menus 0 and 2 are released; index 3 changes nothing, and a
			// negative index releases all of them.
			if (size > 1 && index<size) {
				//重置所有的按钮
				for(int i = 0 ; i < size ; i++){
					ActionBarMenu menu = menuList.get(i);
					if(i == index){
						menu.onPress();
					}
					else{
						menu.onRelease();
					}
				}

			}
		}
	}
	
}
