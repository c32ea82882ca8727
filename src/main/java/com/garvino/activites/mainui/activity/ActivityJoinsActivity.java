/*
 * Shows the people who joined one activity in a grid, opens a detail screen when one is tapped,
 * and lets the activity's creator select people in an action mode. The ActivityModel comes from
 * the intent, is reloaded from the DataStorage cache on every resume, and the grid adapter is
 * rebuilt from its join list each time. The action mode takes one of two paths depending on
 * whether the activity has started. Before the start, the plain grid becomes multi-choice and the
 * checked people are removed with a PUT. After the start, a sectioned pinned grid lists unrated
 * quitters and then unrated joiners, and the checked user ids are sent with a POST. A successful
 * request reloads the data, and ending the mode restores the plain grid and its click listener.
 */
package com.garvino.activites.mainui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.collect.Lists;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.extend.CheckableAvatarCell;
import com.garvino.activites.mainui.personinfo.AnonymousUserDetailActivity;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;

import dev.dworks.libs.astickyheader.SimpleSectionedGridAdapter;
import dev.dworks.libs.astickyheader.ui.PinnedSectionGridView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityJoinsActivity extends SherlockActivity
		implements AdapterView.OnItemClickListener {
	
	private static final String Tag = "ActivityJoinsActivity";
	/**
	 * Intent extra key; the value must be a Serializable ActivityModel, otherwise onCreate
	 * finishes the screen.
	 */
	public static final String INTENT_KEY_ACTIVITY_MODEL = "activityModel";

	/**
	 * Plain grid, used for browsing and for selection while the activity has not started.
	 */
	GridView mGridView;
	/**
	 * Sectioned grid, visible only during the action mode once the activity has started.
	 */
	PinnedSectionGridView mPinnedSectionGridView;
	
	/**
	 * Current activity data; onRefresh replaces it with a freshly parsed model whenever a cache
	 * load completes.
	 */
	ActivityModel mActivityModel;
	
	/**
	 * Assigned at the end of onCreate; the action mode callbacks use it as the Toast and HTTP
	 * context.
	 */
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AndroidUtil.setCommonActionBarStyle4Activity(this);
		setContentView(R.layout.activity_activity_joins);
		
		mActivityModel = (ActivityModel) this.getIntent().getSerializableExtra(INTENT_KEY_ACTIVITY_MODEL);
		// Returning early leaves the views unassigned, so nothing below this point may run without
		// a model.
		if (mActivityModel == null) {
			Log.d(Tag, "activity model is null, finish");
			finish();
			return;
		}
				
		mPinnedSectionGridView = (PinnedSectionGridView) findViewById(R.id.astickyheader_joins_grid);
		mGridView = (GridView) findViewById(R.id.joins_grid);
		
		// No choice mode, so taps reach the item click listener instead of toggling checks.
		mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
		// Shows the join list from the intent until onRefresh's cache load replaces the adapter.
		mGridView.setAdapter(new JoinsAdapter(mActivityModel.getJoinList(), false));

		onGridItemClick();
		mContext = this;
	}
	
	/**
	 * Installs the tap-to-detail listener; onDestroyActionMode calls this again because
	 * onCreateActionMode clears the listener.
	 */
	protected void onGridItemClick() {
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				JoinerModel joinerModel = (JoinerModel) parent.getAdapter().getItem(
						position);

				// Quick-join entries open the anonymous detail screen with the whole model, while
				// members are opened by id.
				boolean isQuickJoin = joinerModel.isQuickJoin();
				if(isQuickJoin){
					Intent intent = new Intent(view.getContext(),
							AnonymousUserDetailActivity.class);
					intent.putExtra("model", joinerModel);
					// Without a stored profile, isCreator is sent as false instead of asking the
					// model.
					if (ProjectUtil.getProfile(ActivityJoinsActivity.this) == null){
						intent.putExtra("isCreator", false);
					} else {
						intent.putExtra("isCreator", mActivityModel.isCreatedByMe(ActivityJoinsActivity.this));
					}
					startActivity(intent);
				} else {
					// id is the adapter's getItemId, which JoinsAdapter returns as the joiner's
					// user id, so user 42 is passed as "42".
					String user_id = String.valueOf(id);
					Intent intent = new Intent(view.getContext(), UserDetailActivity.class);
					intent.putExtra("id", user_id);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_joins, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returning false hides the menu, so the select action appears only when the activity's
		// creator id equals the signed-in user's id.
		return mActivityModel.getCreatorId().equals(UserAuthManager.shareUserAuthManager(this).getUserId_2());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = false;
		int id = item.getItemId();
		// Starting the mode runs AnActionModeOfOperateJoins.onCreateActionMode, which swaps grids
		// and adds the operate item.
		if (id == R.id.action_select) {
			AnActionModeOfOperateJoins cb = new AnActionModeOfOperateJoins();
			mMode = startActionMode(cb);
			res = true;
		}
		else if (id == android.R.id.home) {
            finish();
        }
		if (res == false) {
			res = super.onOptionsItemSelected(item);
		}
		return res;
	}
	
	/**
	 * Holds the action mode started from the select item.
	 */
	ActionMode mMode;


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Clicks are handled by the listener set in onGridItemClick()
	}

	@Override
	public void onResume() {
		// Runs on every resume, including the first one after onCreate, so the grid is always
		// refreshed from storage.
		onRefresh();
		super.onResume();
	}

	protected void onRefresh() {
		
		DataStorage dataStorage = DataManager.sharedInstance(getApplicationContext()).getActivityDataStorage();
		final String activityID = mActivityModel.getActivityId();
		
		// On failure the callback does nothing, so the grid keeps its current adapter.
		dataStorage.load(activityID, new DataStorage.AsyncHandler(){

			@Override
			public void onLoadingComplete(String source) {
				DataStorage dataStorage = DataManager.sharedInstance(getApplicationContext()).getActivityDataStorage();
				
				Map<String, Object> data = dataStorage.getCache(activityID);
				// Replacing the model means later menu checks and action mode callbacks read the
				// refreshed lists.
				mActivityModel = ActivityDataHandle.handleDataForOneActivity(data);
				// The rebuilt adapter has check mode off and shows the full join list.
				mGridView.setAdapter(new JoinsAdapter(mActivityModel.getJoinList(), false));
			}

			@Override
			public void onFailure(String source) {
				
			}
			
		});
	}
	
	/**
	 * Asks ProjectUtil to update three activity lists after people are removed.
	 */
	private void onKickOutEvent() {
		ProjectUtil.updateActivityList(this);
		ProjectUtil.updateFriendActivityList(this);
		ProjectUtil.updateNearByActivityList(this);
	}
	
	/**
	 * Callback for the selection action mode; the branch it takes is chosen by
	 * mActivityModel.isNotStarted().
	 */
	private final class AnActionModeOfOperateJoins implements ActionMode.Callback {
		
		@Override
		public boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
			
			final ArrayList<JoinerModel> joinersNotMarked;
			final ArrayList<JoinerModel> quitsNotMarked;
			final ArrayList<JoinerModel> joiners;

            // 对报名后退出的人去除已打分的人
			{
				// Drops quitters whose user id appears in the quit rating list; a null list keeps
				// them all. For example, quitters 3 and 5 with ratings [5] leave only 3.
				quitsNotMarked = new ArrayList<JoinerModel>();
				List<Integer> quitRatingList = mActivityModel.getQuitRatingList();
				for(JoinerModel i : mActivityModel.getQuitList()) {
					if (quitRatingList == null) {
						quitsNotMarked.add(i);
					} else {
						boolean marked = false;
						for (Integer j : quitRatingList) {
							if (j.intValue() == i.getUserId().intValue()){
								marked = true;
							}
						}
						if(!marked) quitsNotMarked.add(i);
					}
				}
			}

			// filter the creator
			{
				// The join list without the creator; only the not-started branch uses it, so the
				// creator cannot be selected.
				joiners = new ArrayList<JoinerModel>();
				for (JoinerModel i : mActivityModel.getJoinList()) {
					if(!i.isCreator()) joiners.add(i);
				}
			}

			// 对参加者去除已打分的人
			{
				// Same filtering as for quitters, checked against getQuitRatingList, and the
				// creator is skipped as well.
				joinersNotMarked = new ArrayList<JoinerModel>();
				List<Integer> quitRatingList = mActivityModel.getQuitRatingList();
				for(JoinerModel i : mActivityModel.getJoinList()) {
					if (i.isCreator()) {
						continue;
					}
					if (quitRatingList == null) {
						joinersNotMarked.add(i);
					} else {
						boolean marked = false;
						for (Integer j : quitRatingList) {
							if (j.intValue() == i.getUserId().intValue()) {
								marked = true;
							}
						}
						if (!marked) {
							joinersNotMarked.add(i);
						}
					}
				}
			}
			
			// Removes the listener so taps select people instead of opening detail screens;
			// onDestroyActionMode restores it.
			mGridView.setOnItemClickListener(null);
			
			if (!mActivityModel.isNotStarted()) {
				mGridView.setVisibility(View.GONE);
				mPinnedSectionGridView.setVisibility(View.VISIBLE);
				// Posting to a Handler defers the adapter setup to a later main-thread message,
				// after the visibility swap.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						JoinsAndQuitsAdapter adapter = new JoinsAndQuitsAdapter(joinersNotMarked, quitsNotMarked);
						SimpleSectionedGridAdapter simpleSectionedGridAdapter =
								new SimpleSectionedGridAdapter(ActivityJoinsActivity.this, adapter,
										R.layout.activity_activity_joins_grid_header,
										R.id.header_layout, R.id.headerTextView);

						simpleSectionedGridAdapter.setGridView(mPinnedSectionGridView);

						ArrayList<SimpleSectionedGridAdapter.Section> sections =
								new ArrayList<SimpleSectionedGridAdapter.Section>();

						// Headers are added only when there are quitters. JoinsAndQuitsAdapter
						// puts quitters first, so the second header sits at quitsNotMarked.size();
						// two quitters give headers at 0 and 2. With no quitters there are no
						// headers.
						if(!(quitsNotMarked.isEmpty())){
							sections.add(new SimpleSectionedGridAdapter.Section(0, "报名后退出"));
							sections.add(new SimpleSectionedGridAdapter.Section(quitsNotMarked.size(), "参加者"));
						}

						simpleSectionedGridAdapter.setSections(sections.toArray(new SimpleSectionedGridAdapter.Section[0]));
						mPinnedSectionGridView.setAdapter(simpleSectionedGridAdapter);
					}
				});

				MenuItem item = menu.add("标记鸽子");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(final MenuItem item) {
						
						AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
						ArrayList<Long> user_ids = new ArrayList<Long>();
						
						// Collects the user ids of every checked position in the pinned grid.
						SparseBooleanArray checked = mPinnedSectionGridView.getCheckedItemPositions();
						for (int i = 0; i < mPinnedSectionGridView.getCount(); ++i) {
							if (checked.get(i) == true) {
								JoinerModel j = (JoinerModel) mPinnedSectionGridView.getAdapter().getItem(i);
								Long user_id = j.getUserId();
								user_ids.add(user_id);
							}
						}

						// With an empty selection only a Toast is shown and no request is sent.
						if (user_ids.size() == 0) {
							Toast.makeText(mContext, "请选择标记谁放了鸽子", Toast.LENGTH_SHORT).show();
						} else {
							// The ratings are posted to the server URL plus
							// "activity/{activityId}/quited_ratings".
							String activityId = mActivityModel.getActivityId();
							
							JSONObject params = new JSONObject();
							StringEntity entity = null;
							try {
								// Request body is {"user_ids":[...]}, encoded as UTF-8 JSON.
								params.put("user_ids", new JSONArray(user_ids));
								entity = new StringEntity(params.toString(),"UTF-8");
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} 

							// call api to rate quits for upload to the server
							client.post(mContext, Root.getInstance(ActivityJoinsActivity.this).getServerUrl() + "activity/" + activityId + "/quited_ratings",
									null, entity, "application/json", new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers,
															  JSONObject response) {
											Toast.makeText(mContext, "标记鸽子成功", Toast.LENGTH_SHORT).show();
											// Reloads the activity data after the server accepts
											// the ratings.
											onRefresh();
										}

										@Override
										public void onFailure(int statusCode, Header[] headers, Throwable throwable,
															  JSONArray errorResponse) {
											Toast.makeText(mContext, "标记鸽子失败", Toast.LENGTH_SHORT).show();
										}
									});
						}
						// Returning false lets the click reach onActionItemClicked, which ends the
						// mode.
						return false;
					}
				});
				
			}
			else {
				// 将不允许踢出创建者
				mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);
				mGridView.setAdapter(new JoinsAdapter(joiners, true));
				MenuItem item = menu.add("踢出活动");
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(final MenuItem _item) {

						AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
						
						// For member users
						List<Long> user_ids = new ArrayList<Long>();
						// For anonymous users
						List<String> quick_join_ids = Lists.newArrayList();
						
						// Splits the checked entries: quick-join entries by quick-join id, members
						// by user id.
						SparseBooleanArray checked = mGridView.getCheckedItemPositions();
						for (int i = 0; i < mGridView.getCount(); ++i) {
							if (checked.get(i) == true) {
								JoinerModel j = (JoinerModel) mGridView.getAdapter().getItem(i);
								Long user_id = j.getUserId();
								if (j.isQuickJoin()) {
									quick_join_ids.add(j.getQuickJoinId());
								} else {
									user_ids.add(user_id);
								}
							}
						}

						// A request is sent if either list has an entry.
						if (user_ids.size() == 0 && quick_join_ids.size() == 0) {
							Toast.makeText(mContext, "请选择将谁踢出活动", Toast.LENGTH_SHORT).show();
						} else {
							// call api to kick out for upload to the server
							String activityId = mActivityModel.getActivityId();
							
							JSONObject params = new JSONObject();
							StringEntity entity = null;
							try {
								// Both arrays are always sent, and either one may be empty.
								params.put("user_ids", new JSONArray(user_ids));
								params.put("quick_joiner_ids", new JSONArray(quick_join_ids));
								entity = new StringEntity(params.toString(),"UTF-8");
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							} 

							// The removal is a PUT to the server URL plus
							// "activity/{activityId}/joins".
							client.put(mContext,
									Root.getInstance(ActivityJoinsActivity.this).getServerUrl() + "activity/"
											+ activityId + "/joins", null, entity, "application/json",
									new JsonHttpResponseHandler() {
										@Override
										public void onSuccess(int statusCode, Header[] headers,
												JSONObject response) {
											// Other activity lists are updated before the Toast
											// and the reload of this screen.
											onKickOutEvent();
											Toast.makeText(mContext, "踢人成功", Toast.LENGTH_SHORT).show();
											onRefresh();
										}

										@Override
										public void onFailure(int statusCode, Header[] headers,
												Throwable throwable, JSONArray errorResponse) {
											Toast.makeText(mContext, "踢人失败", Toast.LENGTH_SHORT).show();
										}
									});
						}
						// As with the rating item, returning false lets the click end the action
						// mode.
						return false;
					}
				});
			}
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu built in onCreateActionMode is not changed afterwards.
			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// Any action item ends the mode, which triggers onDestroyActionMode.
			mode.finish();
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			
			// Undoes whichever branch onCreateActionMode took: after the start, the plain grid is
			// shown again and the pinned grid's adapter is released. Before the start, checks are
			// cleared and the unfiltered join list is shown without checkboxes.
			if (!mActivityModel.isNotStarted()) {
				mGridView.setVisibility(View.VISIBLE);
				mPinnedSectionGridView.setVisibility(View.GONE);
				mPinnedSectionGridView.setAdapter(null);
			}
			else {
				mGridView.setChoiceMode(GridView.CHOICE_MODE_NONE);
				mGridView.clearChoices();
				mGridView.setAdapter(new JoinsAdapter(mActivityModel.getJoinList(), false));
			}
			// Restores tap-to-detail, which was removed while selecting.
			onGridItemClick();
		}
	};
	
	/**
	 * Adapter over one joiner list; check mode decides whether new cells show a checkbox.
	 */
	private class JoinsAdapter extends BaseAdapter {
		
		private List<JoinerModel> mJoiners;
		private boolean mCheckMode = false;
		
		public JoinsAdapter(List<JoinerModel> joiners, boolean checkMode) {
			mJoiners = joiners;
			mCheckMode = checkMode;
		}

		@Override
		public int getCount() {
			return mJoiners.size();
		}

		@Override
		public Object getItem(int position) {
			return mJoiners.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Returns the user id, which the click listener passes on as the member id.
			return mJoiners.get(position).getUserId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new CheckableAvatarCell(ActivityJoinsActivity.this);
				// The checkbox is set only when a cell is created, since the check mode is fixed
				// for each adapter instance.
				if (mCheckMode) {
					((CheckableAvatarCell)convertView).showCheckBox();
				}
			}

			final CheckableAvatarCell view = (CheckableAvatarCell)convertView;
			view.setData((JoinerModel)getItem(position));

			return convertView;
		}
	}

	/**
	 * Concatenates quitters and then joiners. With 2 quitters and 3 joiners, positions 0–1 are
	 * quitters and positions 2–4 map to joiners 0–2.
	 */
	private class JoinsAndQuitsAdapter extends BaseAdapter {
		private List<JoinerModel> mJoiners;
		private List<JoinerModel> mQuits;	
		
		public JoinsAndQuitsAdapter(List<JoinerModel> joiners, List<JoinerModel> quits) {
			mJoiners = joiners;
			mQuits = quits;
		}

		public int getCount() {
			return mQuits.size() + mJoiners.size();
		}

		/**
		 * Positions past the quitters are shifted by mQuits.size() into the joiner list.
		 */
		public Object getItem(int position) {
			Object item;
			if (position < mQuits.size()) {
				item = mQuits.get(position);
			} else {
				int pos = position - mQuits.size();
				item = mJoiners.get(pos);
			}
			return item;
		}

		@Override
		public long getItemId(int position) {
			long itemId;
			if (position < mQuits.size()) {
				itemId = mQuits.get(position).getUserId();
			} else {
				int pos = position - mQuits.size();
				itemId = mJoiners.get(pos).getUserId();
			}
			return itemId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
					
			if (convertView == null) {
				// Every new cell shows a checkbox, because this adapter is built only in the
				// selection mode.
				convertView = new CheckableAvatarCell(ActivityJoinsActivity.this);
				((CheckableAvatarCell)convertView).showCheckBox();
			}
			
			final CheckableAvatarCell view = (CheckableAvatarCell)convertView;
			view.setData((JoinerModel)getItem(position));
			
			return convertView;
		}
		
	}
}
