/*
 * Lets the user pick a place for an activity being added by running a city-scoped keyword place
 * search and listing the hits. onCreate reads the city and query extras and starts doMySearch.
 * doMySearch shows a progress header and fires an asynchronous search. Its listener fills the
 * shared addressInfoModelArrayList, installs a fresh adapter and drops the header, or switches the
 * header to a no-result message. A tap is honoured only after results exist: it writes the chosen
 * address into the shared ActivityInfo, stores it through DatabaseUtil and finishes with
 * RESULT_OK.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.garvino.activites.R;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class AddressListActivity extends SherlockActivity {

    private static final String Tag = "AddressListActivity";
    private ListView mListView;
    private String source, city, query;
    private SearchView addressSearchView;
    private ArrayList<AddressInfoModel> addressInfoModelArrayList;
    private DatabaseUtil mDatabaseUtil;
    private ArrayListAdapter arrayListAdapter;
    private AddressInfoModel addressInfoModel;
    private PoiSearch mPoiSearch;
    /**
     * Stays false until a non-null result list arrives, so taps on the progress or no-result
     * header are ignored.
     */
    private boolean isSearchResult;
    /**
     * One header view is reused for both the searching state and the no-result state;
     * searchNoResult only rewrites its children.
     */
    private View searchHeaderView;


    /**
     * Taken from ActivityInfoManager here and written back there once an address is chosen.
     */
    ActivityInfo activityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_address_list);
        Intent intent = getIntent();
        source = getIntent().getStringExtra("source");
        city = intent.getStringExtra("city");
        query = intent.getStringExtra("query");
        AndroidUtil.setCommonActionBarStyle4AddActivity(this);
        mDatabaseUtil = DatabaseUtil.getDatabaseUtil(this);
        addressInfoModelArrayList = new ArrayList<AddressInfoModel>();
        searchHeaderView = getLayoutInflater().inflate(R.layout.list_search_header, null);
        activityInfo = ActivityInfoManager.getActivityInfo(this);
        mListView = (ListView) findViewById(R.id.addressResultList);
        // The search starts before the adapter below is set, so the progress header is added while
        // the list has no adapter.
        doMySearch(query);


        arrayListAdapter = new ArrayListAdapter(this, addressInfoModelArrayList);
        this.mListView.setAdapter(arrayListAdapter);
        this.mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Before results arrive the list holds only the header, so acting on a click here
                // would address no model.
                if (isSearchResult) {
                    // Reads through the list's current adapter, which already had the header
                    // removed when results were loaded, so position maps straight to the model
                    // list.
                    AddressInfoModel item = (AddressInfoModel) mListView.getAdapter().getItem(position);
                    // 添加活动时候的传递的地址信息
                    activityInfo.setMapAddress(item.toMapAddress());
                    // The updated info is stored back before finishing, so whoever receives
                    // RESULT_OK can read the new map address from the manager.
                    ActivityInfoManager.setActivityInfo(activityInfo);
                    mDatabaseUtil.putAddress(item);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }


    private void doMySearch(String query) {
        // The search object and its listener are built once and reused by later calls.
        if (mPoiSearch == null) {
            mPoiSearch = PoiSearch.newInstance();

            OnGetPoiSearchResultListener poiListener = new OnGetPoiSearchResultListener() {
                public void onGetPoiResult(PoiResult result) {
                    List<PoiInfo> poiInfo = result.getAllPoi();

                    // A null list is the only case treated as no results; an empty or fully
                    // filtered list still shows an empty result list.
                    if (poiInfo != null) {
                        isSearchResult = true;

                        // The header must go before the rows are shown, or it would stay above
                        // them and shift every click position by one.
                        mListView.removeHeaderView(searchHeaderView);
                        addressInfoModelArrayList.clear();

                        PoiInfo mPoiInfo;
                        for (int poiNum = 0; poiNum < poiInfo.size(); poiNum++) {
                            mPoiInfo = poiInfo.get(poiNum);
                            // Entries without coordinates or with an empty name are dropped, so
                            // fifteen hits with two lacking a location give thirteen rows.
                            if (mPoiInfo.location != null && !mPoiInfo.name.isEmpty()) {
                                AddressInfoModel addressInfoModelTemp = new AddressInfoModel();
                                addressInfoModelTemp.setLatitude(mPoiInfo.location.latitude);
                                addressInfoModelTemp.setLongitude(mPoiInfo.location.longitude);
                                addressInfoModelTemp.setPoiCode(mPoiInfo.postCode);
                                //截去字符串中的换行符
                                String poiName = mPoiInfo.name.replaceAll("\n|\t|\r", "");
                                addressInfoModelTemp.setPointName(poiName);
                                String poiDetail = mPoiInfo.address.replaceAll("\n|\t|\r", "");
                                addressInfoModelTemp.setPointDetail(poiDetail);
                                addressInfoModelArrayList.add(addressInfoModelTemp);
                            }
                        }

                        // A new adapter wraps the same list object that was just refilled; it is
                        // set again instead of only notified.
                        arrayListAdapter = new ArrayListAdapter(AddressListActivity.this, addressInfoModelArrayList);
                        mListView.setAdapter(arrayListAdapter);
                        arrayListAdapter.notifyDataSetChanged();

                        AndroidUtil.hideKeyboard(AddressListActivity.this);
                    } else {
                        searchNoResult(true);
                    }
                }

                public void onGetPoiDetailResult(PoiDetailResult result) {
                }
            };
            mPoiSearch.setOnGetPoiSearchResultListener(poiListener);
        }

        // Clearing the adapter first lets the header be added; older Android versions accept
        // header views only while no adapter is set.
        mListView.setAdapter(null);
        mListView.addHeaderView(searchHeaderView);
        // Only the first page is requested, with at most 15 places.
        mPoiSearch.searchInCity(
                new PoiCitySearchOption().city(this.city).keyword(query).pageCapacity(15));

        // The progress state is set after the request is issued and stays until the listener
        // either removes the header or marks it as no result.
        searchNoResult(false);
    }

    /**
     * true shows the final no-result text and hides the spinner; false shows the spinner with the
     * searching text.
     */
    private void searchNoResult(boolean end) {
        if (end) {
            searchHeaderView.findViewById(R.id.progressBar).setVisibility(View.GONE);
            ((TextView) searchHeaderView.findViewById(R.id.textView)).setText("没有搜索到相关结果");
        } else {
            searchHeaderView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
            ((TextView) searchHeaderView.findViewById(R.id.textView)).setText("正在搜索……");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // Leaving through home reports RESULT_CANCELED and does not touch the shared
            // ActivityInfo.
            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;
            // Opens DetailActivity on top without finishing this screen or setting a result.
            case R.id.addinfo_nextstep:

                startActivity(new Intent(this, DetailActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Caches a row's child views so a recycled row skips repeated findViewById lookups.
     */
    static class ViewHolder {
        ImageView addressTypeImageView;
        TextView pointNameTextView;
        TextView pointDeatailTextView;
    }

    /**
     * Keeps a reference to the list it is given, not a copy, so clearing or refilling that list
     * changes what it reports.
     */
    class ArrayListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<AddressInfoModel> addressInfoModels;

        public ArrayListAdapter(Activity activity, ArrayList<AddressInfoModel> data) {
            this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.addressInfoModels = data;
        }

        @Override
        public int getCount() {
            return addressInfoModels.size();
        }

        @Override
        public Object getItem(int position) {
            return addressInfoModels.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Row ids are simply positions; rows have no stable identity.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Rows are inflated and their holder attached only when no recycled view is supplied;
            // a recycled view already carries its holder as its tag.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.list_address_info, null);
                ViewHolder holder = new ViewHolder();
                holder.addressTypeImageView = (ImageView) convertView.findViewById(R.id.addressTypeImageView);
                holder.pointNameTextView = (TextView) convertView.findViewById(R.id.pointName);
                holder.pointDeatailTextView = (TextView) convertView.findViewById(R.id.pointDetail);

                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Every row shows the same icon whatever the place type.
            holder.addressTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.select_local));
            AddressInfoModel addressInfoModelTemp = addressInfoModels.get(position);
            holder.pointNameTextView.setText(addressInfoModelTemp.getPointName());
            holder.pointDeatailTextView.setText(addressInfoModelTemp.getPointDetail());

            return convertView;
        }
    }
}
