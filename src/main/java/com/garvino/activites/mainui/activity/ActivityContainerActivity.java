/*
 * Hosts one of three event-list fragments in R.id.container, choosing it from the "type" intent
 * extra and setting the matching title. The home button closes the screen.
 */
package com.garvino.activites.mainui.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvino.activites.R;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.util.AndroidUtil;

public class ActivityContainerActivity extends SherlockFragmentActivity
{
    private static final String Tag = "ActivityContainerActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container);
        AndroidUtil.setCommonActionBarStyle4Activity(this);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // type is dereferenced directly below, so every caller must supply this extra.
        String type = getIntent().getStringExtra(IntentExtraConst.FRAGMENT_TYPE);

        // Exactly one branch adds a fragment and commits the transaction, so the transaction is
        // committed once per onCreate.
        if (type.equals("OngoingActivityFragment")){
            Fragment fragment = new OngoingActivityFragment();
            ft.add(R.id.container, fragment)
                    .commit();
            setTitle(getString(R.string.sign_up_activity));
        }

        else if (type.equals("FollowedActivityFragment")) {
            Fragment fragment = new FollowedActivityFragment();
            ft.add(R.id.container, fragment)
                    .commit();
            setTitle(getString(R.string.interested_activity));
        }
        else {
            // Any type other than the two names above, including an unknown one, shows the history
            // list.
            Fragment fragment = new HistoryActivityFragment();
            ft.add(R.id.container, fragment)
                    .commit();
            setTitle(getString(R.string.finished_activity));

        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // After finishing, control still passes to super, whose result is returned.
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
