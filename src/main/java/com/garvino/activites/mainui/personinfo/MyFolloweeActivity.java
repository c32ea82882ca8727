/*
 * Lists the users the current user follows, sorted by the pinyin of their display names; tapping a
 * row opens that user's detail screen. The list is not built in onCreate. onCreate registers with
 * EventBus and asks ProjectUtil to update followee info, and each FollowInfoChangedEvent then
 * rebuilds the list from the cached followee data in ListDataStorage. The action bar menu also
 * offers a screen for adding a new follow.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.garvino.activites.R;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.FollowModel;
import com.garvino.activites.service.FollowDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.PinYin;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyFolloweeActivity extends SherlockActivity {
	private final String Tag="MyFolloweeActivity";
	private ListDataStorage listDataStorage;

	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_followees);

		AndroidUtil.setCommonActionBarStyle4Activity(this);

		listDataStorage=ListDataStorage.getInstance(getApplicationContext());
		listView = (ListView) findViewById(R.id.listView);
		// Registration is what makes onEvent receive FollowInfoChangedEvent, so it must happen for
		// the list to ever fill.
		EventBus.getDefault().register(this);
		// Only starts the update; rows appear when the resulting event reaches onEvent.
		ProjectUtil.updateFolloweeInfo(this);
	}

	/**
	 * EventBus calls this for every posted FollowInfoChangedEvent, and each call rebuilds the
	 * whole list from the cache.
	 */
	public void onEvent(ProjectUtil.FollowInfoChangedEvent event){
		Log.e(Tag,"update list");
		refreshUI();
	}


	/**
	 * Reads the cached followee map, turns it into models through FollowDataHandle, sorts them,
	 * and flattens each one into a string-keyed row map. A new adapter and click listener are then
	 * installed. Both share mData, so a list position always maps to the same row map.
	 */
	private void refreshUI() {
		final ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

		Map<String, Object> data=listDataStorage.getCacheList(ListDataStorage.FOLLOWEE_LIST);
		List<FollowModel> followeeList= FollowDataHandle.getFolloweeList(data);

		// Compares the pinyin forms of the display names, so Chinese names sort by their romanized
		// spelling rather than by raw character codes.
		Collections.sort(followeeList, new Comparator<FollowModel>() {
			@Override
			public int compare(FollowModel lhs, FollowModel rhs) {
				return PinYin.getPinYin(lhs.getDisplayName()).compareTo(PinYin.getPinYin(rhs.getDisplayName()));
			}
		});

		for(FollowModel followModel:followeeList){
			Map<String, Object> item = new HashMap<String, Object>();
			// The id is stored as a String, which is what the click handler casts it back to and
			// passes as the "id" extra.
			item.put("id", String.valueOf(followModel.getUserID()));
			item.put("avatar", followModel.getAvatarUrl());
			item.put("nickName", followModel.getDisplayName());
			item.put("signature", followModel.getSignature());
			mData.add(item);
		}
		listView.setAdapter(new RowAdapter(mData));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String user_id = (String) mData.get(position).get("id");
				Intent intent = new Intent(view.getContext(), UserDetailActivity.class);
				intent.putExtra("id", user_id);
				// Every user in this list is a followee, so the detail screen is always told the
				// user is already followed.
				intent.putExtra("followed", true);
				startActivity(intent);
			}
		});
	}

	/**
	 * Adapts the list of row maps built by refreshUI; item ids are simply positions.
	 */
	class RowAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> data;

		public RowAdapter(ArrayList<Map<String, Object>> data) {
			inflater = (LayoutInflater) MyFolloweeActivity.this.getApplicationContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int position, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call, and the recycled view passed in is not
			// reused.
			View cv = inflater.inflate(R.layout.activity_followers_listitem, null);
			ImageView avatar = (ImageView) cv.findViewById(R.id.avatarImageView);
			TextView nickNameTextView = (TextView) cv.findViewById(R.id.nickNameTextView);
			TextView signatureTextView = (TextView) cv.findViewById(R.id.signatureTextView);
			final Button followButton = (Button) cv.findViewById(R.id.followButton);
			// The follow button from the shared row layout is hidden, because nobody here needs a
			// follow action.
			followButton.setVisibility(View.GONE);
			Map<String, Object> itemData = data.get(position);

			ImageUtil.showAvatarFromURL(avatar,(String) itemData.get("avatar"));
			nickNameTextView.setText((String) itemData.get("nickName"));
			signatureTextView.setText((String) itemData.get("signature"));

			Boolean followed = (Boolean) itemData.get("followed");
			return cv;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getSupportMenuInflater();
		// Inflates the menu whose add_new_follow item is handled in onOptionsItemSelected.
		inflater.inflate(R.menu.me_menu_new_follow, menu);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.add_new_follow:
				// Opens the add-follow screen; this list changes only when a new
				// FollowInfoChangedEvent arrives.
				Intent intent = new Intent(this, AddFollowActivity.class);
				startActivity(intent);
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

}
