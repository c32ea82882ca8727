/*
 * Static helpers that inflate the custom_actionbar layout and install it as a Sherlock activity's
 * action bar. The bar shows the activity title and a visible back button that finishes the
 * activity. Every public method goes through getCustomView, which inflates and installs a new view
 * on each call, so each call replaces whatever an earlier call set up.
 */
package com.garvino.activites.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.garvino.activites.R;

public class CustomActionbar {

	/** 设置自定义ActionBar */
	public static void setCustomActionbar(final SherlockActivity activity) {
		getCustomView(activity);
	}
	
	public static ImageView getBackButton(SherlockActivity activity) {
		ImageView backButton = (ImageView)getCustomView(activity).findViewById(R.id.backButton);
		return backButton;
	}
	
	/**
	 * The given title overwrites the activity title that getCustomView has just written into the
	 * new view.
	 */
	public static void setCustomActionbar(final SherlockActivity activity, String title) {
		TextView titleTextView = (TextView)getCustomView(activity).findViewById(R.id.titleTextView);
		titleTextView.setText(title);
	}
	
	private static View getCustomView(final SherlockActivity activity) {
		View mCustomView = LayoutInflater.from(activity).inflate(R.layout.custom_actionbar, null);
		ActionBar actionBar = activity.getSupportActionBar();
		// The home icon and the built-in title are turned off, so only the custom view shows,
		// stretched to fill the bar.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
		
		actionBar.setCustomView(mCustomView, layout);
		actionBar.setDisplayShowCustomEnabled(true);
		
		TextView titleTextView = (TextView)mCustomView.findViewById(R.id.titleTextView);
		titleTextView.setText(activity.getTitle());
		ImageView backButton = (ImageView)mCustomView.findViewById(R.id.backButton);
		backButton.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		return mCustomView;
	}
}
