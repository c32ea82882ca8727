/*
 * Edits a participant limit as text that holds either the noLimit marker or a positive whole
 * number. The caller's "peopleLimit" extra fills the field. The plus and minus buttons step the
 * number, and a preset list overwrites it. Back or home returns the field text unchanged under the
 * same key.
 */
package com.garvino.activites.addactivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.primitives.Ints;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;

public class PeopleNoLimitActivity extends SherlockActivity{

	private static final String Tag = "PeopleNoLimitActivity";
	private EditText peopleNoEditText;
	private Button plusButton;
	private Button minusButton;
	private ListView listView;
	/**
	 * Marker text meaning no limit; it is compared against the field and offered as the first
	 * preset.
	 */
	public static final String noLimit = "人数不限";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtil.setCommonActionBarStyle4AddActivity(this);
		AndroidUtil.hideKeyboard(this);
		setContentView(R.layout.add_people_limit);

		peopleNoEditText = (EditText) findViewById(R.id.peopleNoEditText);
		plusButton = (Button) findViewById(R.id.plusButton);
		minusButton = (Button) findViewById(R.id.minusButton);
		Bundle bundle = this.getIntent().getExtras();
		if (null != bundle) {
			String peopleLimit = bundle.getString("peopleLimit");
			// Sets the text exactly as given, so the caller's earlier result or the marker
			// round-trips.
			peopleNoEditText.setText(peopleLimit);
		}

		plusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String peopleLimit = peopleNoEditText.getText().toString();
				Integer no = Ints.tryParse(peopleLimit);
				// Stepping up from the marker, or from a field that holds no number, starts at 1;
				// otherwise "5" becomes "6".
				if (no == null) {
					peopleNoEditText.setText("1");
				} else {
					peopleNoEditText.setText(String.valueOf(++no));
				}
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String peopleLimit = peopleNoEditText.getText().toString();
				Integer no = Ints.tryParse(peopleLimit);
				if (no == null) {
					// Stepping down from the marker, or from a field that holds no number, also
					// gives 1, not 0.
					peopleNoEditText.setText("1");
				} else {
					--no;
					// Keeps the minimum at 1: from "1" the count would reach 0, so the toast shows
					// and the text stays "1".
					if (no > 0) {
						peopleNoEditText.setText(String.valueOf(no));
					} else {
						Toast.makeText(PeopleNoLimitActivity.this, "亲,人数无法再减了",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		// Final so the item listener can index it; the adapter uses the same array, so list
		// positions match its indices.
		final String[] values = new String[] { noLimit, "4", "6", "8", "10",
				"20" };
		listView = (ListView) findViewById(R.id.numListView);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.add_people_limit_row, R.id.noTextView, values);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Choosing a preset replaces whatever was typed or stepped.
				String no = values[position];
				peopleNoEditText.setText(no);

			}

		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// No validation here: any text, even empty, is returned with RESULT_OK.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("peopleLimit", peopleNoEditText.getText()
				.toString());
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
