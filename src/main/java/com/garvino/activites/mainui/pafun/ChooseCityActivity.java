/*
 * Shows a pickable list of cities and reports the chosen one. onCreate fills the list from the
 * city cache through refreshUI. When the cache yields no city, it loads the city list and calls
 * refreshUI again once loading completes; a failed load only logs and leaves the list empty.
 * refreshUI sorts the cities and binds the click listener to that same sorted list. A tap posts a
 * CityChangeEvent on the default EventBus and finishes the activity.
 */
package com.garvino.activites.mainui.pafun;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garvino.activites.R;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.CityModel;
import com.garvino.activites.service.CityDataHandle;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.PinYin;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lets the user pick the city whose pafun list is shown. The cities come from the cached city list
 * (loaded when not cached yet), sorted by the pinyin of their names; a tap posts a CityChangeEvent,
 * which PaFunFragment answers by loading that city's list, and closes the screen.
 */
public class ChooseCityActivity extends SherlockActivity {
	private static final String Tag = "ChooseCityActivity";

	private ListDataStorage dataStorage;
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_city);
		AndroidUtil.setCommonActionBarStyle4Activity(this);
		setTitle("选择城市");

		// The current city's name comes from the caller's intent under PaFunFragment.Key_CityName.
		// Without it, the header shows the placeholder text instead.
		String current = getIntent().getStringExtra(PaFunFragment.Key_CityName);
		((TextView) findViewById(R.id.currentCityTextView)).setText("当前城市：" + (current == null ? "未知" : current));
		listView = (ListView) findViewById(R.id.cityListView);
		dataStorage = ListDataStorage.getInstance(getApplicationContext());
		// refreshUI returns false only when the cache produced no city, so only then is the list
		// fetched. The completion callback repaints from the newly filled cache.
		if (!refreshUI()) {
			Log.d(Tag, "city list not cached");
			dataStorage.load(ListDataStorage.CITY_LIST, new ListDataStorage.AsyncHandler() {
				@Override
				public void onLoadingComplete(String listName) {
					refreshUI();
				}

				@Override
				public void onFailure(String listName) {
					Log.d(Tag, "get city list failed");
				}
			});
		}
	}

	/**
	 * Shows the cached cities; false when none is cached.
	 */
	private boolean refreshUI() {
		// The list is sorted in place, and the click listener captures this same list, so a row's
		// position always indexes the matching CityModel. For example, names whose pinyin are
		// "beijing" and "shanghai" become rows 0 and 1 in that order.
		final List<CityModel> cities = CityDataHandle.handleDataForCityList(dataStorage
				.getCacheList(ListDataStorage.CITY_LIST));
		Collections.sort(cities, new Comparator<CityModel>() {
			@Override
			public int compare(CityModel lhs, CityModel rhs) {
				return PinYin.getPinYin(lhs.getCityName()).compareTo(PinYin.getPinYin(rhs.getCityName()));
			}
		});
		// Only the names go to the adapter. The model for a tapped row is looked up by position in
		// cities.
		List<String> names = new ArrayList<String>();
		for (CityModel city : cities) {
			names.add(city.getCityName());
		}
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CityModel city = cities.get(position);
				Log.d(Tag, "chosen " + city.getCityCode() + " " + city.getCityName());
				EventBus.getDefault().post(new CityChangeEvent(city));
				finish();
			}
		});
		// The adapter and listener are installed even for an empty list, so a later call simply
		// replaces both.
		return !cities.isEmpty();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item closes the screen without posting any event, so the shown city stays
		// unchanged.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posted when the user has chosen a city.
	 */
	public static class CityChangeEvent {
		private final CityModel cityModel;

		public CityChangeEvent(CityModel cityModel) {
			this.cityModel = cityModel;
		}

		public CityModel getCityModel() {
			return cityModel;
		}
	}
}
