/*
 * Lets the user choose when sign-up starts: either right away, or at a date and time picked
 * through date and time dialogs. onCreate loads the activity info and seeds the shared calendar
 * from its sign-up time or from saved state. It then sets the switch from a "start" label, and the
 * click listeners change calendar and startImmediately. onSaveInstanceState writes the three keys
 * that onCreate reads back, and onBackPressed turns the final state into a result intent carrying
 * the chosen time in milliseconds.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AndroidWidgetUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class SignUpTimeActivity extends SherlockActivity {
	static final String Tag = "SelectMapActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_sign_in);
		AndroidUtil.setCommonActionBarStyle4AddActivity(this);
		signUpView = (LinearLayout) findViewById(R.id.signUpView);
		this.startTimeImageButton = (ImageButton)findViewById(R.id.startTimeSwitch);
		this.dateTextView = (TextView)findViewById(R.id.dateTextView);
		this.timeTextView = (TextView)findViewById(R.id.timeTextView);
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		this.signUpDateLinearLayout = (LinearLayout)findViewById(R.id.signUpDateLinearLayout);
		this.signUpTimeLinearLayout = (LinearLayout)findViewById(R.id.signUpTimeLinearLayout);
		// The activity info comes from ActivityInfoManager first and is replaced by the parcelled
		// copy when the screen is being recreated.
		activityInfo = ActivityInfoManager.getActivityInfo(this);
		// restore state
		if(savedInstanceState != null) {
			Log.d(Tag, "restore activity info");
			activityInfo = savedInstanceState.getParcelable("activity");
		}
		// With no stored sign-up time, the calendar keeps the moment at which it was created.
		if(activityInfo.getSignUpTime() != null){
			calendar.setTime(activityInfo.getSignUpTime());

		}
		// A recreated screen shows the date and time picked before, not the stored one.
		if(savedInstanceState != null){
			calendar.setTimeInMillis(savedInstanceState.getLong("calendar"));
		}
		dateTextView.setText(dateFormat.format(calendar.getTime()));
		timeTextView.setText(timeFormat.format(calendar.getTime()));
		
		// The caller's "start" label, or the saved one of a recreated screen, sets the initial
		// switch state. Without the extra, startImmediately keeps its default of true.
		String start = savedInstanceState != null ? savedInstanceState.getString("start")
				: getIntent().getStringExtra("start");
		if(start != null){
			// Any other non-null value, including what onSaveInstanceState stores for the off
			// state, turns the switch off and shows the picker rows.
			if(start.equals("立即开始")){
				startImmediately = true;
				AndroidWidgetUtil.setOn(startTimeImageButton);
				signUpView.setVisibility(View.INVISIBLE);
			}else{
				startImmediately = false;
				AndroidWidgetUtil.setOff(startTimeImageButton);
				signUpView.setVisibility(View.VISIBLE);
				
			}
		}
		
		this.startTimeImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				// toggleState returns the new state, which decides whether the picker rows show;
				// INVISIBLE keeps their layout space, so the screen does not jump.
				startImmediately =	AndroidWidgetUtil.toggleState(startTimeImageButton, startImmediately);
				if(startImmediately) {
					signUpView.setVisibility(View.INVISIBLE);
				} else {
					signUpView.setVisibility(View.VISIBLE);
				}
			}

		});
		
		this.signUpDateLinearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {

				// The dialog opens on the calendar's current date, and the callback changes only
				// year, month and day, so a time of day picked earlier is kept.
				DatePickerDialog.newInstance( new DatePickerDialog.OnDateSetListener() {
					
					@Override
					public void onDateSet(DatePickerDialog datePickerDialog, int year,
							int monthOfYear, int dayOfMonth) {
						calendar.set(year, monthOfYear, dayOfMonth);
						dateTextView.setText(dateFormat.format(calendar.getTime()));
					}
				}, 
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH)).show(getFragmentManager(),"datePicker");
			}
			
		});
		
		this.signUpTimeLinearLayout.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The final true argument opens a 24-hour dial, matching the HH:mm label.
				TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
					
					@Override
					public void onTimeSet(RadialPickerLayout view, int hourOfDay,
							int minute) {
						// Only hour and minute change, so a date picked earlier survives.
						calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
						calendar.set(Calendar.MINUTE, minute);
						timeTextView.setText(timeFormat.format(calendar.getTime()));
					}
				},
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), 
				true).show(getFragmentManager(), "timePicker");
			}
			
		});
		
		
	

	}
	

	/**
	 * Shared by both pickers, both labels, saved state and the returned result.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * Stays true when no start label arrives.
	 */
	boolean startImmediately = true;
	private TextView dateTextView;
	private TextView timeTextView;
	private LinearLayout signUpDateLinearLayout;
	ActivityInfo activityInfo;

	private LinearLayout signUpTimeLinearLayout;

	private ImageButton startTimeImageButton;

	private LinearLayout signUpView;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e(Tag, "on store state");
		// The activity info goes with the picked time and the switch, the latter as the label
		// that onCreate reads.
		outState.putParcelable("activity", activityInfo);
		outState.putLong("calendar", calendar.getTimeInMillis());
		outState.putString("start", startImmediately ? "立即开始" : "");
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retValue = false;

		switch (item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}
	
	private Date signInDate ;
	@Override
	public void onBackPressed(){
		Intent intent = new Intent();
		// With an immediate start, the returned time is the moment of leaving, not the calendar.
		// Every exit, including the home button, sets RESULT_OK with signInTime as epoch
		// milliseconds and the start flag.
		if(startImmediately){
			signInDate = new Date();
		} else {
			signInDate = calendar.getTime();
		}
		intent.putExtra("signInTime", signInDate.getTime());
		intent.putExtra("start", startImmediately);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		// The analytics agent is told of each resume and pause, so the two calls stay paired.
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
