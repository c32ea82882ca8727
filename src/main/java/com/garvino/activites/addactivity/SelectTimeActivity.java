/*
 * Lets the user pick a start and end date and time and a repeat rule for an activity, and writes
 * them into the shared ActivityInfo from ActivityInfoManager. Two Calendar fields hold the working
 * start and end times. Each of the four rows opens a date or time picker, and the picker's
 * callback updates the matching calendar and its label. The chosen times are copied into
 * ActivityInfo only when the user leaves through the menu or back, and checkTimeValid must first
 * confirm that the start is not after the end. A non-null "source" extra switches between the
 * create flow, where next step opens SearchAddressActivity, and returning a result to the caller.
 */
package com.garvino.activites.addactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SelectTimeActivity extends SherlockActivity {
	/**
	 * Starts at the current time. onCreate moves it to the start of the next hour unless
	 * ActivityInfo already holds a start time.
	 */
	Calendar calendar1 = Calendar.getInstance(); // 开始时间
	Calendar calendar2 = Calendar.getInstance(); // 结束时间

	private RadioButton neverRadioButton, dailyRadioButton, weeklyRadioButton;
	private LinearLayout startDateLinearLayout, startTimeLinearLayout,
			endDateLinearLayout, endTimeLinearLayout;
	private TextView startDateTextView, startTimeTextView, endDateTextView,
			endTimeTextView;

	private final static String Tag = "SelectTimeActivity";
	ActivityInfo activityInfo;
	/**
	 * Read from the "source" intent extra. When it is set, the menu has no next-step item and
	 * leaving returns RESULT_OK, but only after validation.
	 */
	private String source;//非空表示来自详情面板

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_select_time);
		AndroidUtil.setCommonActionBarStyle4AddActivity(this);

		neverRadioButton = (RadioButton) findViewById(R.id.neverCheckedButton);
		dailyRadioButton = (RadioButton) findViewById(R.id.dailyCheckedButton);
		weeklyRadioButton = (RadioButton) findViewById(R.id.weeklyCheckedButton);

		// 设置calendar的初始值，默认设置在下个小时开始
		calendar1.add(Calendar.HOUR, 1);
		// Both calendars are moved ahead and rounded down to the hour. At 14:37 the start becomes
		// 15:00 and the end 16:00. Seconds and milliseconds are left as they were.
		calendar1.set(Calendar.MINUTE, 0);

		calendar2.add(Calendar.HOUR, 2);
		calendar2.set(Calendar.MINUTE, 0);

		source = this.getIntent().getStringExtra("source");

		// The shared ActivityInfo is the default. A saved Bundle replaces it with the Parcelable
		// that onSaveInstanceState stored under "activity", so edits survive recreation.
		activityInfo = ActivityInfoManager.getActivityInfo(this);
		if (savedInstanceState != null) {
			Log.d(Tag, "restore activity info");
			activityInfo = savedInstanceState.getParcelable("activity");
		}
		// 如果之前已经初始化过 开始时间
		if (activityInfo.getStartTime() != null)
			calendar1.setTime(activityInfo.getStartTime());
		// Stored times override the defaults computed above, so returning to this screen shows the
		// earlier choices.
		if (activityInfo.getEndTime() != null)
			calendar2.setTime(activityInfo.getEndTime());
		// A recreated screen shows the times picked before, which may not be stored yet.
		if (savedInstanceState != null) {
			calendar1.setTimeInMillis(savedInstanceState.getLong("calendar1"));
			calendar2.setTimeInMillis(savedInstanceState.getLong("calendar2"));
		}
		// 回显
		String radioType = activityInfo.getRepeatType();
		// A missing repeat type is set to "never" without checking any button. An unrecognised
		// value leaves both the type and the buttons unchanged.
		if (radioType == null) {
			activityInfo.setRepeatType("never");
		} else if (radioType.equals("never")) {
			activityInfo.setRepeatType("never");
			neverRadioButton.setChecked(true);
		} else if (radioType.equals("daily")) {
			activityInfo.setRepeatType("daily");
			dailyRadioButton.setChecked(true);
		} else if (radioType.equals("weekly")) {
			activityInfo.setRepeatType("weekly");
			weeklyRadioButton.setChecked(true);
		}

		startDateLinearLayout = (LinearLayout) findViewById(R.id.startDateLinearLayout);
		startTimeLinearLayout = (LinearLayout) findViewById(R.id.startTimeLinearLayout);
		endDateLinearLayout = (LinearLayout) findViewById(R.id.endDateLinearLayout);
		endTimeLinearLayout = (LinearLayout) findViewById(R.id.endTimeLinearLayout);

		// 设置开始时间、结束时间text的初始值
		final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd E");
		// The time label is 24-hour, and the date label includes the weekday through "E". The
		// picker callbacks below reuse both formatters.
		final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		startDateTextView = (TextView) findViewById(R.id.startDateTextView);
		startTimeTextView = (TextView) findViewById(R.id.startTimeTextView);
		endDateTextView = (TextView) findViewById(R.id.endDateTextView);
		endTimeTextView = (TextView) findViewById(R.id.endTimeTextView);

		startDateTextView.setText(dateFormat.format(calendar1.getTime()));
		startTimeTextView.setText(timeFormat.format(calendar1.getTime()));
		endDateTextView.setText(dateFormat.format(calendar2.getTime()));
		endTimeTextView.setText(timeFormat.format(calendar2.getTime()));

		// 当点击的时候，应该弹出DataPickerDialog和TimePickerDialog

		startDateLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(
									DatePickerDialog datePickerDialog,
									int year, int month, int dayOfMonth) {
								// Keeps the start's hour and minute. It also moves the end to the
								// day after the chosen date while keeping the end's time, so
								// choosing the 10th as the start date sets the end date to the
								// 11th.
								calendar1.set(year, month, dayOfMonth);
								startDateTextView.setText(dateFormat
										.format(calendar1.getTime()));
								calendar2.set(year, month, dayOfMonth);
								calendar2.add(Calendar.DAY_OF_YEAR, 1);
								endDateTextView.setText(dateFormat
										.format(calendar2.getTime()));
							}

						}, calendar1.get(Calendar.YEAR), calendar1
								.get(Calendar.MONTH), calendar1
								.get(Calendar.DAY_OF_MONTH));
				datePickerDialog
						.show(getFragmentManager(), "datePicker");
			}
		});

		startTimeLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only calendar1 changes here; checkTimeValid checks the order of start and end
				// later. The final true opens the picker in 24-hour mode, which matches the HH:mm
				// label.
				TimePickerDialog timePickerDialog = TimePickerDialog
						.newInstance(new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(
									RadialPickerLayout radialPickerLayout,
									int hourOfDay, int minute) {
								calendar1.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar1.set(Calendar.MINUTE, minute);
								startTimeTextView.setText(timeFormat
										.format(calendar1.getTime()));
							}
						}, calendar1.get(Calendar.HOUR_OF_DAY), calendar1
								.get(Calendar.MINUTE), true);
				timePickerDialog
						.show(getFragmentManager(), "timePicker");
			}
		});

		endDateLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(
									DatePickerDialog datePickerDialog,
									int year, int month, int dayOfMonth) {
								// Unlike the start-date callback, this changes only the end date
								// and never touches calendar1.
								calendar2.set(year, month, dayOfMonth);
								endDateTextView.setText(dateFormat
										.format(calendar2.getTime()));
							}
						}, calendar2.get(Calendar.YEAR), calendar2
								.get(Calendar.MONTH), calendar2
								.get(Calendar.DAY_OF_MONTH));
				datePickerDialog
						.show(getFragmentManager(), "datePicker");
			}
		});

		endTimeLinearLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TimePickerDialog timePickerDialog = TimePickerDialog
						.newInstance(new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(
									RadialPickerLayout radialPickerLayout,
									int hourOfDay, int minute) {
								calendar2.set(Calendar.HOUR_OF_DAY, hourOfDay);
								calendar2.set(Calendar.MINUTE, minute);
								endTimeTextView.setText(timeFormat
										.format(calendar2.getTime()));
							}
						}, calendar2.get(Calendar.HOUR_OF_DAY), calendar2
								.get(Calendar.MINUTE), true);
				timePickerDialog
						.show(getFragmentManager(), "timePicker");
			}
		});

	}
	
	/**
	 * Stores ActivityInfo under the key that onCreate and onRestoreInstanceState read back, and
	 * the picked start and end times, which onCreate puts back into the calendars.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.e(Tag, "on store state");
		outState.putParcelable("activity", activityInfo);
		outState.putLong("calendar1", calendar1.getTimeInMillis());
		outState.putLong("calendar2", calendar2.getTimeInMillis());
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.e(Tag, "on restore state");
		activityInfo = savedInstanceState.getParcelable("activity");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In the detail-panel flow no next-step item is inflated, so only the home button reaches
		// onOptionsItemSelected.
		if (source != null) {
			Log.i(Tag,"come from detail panel");
		}else{
			this.getSupportMenuInflater().inflate(R.menu.add_menu_nextstep, menu);
		}		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean back = true;
		// Copies the picked times into ActivityInfo for every item, before any validation runs.
		activityInfo.setStartTime(calendar1.getTime());
		activityInfo.setEndTime(calendar2.getTime());
		Log.d(Tag,"i am here,haha.end time: "+calendar2.getTime());
		switch (item.getItemId()) {			
		case R.id.addinfo_nextstep:
			Log.d(Tag, activityInfo.toString());
			Log.d(Tag,"time is: "+ActivityInfoManager.formatDate(activityInfo.getStartTime()));
			// When the range is invalid, checkTimeValid shows its alert and break passes the item
			// to the superclass handler, with no navigation.
			if(checkTimeValid()){
				Intent intent = new Intent(this, SearchAddressActivity.class);
				this.startActivity(intent);
				return back;
			}
			break;
		case android.R.id.home:
			// From the detail panel, home returns RESULT_OK only with a valid range; otherwise
			// break skips finish and the screen stays open behind the alert. In the create flow,
			// home finishes without any check.
			if(source != null){
				if(!checkTimeValid()){
					break;
				}
				setResult(RESULT_OK);
			}
			finish();
			return back;
		default:
			break;
		}

		back = super.onOptionsItemSelected(item);
		return back;
	}

	@Override
	public void onBackPressed() {
		// From the detail panel, back writes the times and returns RESULT_OK only when the range
		// is valid; otherwise the screen stays. In the create flow it finishes without copying the
		// picked times into ActivityInfo.
		if (source != null) {
			if(checkTimeValid()){
				activityInfo.setStartTime(calendar1.getTime());
				activityInfo.setEndTime(calendar2.getTime());
				setResult(RESULT_OK);
				finish();
			}
		} else {
			finish();
		}
	}

	private boolean checkTimeValid() {//check时间是否符合规则，如果符合则返回true，否则返回false
		boolean validTime = false;
		// compareTo compares instants, so an equal start and end counts as valid. Only a start
		// strictly after the end shows the alert and returns false.
		if(calendar1.compareTo(calendar2) > 0){				
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle("时间错误")
			.setMessage("开始时间不得早于结束时间")
			.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
			}).create().show();
		}else{
			validTime = true;
		}
		return validTime;
	}
	
	/**
	 * Takes a View so it can act as a click handler. It maps the clicked radio button's id to the
	 * repeat-type string that onCreate reads back, and ignores any other id.
	 */
	public void repeatType(View v) {
		switch (v.getId()) {
		case R.id.neverCheckedButton:
			activityInfo.setRepeatType("never");
			break;
		case R.id.dailyCheckedButton:
			activityInfo.setRepeatType("daily");
			break;
		case R.id.weeklyCheckedButton:
			activityInfo.setRepeatType("weekly");
			break;
		}
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        // Reports lifecycle changes to the analytics agent. The onResume and onPause calls must
        // stay paired.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
