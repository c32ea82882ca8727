/*
 * Shows one segment of a row of action bar menu items as styled text, and remembers its position
 * (index) and the row's item count (size). onPress and onRelease use those two numbers to pick a
 * single, first, middle or last background, and switch the text between the base color and white.
 * The constructor applies one of them right away.
 */
package com.garvino.activites.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvino.activites.R;
import com.garvino.activites.extend.ActionBarMenuClickListener;

public class ActionBarMenu extends TextView{

	private int index = 0;
	private int size = 0;
	
	public ActionBarMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ActionBarMenu(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressWarnings("deprecation")
	public ActionBarMenu(Context context, String name, int i, int size, ActionBarMenuClickListener lis) {
		super(context);
		
		setIndex(i);
		setSize(size);
		
		setText(name);
		setTextSize(16);
		setTextColor(getResources().getColor(R.color.white));
		setClickable(true);
		setPadding(30, 12, 30, 12);
		
		if (i > 0) {
			onRelease();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.setMargins(-2, 0, 0, 0);
			setLayoutParams(params);
		} else {
			onPress();
		}
		
		if (lis != null) {
			setOnClickListener(lis);
		}
		
	}
	
	public void setIndex(int i) {
		this.index = i;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setSize(int size) {
		this.size = size;
	}
	
	public int getSize() {
		return size;
	}
	
	public void onPress() {
		// A one-item row uses the same drawable whether pressed or released. With size 3, index 0
		// is first, index 2 (size-1) is last and index 1 is middle.
		if (getSize() == 1) {
			setBackgroundResource(R.drawable.action_bar_single_menu);
		} else {
			if (getIndex() == 0) {
				setBackgroundResource(R.drawable.action_bar_first_menu_pressed);
			} else if (getIndex() == getSize()-1) {
				setBackgroundResource(R.drawable.action_bar_last_menu_pressed);
			} else {
				setBackgroundResource(R.drawable.action_bar_middle_menu_pressed);
			}
		}
		setTextColor(getResources().getColor(R.color.base_color));
	}
	
	public void onRelease() {
		if (getSize() == 1) {
			setBackgroundResource(R.drawable.action_bar_single_menu);
		} else {
			if (getIndex() == 0) {
				setBackgroundResource(R.drawable.action_bar_first_menu);
			} else if (getIndex() == getSize()-1) {
				setBackgroundResource(R.drawable.action_bar_last_menu);
			} else {
				setBackgroundResource(R.drawable.action_bar_middle_menu);
			}
		}
		setTextColor(getResources().getColor(R.color.white));
	}
}
