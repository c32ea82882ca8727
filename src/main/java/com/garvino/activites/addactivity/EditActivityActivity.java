/*
 * The creator's edit screen for an activity that has not started: the details screen filled from
 * the activity (ActivityDetailFragment puts it into ActivityInfoManager), saved as an update of
 * the activity whose id comes in the "activityId" extra.
 */
package com.garvino.activites.addactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.garvino.activites.R;
import com.garvino.activites.mainui.activity.ActivityDetailFragment;

public class EditActivityActivity extends DetailActivity {
	private static final String Tag = "EditActivityActivity";
	private String activityId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityId = getIntent().getStringExtra("activityId");
		// The covers an activity has are server images; only new ones can be uploaded, so they
		// are not changed here.
		findViewById(R.id.coversScrollView).setVisibility(View.GONE);
	}

	@Override
	protected int getMenuResource() {
		return R.menu.save_reurn_actionbar;
	}

	@Override
	protected void submit() {
		Log.d(Tag, "update activity " + activityId);
		ActivityInfoManager.updateActivity(activityId, activityInfo, this);
	}

	/** Tells the open detail page that the activity changed, so it loads it again. */
	public void refreshActivityDetailPage() {
		sendBroadcast(new Intent(ActivityDetailFragment.MESSAGE_REFRESH));
	}
}
