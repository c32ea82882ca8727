/*
 * Swaps image resources on buttons to show switch and favourite states, and moves an edit box's
 * cursor.
 */
package com.garvino.activites.util;

import android.text.Editable;
import android.text.Selection;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvino.activites.R;

public class AndroidWidgetUtil {
	
	//不带动画状态切换
	public static boolean toggleState (ImageButton im, boolean isOn){
		// Flips the shown state and returns the new one: passing true shows switch_off and returns
		// false.
		if(isOn){
			setOff(im);
			return false;
		}
		setOn(im);
		return true;
	}
	
	public static void setOn(ImageButton im){
		im.setImageResource(R.drawable.switch_on);
	}
	
	public static void setOff(ImageButton im){
		im.setImageResource(R.drawable.switch_off);
	}
	
	//FAV
	public static boolean toggleFavState (ImageButton im, boolean isChoosen){
		// Same flip, using the favourite images.
		if(isChoosen){
			setFavOff(im);
			return false;
		}
		setFavOn(im);
		return true;
	}
	
	public static void setFavOn(ImageButton im){
		im.setImageResource(R.drawable.ui_fav_choosen);
	}
	
	public static void setFavOff(ImageButton im){
		im.setImageResource(R.drawable.ui_fav_unchoosen);
	}
	
	//ActionDetail Fav
	public static boolean toggleDetailFavState (ImageView imageView, boolean isChoosen){
		// Unlike the toggles above, this shows the given state rather than inverting it, and
		// returns that state unchanged.
		if(!isChoosen){
			imageView.setImageResource(R.drawable.ui_fav_unchoosen);
			return false;
		}
		imageView.setImageResource(R.drawable.ui_fav_choosen);
		return true;
	}
	
	//设置编辑框光标位置
	public static void setEditTextStyle(EditText et){
        // Puts the cursor after the last character, so for "abc" the selection is set to position
        // 3.
        Editable etext = et.getText();
        int position = etext.length();
        Selection.setSelection(etext, position);
	}
	

}
