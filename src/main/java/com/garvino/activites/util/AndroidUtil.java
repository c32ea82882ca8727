package com.garvino.activites.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;

/**
 * Screen helpers shared by the activities: action bar styles, keyboard hiding and navigation.
 */
public class AndroidUtil {
	private static final String TAG = "AndroidUtil";

	/**
	 * Inner screens: the activity title with an up arrow, which the screen answers as
	 * android.R.id.home. A custom view already set (the segmented menus) stays.
	 */
	public static void setCommonActionBarStyle4Activity(SherlockActivity activity) {
		setCommonStyle(activity.getSupportActionBar());
	}

	public static void setCommonActionBarStyle4Activity(SherlockFragmentActivity activity) {
		setCommonStyle(activity.getSupportActionBar());
	}

	/** The create-activity steps: the same bar; each step adds its next-step item from its menu. */
	public static void setCommonActionBarStyle4AddActivity(SherlockActivity activity) {
		setCommonStyle(activity.getSupportActionBar());
	}

	private static void setCommonStyle(ActionBar actionBar) {
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/** Hides the soft keyboard now and keeps it hidden when the screen opens. */
	public static void hideKeyboard(Activity activity) {
		Window window = activity.getWindow();
		window.setSoftInputMode((window.getAttributes().softInputMode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View focused = activity.getCurrentFocus();
		if (focused != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
		}
	}

	public static void hideKeyboard(Fragment fragment) {
		if (fragment.getActivity() != null) {
			hideKeyboard(fragment.getActivity());
		}
	}

	/** Sends the app to the background, as the home key does, instead of closing the screen. */
	public static void goToHomeScreen(Activity activity) {
		Intent home = new Intent(Intent.ACTION_MAIN);
		home.addCategory(Intent.CATEGORY_HOME);
		home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(home);
	}

	/** Returns to the screen cls, closing every screen above it, this one included. */
	public static void startNewActivity(Activity activity, Class<?> cls) {
		Log.d(TAG, "back to " + cls.getSimpleName());
		Intent intent = new Intent(activity, cls);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Gives a list inside a scroll view the height of all its rows, so the scroll view scrolls
	 * them. The height is set again after each layout, as rows grow when their images arrive.
	 */
	public static void fixListViewInScrollView(ScrollView scrollView, final ListView listView) {
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				ListAdapter adapter = listView.getAdapter();
				if (adapter == null) {
					return;
				}
				int count = adapter.getCount();
				int shown = listView.getChildCount();
				int rows = 0;
				for (int i = 0; i < shown; i++) {
					rows += listView.getChildAt(i).getHeight();
				}
				// Rows not laid out yet count at the average height of those that are, so the
				// list grows until every row is laid out and then takes their exact sum.
				if (shown < count) {
					rows += (count - shown) * Math.max(1, shown == 0 ? 0 : rows / shown);
				}
				int height = rows + listView.getDividerHeight() * Math.max(0, count - 1)
						+ listView.getPaddingTop() + listView.getPaddingBottom();
				ViewGroup.LayoutParams params = listView.getLayoutParams();
				if (params.height != height) {
					params.height = height;
					listView.setLayoutParams(params);
				}
			}
		});
	}
}
