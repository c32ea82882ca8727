/*
 * Lets the user choose how many sincerity points to give, capped by the balance in their stored
 * profile. onCreate shows the balance and an amount pre-filled from the intent. Leaving through
 * back or the home button runs checkValid, which either blocks the exit with an alert or
 * normalizes the text and returns it as the result.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.MoreObjects;
import com.google.common.primitives.Ints;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AndroidWidgetUtil;
import com.garvino.activites.util.ProjectUtil;

public class SincerityActivity extends SherlockActivity {

	private LinearLayout setNoLinearLayout;
	private EditText giveEditText;
	private int sincerityNo;
	private TextView sincerityNoTextView;
	private TextView tipTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_sincerity);
		AndroidUtil.hideKeyboard(this);
		AndroidUtil.setCommonActionBarStyle4AddActivity(this);
		tipTextView = (TextView)findViewById(R.id.tipTextView);
		this.setNoLinearLayout = (LinearLayout)findViewById(R.id.setNoLinearLayout);
		this.giveEditText = (EditText)findViewById(R.id.giveEditText);
		this.sincerityNoTextView = (TextView)findViewById(R.id.sincerityNoTextView);
		UserModel userModel = ProjectUtil.getProfile(this);
		// The balance read once here is the upper bound that checkValid compares against.
		sincerityNo = userModel.getSincerityNo();

		this.sincerityNoTextView.setText(String.valueOf(sincerityNo));
		tipTextView.setText(Html.fromHtml(getString(R.string.sincerity_tip)));
		this.setNoLinearLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		
		// Without the extra, the field starts at 8.
		int giveSincerityNo = getIntent().getIntExtra(IntentExtraConst.SINCERITY_NO, 8);
		giveEditText.setText(String.valueOf(giveSincerityNo));
		AndroidWidgetUtil.setEditTextStyle(giveEditText);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean bRetValue = false;

		switch (item.getItemId()){
		case android.R.id.home:
			onBackPressed();
			bRetValue = true;
			break;

		default:
			bRetValue = super.onOptionsItemSelected(item);
		}
		return bRetValue;
	}
	
	@Override
	public void onBackPressed(){
		// An amount above the balance keeps the screen open behind the alert, so back and home do
		// nothing until the amount fits.
		if(checkValid()){
			Intent intent = new Intent();
			// The extra is the field's text as a string, already rewritten by checkValid to a
			// plain number.
			intent.putExtra(IntentExtraConst.SINCERITY_NO, this.giveEditText.getText().toString());
			setResult(Activity.RESULT_OK, intent);
			finish();
		} 
	}
	
	private boolean checkValid() {
		boolean flag = true;
		// Empty or non-numeric text becomes 0, so "abc" gives 0 and passes; "12" against a balance
		// of 10 shows the alert.
		Integer no = MoreObjects.firstNonNull(Ints.tryParse(giveEditText.getText().toString()), 0);
		if(no > sincerityNo){
			new AlertDialog.Builder(this)
			.setTitle("诚意值")
			.setMessage("您的诚意值不足")
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create().show();
			flag = false;
		}else{
			// Writing the parsed value back normalizes the field; for example "007" becomes "7"
			// and "abc" becomes "0".
			giveEditText.setText(String.valueOf(no));
		}
		return flag;
	}
	
}
