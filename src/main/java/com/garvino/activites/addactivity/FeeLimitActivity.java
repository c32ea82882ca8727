/*
 * Lets the user pick how an event is paid for (free, split as AA, or charged) and an amount, then
 * hands the choice back to the caller as a result. An incoming "feeLimit" extra preselects the
 * matching radio button, hint and field visibility. Taps on the radio buttons go through setFee,
 * which updates feeType and the amount field the same way. Leaving by back or the home button runs
 * checkValid first and returns feeType and the amount joined by a colon.
 */
package com.garvino.activites.addactivity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;

public class FeeLimitActivity extends SherlockActivity{
	
	/**
	 * Container for the amount field, made visible only for the AA and charged choices.
	 */
	private LinearLayout feeChargeView;
	private EditText feeNoEditText;
	private RadioButton freeRadioButton;
	private RadioButton AARadioButton;
	private RadioButton chargeRadioButton;
	/**
	 * Holds the fee type shared by onCreate, setFee, checkValid and onBackPressed; it is returned
	 * verbatim as the prefix of the result.
	 */
	String feeType;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_fee_limit);
		feeChargeView = (LinearLayout) findViewById(R.id.feeChargeView);
		feeNoEditText = (EditText) findViewById(R.id.feeNoEditText);
		freeRadioButton = (RadioButton) findViewById(R.id.freeRadioButton);
		AARadioButton = (RadioButton) findViewById(R.id.AARadioButton);
		chargeRadioButton = (RadioButton) findViewById(R.id.chargeRadioButton);
		// Stays free, the radio button checked by default, if there are no extras, or if the extra
		// matches none of the cases below and no radio button is tapped.
		feeType = "免费";
		// A recreated screen takes the type picked before from its saved state, not the caller's.
		Bundle bundle = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (null != bundle) {
        	String feeLimit = bundle.getString("feeLimit");
        	// Each type is matched as a prefix, so a returned value like "免费:", "AA:30" or
        	// "收费:50" is recognised again.
        	if(feeLimit.startsWith("免费")){
        		freeRadioButton.setChecked(true);
        		feeChargeView.setVisibility(View.INVISIBLE);
        		feeType = "免费";
        	}else if(feeLimit.startsWith("AA")){
        		AARadioButton.setChecked(true);
        		feeChargeView.setVisibility(View.VISIBLE);
        		feeNoEditText.setHint("可选");
        		feeType = "AA";
        	}else if(feeLimit.startsWith("收费")){
        		chargeRadioButton.setChecked(true);
        		feeChargeView.setVisibility(View.VISIBLE);
        		feeNoEditText.setHint("必填");
        		feeType = "收费";
        	}
        }
        AndroidUtil.setCommonActionBarStyle4AddActivity(this);
	}

	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result=true;
 
        switch (item.getItemId()) {     
        case android.R.id.home:
            // Routes the home button through onBackPressed so the same validation and result
            // apply.
            onBackPressed();
            break;
       
        default:
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	/*检查填写内容的合理性*/
	private boolean checkValid(){
		boolean isValid = true;
		// Only the charged type needs an amount; AA with an empty field passes and returns "AA:".
		if( feeType.equals("收费") && feeNoEditText.getText().toString().equals("")){
			new AlertDialog.Builder(this)
			.setTitle("金额错误")
			.setMessage("活动收费时金额不能为空")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			})
			.create().show();
			// Blocks onBackPressed, so the screen stays open until an amount is entered or the
			// type changes.
			isValid = false;
		}
		return isValid;
	}
	
	@Override
	public void onBackPressed(){
		if(checkValid()){
			Intent returnIntent = new Intent(); 
			// For example, charged with 50 typed gives "收费:50", and free with an empty field gives
			// "免费:".
			returnIntent.putExtra("feeLimit",feeType +":"+feeNoEditText.getText().toString()); 
			setResult(RESULT_OK,returnIntent); 
			finish();
		}
	}
	
	/**
	 * Has the signature of a view click handler and switches on the clicked radio button's id; it
	 * mirrors the branches in onCreate.
	 */
	public void setFee(View view){
		switch (view.getId()) {
		case R.id.freeRadioButton:
			feeChargeView.setVisibility(View.INVISIBLE);
			feeType = "免费";
			break;
		case R.id.AARadioButton:
			feeChargeView.setVisibility(View.VISIBLE);
			feeNoEditText.setHint("可选");
			feeType = "AA";
			break;
		case R.id.chargeRadioButton:
			feeChargeView.setVisibility(View.VISIBLE);
			feeNoEditText.setHint("必填");
			feeType = "收费";
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("feeLimit", feeType);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Pairs with the onPause call below so the analytics agent sees each visit as a session.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
