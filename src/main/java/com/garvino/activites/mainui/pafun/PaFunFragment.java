/*
 * Shows a pull-to-refresh list of activities for one city, built only from the cached list that
 * ListDataStorage fills. The city comes from saved preferences, a location fix, or a
 * CityChangeEvent posted after ChooseCityActivity. listRefresh checks the city against the cached
 * city list, falls back to a default city when it is missing, saves it, and starts a load whose
 * shared handler rebuilds the adapter through refreshData. The fields citycode, cityName and
 * streetName are shared by the location listener, the delayed retry in reLocation, listRefresh and
 * onEvent, so the last writer wins. onCreateView must run first because it creates the views,
 * location client and handler that every other method uses.
 */
package com.garvino.activites.mainui.pafun;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.CacheManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.CityModel;
import com.garvino.activites.models.PafunActivityModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.CityDataHandle;
import com.garvino.activites.service.PaFunActivityDataHandle;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.MyRequestParams;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PaFunFragment extends Fragment
{

	/**
	 * Used both as the log tag and as the key passed to ProjectUtil.updateCacheEditor and
	 * CacheManager.refreshManage.
	 */
	private static final String Tag = "PaFunFragment";
	/**
	 * Name under which this fragment's activity list is cached and loaded in ListDataStorage.
	 */
	private static final String LIST_NAME = ListDataStorage.PAFUN;

	/**
	 * Keys of the cache SharedPreferences; the city name key is also the Intent extra sent to
	 * ChooseCityActivity.
	 */
	public static final String Key_CityName = "cityname";
	public static final String Key_CityCode = "citycode";
	public static final String Key_StreetName = "streetName";

	/**
	 * Keys of the per-row maps built in refreshData; RowAdapter reads only poster, title, hot
	 * degree and tags, and the click listener reads the literal "position" key.
	 */
	private static final String Activity_Model = "model";
	private static final String Activity_ID = "activity_id";
	private static final String Activity_Title = "title";
	private static final String Activity_Templete_Used = "templete_used";
	private static final String Activity_Poster = "poster_url";
	private static final String Activity_Actions = "actions";
	private static final String Activity_Hot_Degree = "hot_degree";
	private static final String Activity_Tags = "tags";
	private static final String Activity_Address = "address";

	/**
	 * Completion callback shared by the loads that listRefresh and onEvent start; it is assigned
	 * in onCreateView after the first refreshData, which does not need it.
	 */
	private ListDataStorage.AsyncHandler handler;
	private ListDataStorage dataStorage;

	private String citycode;
	private String cityName;
	private String streetName;

	private TextView streetTextView;
	private TextView cityNameTextView;
	private ImageView chooseCityImageView;

	private BDLocationListener mLocationListener;
	private LocationClient mLocationClient;

	private LinearLayout noDataLinearLayout;
	private ListView listView;
	private PullToRefreshListView pullToRefreshView;

	/**
	 * Set in onAttach so that getAttachedActivity still has a context when getActivity returns
	 * null.
	 */
	Activity mActivity;

	private LinearLayout headerLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_pafun, container, false);
		pullToRefreshView = (PullToRefreshListView) view
				.findViewById(R.id.pull_to_refresh_listview);
		listView = pullToRefreshView.getRefreshableView();
		noDataLinearLayout = (LinearLayout) view
				.findViewById(R.id.noDataLinearLayout);
		cityNameTextView = (TextView) view.findViewById(R.id.cityNameTextView);
		streetTextView = (TextView) view.findViewById(R.id.streetTextView);
		chooseCityImageView = (ImageView) view
				.findViewById(R.id.chooseCityImageView);
		// The header's first child is the network warning that resetNetStatus shows or hides.
		headerLayout = (LinearLayout) ((LayoutInflater) getAttachedActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.view_net_status, null);
		
		listView.removeHeaderView(headerLayout);
		listView.addHeaderView(headerLayout);
		
		// Shown at once when offline; the refreshData call below sets the same child again through
		// resetNetStatus.
		if (!ComeOnClient.checkNetworkInfo(getAttachedActivity()
				.getApplicationContext()))
		{
			headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
		}
		
		mLocationClient = Root.getInstance(getAttachedActivity()).getLocationClient();
		// The listener only stores the fix; it does not refresh. reLocation and listRefresh read
		// citycode later, so a fix that arrives after those checks is used only on the next
		// refresh. A fix with a city code ends the location request.
		mLocationListener = new BDLocationListener()
		{

			@Override
			public void onReceiveLocation(BDLocation bdLocation)
			{
				// Each fix overwrites all three fields, and the values may be null; listRefresh
				// and reLocation turn a null code into "".
				citycode = bdLocation.getCityCode();
				cityName = bdLocation.getCity();
				streetName = bdLocation.getStreet();
				if (citycode != null)
				{
					mLocationClient.stop();
				}
			}

		};
		// Registered before the first reLocation below, so that its fix is stored.
		mLocationClient.registerLocationListener(mLocationListener);

		// 设置下拉刷新
		pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
		{

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView)
			{
				listRefresh();
			}
		});

		dataStorage = ListDataStorage.getInstance(getAttachedActivity());
		// First fill reads only the cache, so saved rows show before any network load; with an
		// empty cache the adapter is empty.
		refreshData();

		// On completion it rebuilds the rows from the new cache, shows the current location
		// fields, records the refresh for Tag and closes the spinner, in that order. On failure
		// the old adapter stays and only the spinner and network warning change.
		handler = new ListDataStorage.AsyncHandler()
		{

			@Override
			public void onLoadingComplete(String listName)
			{
				Log.d(Tag, "refresh complete");
				refreshData();
				setUILocInfo();
				ProjectUtil.updateCacheEditor(getAttachedActivity(), Tag);
				pullToRefreshView.onRefreshComplete();
			}

			@Override
			public void onFailure(String listName)
			{
				Log.d(Tag, "refresh failure");
				pullToRefreshView.onRefreshComplete();
				resetNetStatus();
			}
		};
		// 设置刚进pafun界面的时候的城市定位
		citycode = ProjectUtil.getCacheSharePre(getAttachedActivity()).getString(
				Key_CityCode, "");
		cityName = ProjectUtil.getCacheSharePre(getAttachedActivity()).getString(
				Key_CityName, "未知");
		streetName = ProjectUtil.getCacheSharePre(getAttachedActivity()).getString(
				Key_StreetName, "重新定位");
		setUILocInfo();

		// 尚未定位时进行重新定位
		if (streetName.equals("重新定位"))
		{
			reLocation();
		}

		// 点击重新定位按钮
		streetTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// reLocation always returns true, so every tap both restarts location and
				// refreshes at once with whatever citycode holds now.
				if (reLocation())
				{
					Log.d(Tag, "relocate success, refreshing");
					listRefresh();
				}
			}
		});

		// The city picker stays disabled until listRefresh finds the city unlisted or the retry in
		// reLocation gets no code.
		setChooseDisableState();
		// 点击切换城市
		cityNameTextView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getAttachedActivity(),
						ChooseCityActivity.class);
				intent.putExtra(Key_CityName, cityName);
				startActivity(intent);
			}
		});
		// Registration makes onEvent receive CityChangeEvent until onDestroyView unregisters.
		EventBus.getDefault().register(this);
		// Runs the same check as a fragment being shown again, so the first view triggers
		// listRefresh when CacheManager says the cache for Tag is due.
		onHiddenChanged(false);
		return view;
	}

	/**
	 * Child views of one row, stored as the row's tag so recycled rows skip findViewById.
	 */
	public static class ViewHolder
	{
		ImageView bg;
		TextView hotDegreeTextView;
		TextView title;
		TextView tag;
	}

	private void setChooseDisableState()
	{
		cityNameTextView.setEnabled(false);
		chooseCityImageView.setVisibility(View.INVISIBLE);
	}

	/**
	 * Besides enabling the picker, this resets the street text to 重新定位 so the user can tap it to
	 * try locating again.
	 */
	private void setChooseEnableState()
	{
		cityNameTextView.setEnabled(true);
		streetTextView.setText("重新定位");
		chooseCityImageView.setVisibility(View.VISIBLE);
	}

	private void setUILocInfo()
	{
		cityNameTextView.setText(cityName);
		streetTextView.setText(streetName);
	}

	/**
	 * 从缓存加载列表数据并刷新界面
	 * */
	private void refreshData()
	{
		// Each model becomes one map; "position" keeps its index in activityList so a click can
		// find the model again.
		ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();

		Map<String, Object> data = dataStorage.getCacheList(LIST_NAME);
		final List<PafunActivityModel> activityList = PaFunActivityDataHandle
				.handleDataForActivityList(data);
		PafunActivityModel model;
		for (int i = 0; i < activityList.size(); i++)
		{
			model = activityList.get(i);
			// Tags are joined with spaces; the poster is the first cover, or "" when there are no
			// covers.
			String tags = Joiner.on(" ").join(model.getTags());
			List<String> covers = model.getCovers();
			String s = covers.size() > 0 ? covers.get(0) : "";
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(Activity_Model, model);
			item.put(Activity_ID, model.getId());
			item.put(Activity_Title, model.getTitle());
			item.put(Activity_Tags, tags);
			item.put(Activity_Address, model.getPoiAddress());
			item.put(Activity_Poster, s);
			item.put(Activity_Hot_Degree, model.getHotDegree());
			item.put(Activity_Templete_Used, model.getTempleteUsedCount());
			item.put(Activity_Actions, model.getActions());
			item.put("position", i);
			mData.add(item);
		}
		resetNetStatus();
		// Only hides the no-data layout; an empty list leaves its visibility as it was.
		if (mData.size() > 0)
		{
			noDataLinearLayout.setVisibility(View.GONE);

		}
		// A new adapter replaces the old one on every call, so the list always shows the current
		// cache.
		RowAdapter adapter = new RowAdapter(getAttachedActivity(), mData);
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// With a header added, the ListView wraps the adapter, and the header row yields
				// null here, so clicks on it open nothing.
				Map<String, Object> map = (Map<String, Object>) parent
						.getAdapter().getItem(position);
				if (map != null)
				{
					Intent intent = new Intent(getAttachedActivity(),
							PaFunDetailActivity.class);
					// activityList is the list captured by this same refreshData call, so the
					// stored index matches it.
					intent.putExtra(IntentExtraConst.PA_FUN_ACTIVITY_MODEL,
							activityList
									.get((Integer) map.get("position")));
					startActivity(intent);
				}
			}
		});
	}

	private class RowAdapter extends BaseAdapter
	{
		private LayoutInflater inflater;
		private ArrayList<Map<String, Object>> data;

		public RowAdapter(Activity activity, ArrayList<Map<String, Object>> mdata)
		{
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			data = mdata;
		}

		@Override
		public int getCount()
		{
			return data.size();
		}

		@Override
		public Object getItem(int position)
		{
			return data.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;
			if (convertView == null)
			{
				// Inflated without a parent, so the cell's root layout parameters from XML are not
				// applied.
				convertView = inflater.inflate(R.layout.list_cell_pa_activity,
						null);
				holder = new ViewHolder();
				holder.bg = (ImageView) convertView.findViewById(R.id.bg);
				holder.title = (TextView) convertView
						.findViewById(R.id.activity_list_title);
				holder.tag = (TextView) convertView
						.findViewById(R.id.activity_list_tag);
				holder.hotDegreeTextView = (TextView) convertView
						.findViewById(R.id.hotDegreeTextView);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}
			Map<String, Object> local = data.get(position);

			{
				ImageUtil.showBgFromURL(holder.bg,
						String.valueOf(local.get(Activity_Poster)));
				// Placeholder and fallback colors cycle by row: with 9 colors, row 10 uses index
				// 1, #91D1F4.
				final String[] colors = { "#DAEEF9", "#91D1F4", "#BAC7E8",
						"#96D0DF", "#B6DEDE", "#5DBBC5", "#30B3E9", "#66ADBF",
						"#3BB3C3" };
				// Final copy of the recycled row, captured by the listener below.
				final View finalConvertView = convertView;
				ImageLoader.getInstance().displayImage(
						String.valueOf(local.get(Activity_Poster)), holder.bg,
						new DisplayImageOptions.Builder()
								.showImageOnLoading(
										new ColorDrawable(Color
												.parseColor(colors[position
														% colors.length])))
								.cacheOnDisk(true).cacheInMemory(true).build(),
						new ImageLoadingListener()
						{

							@Override
							public void onLoadingStarted(String imageUri,
									View view)
							{
								setBgColor();
							}

							@Override
							public void onLoadingFailed(String imageUri,
									View view, FailReason failReason)
							{
								setBgColor();
							}

							@Override
							public void onLoadingComplete(String imageUri,
									View view, Bitmap loadedImage)
							{
								// A finished load with an empty URI, as when the model has no
								// covers, still gets the colored background.
								if (imageUri == null || imageUri.equals(""))
								{
									setBgColor();
								}
							}

							@Override
							public void onLoadingCancelled(String imageUri,
									View view)
							{
								setBgColor();
								Log.d(Tag, "cancel");
							}

							private void setBgColor()
							{

								// Colors the whole row view, not the image view.
								finalConvertView.setBackgroundColor(Color
										.parseColor(colors[position
												% colors.length]));
							}
						});

			}
			// String.valueOf turns a missing value into the text "null".
			holder.title.setText(String.valueOf(local.get(Activity_Title)));
			holder.hotDegreeTextView.setText(String.format("%s ",
					String.valueOf(local.get(Activity_Hot_Degree))));

			holder.tag.setText(String.valueOf(local.get(Activity_Tags)));
			return convertView;
		}
	}

	/**
	 * 当用户选择的城市发生变化的时候使用这个回调
	 * */
	public void onEvent(ChooseCityActivity.CityChangeEvent event)
	{
		Log.d(Tag, "on event");
		CityModel cityModel = event.getCityModel();
		MyRequestParams params = new MyRequestParams();
		params.put("p1", cityModel.getCityCode());
		cityNameTextView.setText(cityModel.getCityName());
		Log.d(Tag, "loading new data");
		dataStorage.load(LIST_NAME, handler, params);
		this.citycode = cityModel.getCityCode();
		this.cityName = cityModel.getCityName();
		SharedPreferences.Editor editor = ProjectUtil.getCacheSharePre(
				getAttachedActivity()).edit();
		editor.putString(Key_CityCode, citycode);
		editor.putString(Key_CityName, cityName);
		editor.apply();

	}

	/**
	 * 根据网络状态显示或隐藏网络提示
	 * */
	private void resetNetStatus()
	{
		// Called after each list rebuild and after each failed load, so the header follows the
		// current network state.
		Log.d(Tag, "mActivity = "+mActivity);
		if (!ComeOnClient.checkNetworkInfo(getAttachedActivity()))
		{
			headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
		} else
		{
			headerLayout.getChildAt(0).setVisibility(View.GONE);
		}
	}

	@Override
	public void onAttach(Activity activity)
	{
		Log.d(Tag, "on attach");
		// Stored before super.onAttach so that getAttachedActivity can fall back to it.
		mActivity = activity;
		super.onAttach(activity);
	}

	@Override
	public void onDetach()
	{
		Log.e(Tag, "detached");
		super.onDetach();
	}

	@Override
	public void onDestroyView()
	{
		// Matches the register in onCreateView; a recreated view registers again.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy()
	{
		Log.d(Tag, "on destroy");
		super.onDestroy();
	}

	/**
	 * 刷新函数，整个界面的核心 刷新前应该检查cityList是否有效，如果当前城市在列表里寻获不到则改用默认城市
	 * */
	public void listRefresh()
	{

		// With no cached city list, checkCityListValidAndHandle starts an async load and returns.
		// The callback calls listRefresh again, which checks the city against the loaded list.
		List<CityModel> cityModelList = CityDataHandle
				.handleDataForCityList(dataStorage
						.getCacheList(ListDataStorage.CITY_LIST));
		// With no cached city list this starts the city list load, and the method then stops at
		// the check below.
		checkCityListValidAndHandle(cityModelList);
		if (cityModelList.isEmpty())
		{
			return;
		}
		// Lists.transform gives a live view, so contains below reads each city's code without
		// copying the list.
		List<String> cityCodes = Lists.transform(cityModelList,
				new Function<CityModel, String>()
				{

					@Override
					public String apply(CityModel input)
					{
						return input.getCityCode();
					}
				});
		// A null code from the location SDK becomes "" here, and "" means location failed: no load
		// is started, and a pull's spinner is closed.
		citycode = Strings.nullToEmpty(citycode);
		if (citycode.equals(""))
		{
			Log.e(Tag, "定位失败");
			pullToRefreshView.onRefreshComplete();
		}

		else
		{
			// A located code with no list, for example a city missing from the city list, enables
			// the picker and switches to the fallback code 131 with its city name and the 重新定位
			// street; that fallback is then saved and loaded.
			if (!cityCodes.contains(citycode))
			{
				Log.d(Tag, "cityCodes = " + cityCodes);
				Log.d(Tag, "所在地没有趴趣列表" + citycode);
				setChooseEnableState();
				citycode = "131";
				cityName = "北京市";
				streetName = "重新定位";
			}
			if (!citycode.equals(""))
			{
				setUILocInfo();
				// These are the values onCreateView reads at the next creation; a saved street of
				// 重新定位 makes that creation start location again.
				SharedPreferences.Editor editor = ProjectUtil.getCacheSharePre(
						getAttachedActivity()).edit();
				editor.putString(Key_CityCode, citycode);
				editor.putString(Key_CityName, cityName);
				editor.putString(Key_StreetName, streetName);
				editor.apply();

			}
			MyRequestParams params = new MyRequestParams();
			params.put("p1", citycode);
			// The result arrives in the shared handler, which rebuilds the list and closes the
			// spinner.
			dataStorage.load(LIST_NAME, handler, params);
		}
	}

	/**
	 * 检查cityList是否有效并进行必要操作
	 * */
	private void checkCityListValidAndHandle(List<CityModel> cityModelList)
	{
		if (cityModelList.isEmpty())
		{
			Log.d(Tag, "city list not cached");
			// Completion calls listRefresh again, which now reads the loaded city list; failure
			// only closes the spinner and updates the network warning.
			dataStorage.load(ListDataStorage.CITY_LIST, new ListDataStorage.AsyncHandler()
			{
				@Override
				public void onLoadingComplete(String listName)
				{
					listRefresh();
				}

				@Override
				public void onFailure(String listName)
				{
					Log.d(Tag, "get city list failed");
					pullToRefreshView.onRefreshComplete();
					resetNetStatus();
				}
			});
		}
	}

	/**
	 * 重新定位
	 * 
	 * @return true 表示调用实时定位
	 * */
	private boolean reLocation()
	{
		Log.d(Tag, "refreshing");
		// Started on every call; the listener or the retry below stops it.
		mLocationClient.start();
		// The location client runs until a fix with a city code arrives (the listener stops it) or
		// the check, repeated once after 2000 ms, gives up.
		citycode = Strings.nullToEmpty(citycode);
		// When a code is already known, from saved preferences or an earlier fix, there is no
		// retry and no refresh from here; the picker is just disabled.
		if (citycode.equals(""))
		{
			// The Handler uses the calling thread's Looper; the callers here run on the UI thread,
			// so the retry can touch views.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					citycode = Strings.nullToEmpty(citycode);
					if (citycode.equals(""))
					{
						// With still no code, location stops and the picker is enabled so the user
						// can choose a city by hand.
						Log.e(Tag, "retry failed");
						mLocationClient.stop();
						setChooseEnableState();
					} else
					{
						Log.d(Tag, "citycode = " + citycode);
						Log.d(Tag, "retry successed.");
						setChooseDisableState();
						// When reached from a tap, listRefresh has already run once with the empty
						// code and closed the spinner; this call starts the real load.
						listRefresh();
					}
				}
			}, 2000);
		} else
		{
			setChooseDisableState();
		}
		// Every path returns true.
		return true;
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		// CacheManager decides from Tag and the hidden flag whether a refresh is due.
		if (CacheManager.refreshManage(getAttachedActivity(), Tag, hidden))
		{
			listRefresh();
		}
	}

	private Activity getAttachedActivity()
	{
		// getActivity is null while the fragment is detached; mActivity from the last onAttach is
		// used then.
		Activity activity = getActivity(); // avoid null point exceptioin;
		if (activity == null)
		{
			activity = mActivity;
		}
		return activity;
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Log.d(Tag, "on start");
		// Registered again after onStop unregistered it.
		mLocationClient.registerLocationListener(mLocationListener);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		Log.d(Tag, "on stop");
		// Fixes that arrive between onStop and the next onStart are not stored.
		mLocationClient.unRegisterLocationListener(mLocationListener);
	}

}
