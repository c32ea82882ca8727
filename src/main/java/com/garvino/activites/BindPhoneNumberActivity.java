/*
 * Lets a user bind a phone number after verifying it with an SMS code. onGetAuthCode checks the
 * number, asks UserAuthManager to send a code, and starts a once-per-second countdown on the
 * handler that locks the code button. onBindPhone re-reads both fields and passes the number and
 * code to UserAuthManager.bindPhoneNum. The area code comes from the dialog in onGetCountryCode
 * and defaults to 86. The countdown runnable, both click handlers and the dialog share mNum,
 * mAreaCode and bIsGettingSmsCode.
 */
package com.garvino.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.UserAuthManager;

/**
 * 绑定手机号码界面
 */
public class BindPhoneNumberActivity extends SherlockActivity {

	public static String Tag = BindPhoneNumberActivity.class.getSimpleName();
	
	private EditText editTextPhoneNum;
	private EditText editTextAuthCode;

	private static int mCountDown = 60;// 验证码倒计时秒数
	/**
	 * Remaining seconds. The runnable counts this down and resets it to mCountDown when it reaches
	 * zero, so the next request starts again at 60.
	 */
	private int mNum = mCountDown;
	private String mPhoneNum;
	private String mAuthCode = "";
	/**
	 * Set true only when the runnable first ticks, and false again when the countdown ends.
	 */
	private Boolean bIsGettingSmsCode = false;
	private String mAreaCode = "86";
	private Button buttonAuthCode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtil.setCommonActionBarStyle4Activity(this);

		setContentView(R.layout.activity_bind_phone_number);

		editTextPhoneNum = (EditText) findViewById(R.id.editText_bindPhone_phoneNum);
		buttonAuthCode = (Button) findViewById(R.id.buttonAuthCode);
		editTextAuthCode = (EditText) findViewById(R.id.editText_bindPhone_authCode);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	public void onBindPhone(View view) {

		Log.d(Tag, "on click ok button");
		AndroidUtil.hideKeyboard(this);
		
		if (editTextPhoneNum.getText().toString().isEmpty()) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return;
		}

		if (editTextAuthCode.getText().toString().isEmpty()) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_LONG).show();
			return;
		}
		
		if (!ComeOnClient.checkNetworkInfo(this)) {
			Toast.makeText(this, R.string.network_not_reachable,
					Toast.LENGTH_LONG).show();
			return;
		}
		
		mAuthCode = editTextAuthCode.getText().toString();
		mPhoneNum = editTextPhoneNum.getText().toString();

		Log.d(Tag, "选择的区号是：" + mAreaCode);
		Log.d(Tag, "输入的手机号码是：" + mPhoneNum);

		// Removes all whitespace, so "138 0013 8000" becomes "13800138000" (11 characters) and
		// passes the check. onGetAuthCode only trims the ends, so inner spaces there fail the
		// length test.
		mPhoneNum = mPhoneNum.trim().replaceAll("\\s+", "");
		if (checkPhoneNumIsValid(mPhoneNum)) {
			// 绑定手机号码
			UserAuthManager.shareUserAuthManager(this).bindPhoneNum(this,
					mAreaCode, mPhoneNum, mAuthCode);

		} else {
			Toast.makeText(this, "手机号有误,请重新检查", Toast.LENGTH_LONG).show();
		}

	}

	public void onGetAuthCode(View v) {
		if (editTextPhoneNum.getText().toString().equals("")) {
			Toast.makeText(this, "请输入手机号码", Toast.LENGTH_LONG).show();
			return;
		}

		mPhoneNum = editTextPhoneNum.getText().toString().trim();
		Log.d(Tag, "输入的手机号码是：" + mPhoneNum);

		if (checkPhoneNumIsValid(mPhoneNum)) {
			if (bIsGettingSmsCode == false) {
				if (!ComeOnClient.checkNetworkInfo(this)) {
					Toast.makeText(this, R.string.network_not_reachable,
							Toast.LENGTH_LONG).show();
					return;
				}
				UserAuthManager.shareUserAuthManager(this).sendSmsCode(mAreaCode,
						mPhoneNum);

				// 实现验证码的60s倒计时
				buttonAuthCode.setEnabled(false);
				// The first tick runs one second later: mNum goes from 60 to 59 and the button
				// shows "59s".
				handler.postDelayed(runnable, 1000); //每隔1s执行
				
				editTextAuthCode.requestFocus();
			} else {
				Log.d(Tag, "正在获取验证码中...，请等待");
			}
		}
	}

	/**
	 * Returns true only when the string is exactly 11 characters long and Long.parseLong accepts
	 * it. Otherwise the NumberFormatException is caught and false is returned.
	 */
	public static Boolean checkPhoneNumIsValid(String phoneNum) {
		Boolean bValid = false;

		if (!phoneNum.equals("") && phoneNum.length() == 11) {
			try {
				Log.d(Tag, "checked phoneNum = " + phoneNum);
				Long.parseLong(phoneNum);
				bValid = true;
			} catch (NumberFormatException e) {
				e.printStackTrace();
				bValid = false;
			}
		}

		return bValid;
	}

	public void onGetCountryCode(View v) {

		AlertDialog.Builder builder = null;

		Log.d(Tag, "点击获取国家编码");

		builder = new AlertDialog.Builder(this);
		// mAreaCode changes only when an item is tapped. The pre-checked index 0 is not applied by
		// itself.
		builder.setSingleChoiceItems(R.array.phone_code_list, 0,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String[] arrayPhoneCode = getResources().getStringArray(
								R.array.phone_code_list);
						String selectCountry = arrayPhoneCode[which];
						String[] strArray = selectCountry.split("\\+");
						// Each entry must contain '+' with the code after it, e.g. "Name+86" gives
						// "86". An entry without '+' would throw ArrayIndexOutOfBoundsException.
						mAreaCode = strArray[1];
					}
				}).setPositiveButton("确定", null).setNegativeButton("取消", null);
		builder.show();
	}

	// 实现验证码60s倒计时
	Handler handler = new Handler();
	Runnable runnable = new Runnable() {

		@Override
		public void run() {
			// handler自带方法实现定时器
			mNum--;

			// Reschedules itself while time remains. At zero it stops posting, unlocks the button
			// and resets the counter.
			if (mNum > 0) {

				bIsGettingSmsCode = true;
				buttonAuthCode.setEnabled(false);
				buttonAuthCode.setText(mNum + "s 后重新获取验证码");
				buttonAuthCode.setTextColor(Color.GRAY);
				handler.postDelayed(this, 1000);
			} else if (mNum == 0) {

				bIsGettingSmsCode = false;
				buttonAuthCode.setEnabled(true);
				buttonAuthCode.setText("获取验证码");
				buttonAuthCode.setTextColor(BindPhoneNumberActivity.this
						.getResources().getColor(R.color.base_color));
				mNum = mCountDown;

			}
		}
	};

	// 页面明细统计
	@Override
	protected void onResume() {
		super.onResume();
		// Umeng page statistics. Each onResume call is paired with MobclickAgent.onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// Drops any pending tick, so the runnable does not touch the button after the activity is
		// destroyed.
		handler.removeCallbacks(runnable);
		super.onDestroy();
	}
}
