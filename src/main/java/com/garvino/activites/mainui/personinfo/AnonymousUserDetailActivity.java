/*
 * Shows one participant's nickname as the action bar title, with their contact text below it. The
 * participant comes as a serialized model in the launching intent. When the contact is exactly
 * eleven digits and the launcher did not set the "isCreator" flag, the middle four digits are
 * masked. In every other case the contact is shown unchanged.
 */
package com.garvino.activites.mainui.personinfo;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.garvino.activites.R;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.widget.CustomActionbar;

public class AnonymousUserDetailActivity extends SherlockActivity {

	private static final String Tag="AnonymousUserDetailActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_anonymous_user_detail);
		
		JoinerModel model=(JoinerModel)getIntent().getSerializableExtra("model");
		boolean isCreator=getIntent().getBooleanExtra("isCreator", false);
		// Without a model, only a title-less action bar is set up, and the contact view keeps
		// whatever the layout gives it.
		if(model==null){
			Log.e(Tag,"model is null");
			CustomActionbar.setCustomActionbar(this);
		}else{
			String title=model.getNickName();
			CustomActionbar.setCustomActionbar(this,title);
			TextView contactTextView=(TextView)findViewById(R.id.contactTextView);
			
			//check is phone number
			if(model.getContact().matches("\\d{11}")){
				if(isCreator){//creator
					contactTextView.setText(model.getContact());
				}else{//not creator
					// Keeps the first three and the last four digits, so 12345678901 becomes
					// 123****8901.
					contactTextView.setText(
							model.getContact().substring(0,3)+"****"+model.getContact().substring(7,11));
				}
			}else{//is not phone number
				contactTextView.setText(model.getContact());
			}
		}
	}
}
