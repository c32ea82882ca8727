/*
 * Closing screen shown after an event is created, carrying the new event's id. It implements
 * ShareFragment.mShareCallBack so a share fragment in its layout can read that id. Back, the home
 * button and the close menu item all call AndroidUtil.startNewActivity with MainActivity instead
 * of simply finishing.
 */
package com.garvino.activites.addactivity;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.MainActivity;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;

public class FinishActivity  extends SherlockFragmentActivity implements ShareFragment.mShareCallBack{
	private static final String Tag = "FinishActivity";
	private String activity_id;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_finish);
		AndroidUtil.hideKeyboard(FinishActivity.this);
		
		ActionBar actionBar = getSupportActionBar();
		// Hides the home icon and shows the logo instead.
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(true);
		
		// Null if the launching intent has no "activity_id" extra; it is logged and passed on as
		// is.
		activity_id = getIntent().getStringExtra("activity_id");
		Log.d(Tag, "activity_id: "+activity_id);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.add_menu_close, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean result=true;
 
        switch (item.getItemId()) {     
        case android.R.id.home:
            onBackPressed();
            break;
       
        // The close item acts the same as back, so every exit leads to MainActivity.
        case R.id.addinfo_close:
        	onBackPressed();
        	break;
        default:
            result=super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	@Override
	public void onBackPressed(){
		// Does not call super, so pressing back never just pops this screen.
		AndroidUtil.startNewActivity(this,MainActivity.class);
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

	@Override
	public String getActivityId() {
	  // Returns the id read in onCreate, for the share callback.
	  return activity_id;
	}

	@Override
	public String getActivityTitle() {
		// Always null here; no title is supplied for sharing.
		return null;
	}
}
