/*
 * Lets the user pick an event address, either their current location, a saved address from
 * history, a suggestion typed into the search box, or a point on a map. onCreate reads the intent
 * action to choose between creating and editing, wires the views and builds a location listener
 * that onResume starts and onPause stops. A located city is required before searching: it enables
 * the search box and the current-location row, and it scopes suggestion requests. The list holds
 * either history addresses or live suggestions, switched by initSearchView and the isSearchSuggest
 * flag, which the adapter also reads when drawing icons. Chosen addresses go into the shared
 * ActivityInfo and the address database; create mode then opens DetailActivity, while edit mode
 * returns RESULT_OK and finishes.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.DatabaseUtil;

import java.util.ArrayList;
import java.util.List;

public class SearchAddressActivity extends SherlockActivity {
    private static final String Tag = "SearchAddressActivity";

    /**
     * Request codes for the child screens; onActivityResult branches on them to decide whether to
     * open DetailActivity (create) or finish with a result (edit).
     */
    private static final int REQUEST_SEARCH_FROM_CREATE = 1;
    private static final int REQUEST_SEARCH_FROM_EDIT = 2;
    private static final int REQUEST_MAP_FROM_CREATE = 3;
    private static final int REQUEST_MAP_FROM_EDIT = 4;
    private DatabaseUtil mDatabaseUtil;
    /** 列表的Header视图 */
    private View searchHeaderView;
    /** 指明当前listView显示的信息类型 */
    private boolean isSearchSuggest;
    private LinearLayout gotoMapLayout;
    private SearchView addressSearchView;

    private ProgressBar locatingBar;
    private ImageView locatedImageView;
    private TextView locateTextView;
    private LinearLayout localPlaceLayout;
    /**
     * Set only once a location fix with an address arrives; until then searching and tapping the
     * current-location row do nothing.
     */
    private boolean isLocated = false;
    /**
     * isCreating and isEditing are set as a pair in onCreate, so exactly one is true; when the
     * action is neither EDIT nor INSERT the create defaults stay.
     */
    private boolean isCreating = true;
    private boolean isEditing = false;

    /** 当前定位的地址 */
    private String pointDetail, pointName = "当前位置", city, poiCode;
    /**
     * 当前定位的经纬度
     */
    private double latitude = 0, longitude = 0;
    /**
     * Written to the saved state in onSaveInstanceState; selection handlers write to the instance
     * from ActivityInfoManager instead of this field.
     */
    ActivityInfo activityInfo;
    // bmap api
    private SuggestionSearch mSuggestionSearch;
    /**
     * 定位的客户端
     */
    private LocationClient mLocationClient;
    /**
     * 定位结果的回调
     */
    private BDLocationListener mLocationListener;

    AddressInfoModel selectedAddressInfo;
    AddressInfoModel localAddressInfo;// 当前定位的地址
    /**
     * The same list object is shared with the adapter, so clearing or filling it changes what the
     * adapter shows.
     */
    ArrayList<AddressInfoModel> addressInfoModelArrayList;

    private ListView mListView;

    private ArrayListAdapter arrayListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_address);

        {
            Intent intent = getIntent();
            // ACTION_EDIT means the caller wants an existing event's address changed and expects a
            // result; ACTION_INSERT belongs to the create flow.
            if (Intent.ACTION_EDIT.equals(intent.getAction())) {
                isCreating = false;
                isEditing = true;
            } else if (Intent.ACTION_INSERT.equals(intent.getAction())) {
                isCreating = true;
                isEditing = false;
            }
        }

        AndroidUtil.setCommonActionBarStyle4AddActivity(this);

        mDatabaseUtil = DatabaseUtil.getDatabaseUtil(this);
        // History addresses from the database fill the list on first display.
        addressInfoModelArrayList = mDatabaseUtil.getAddressList();

        searchHeaderView = getLayoutInflater().inflate(R.layout.list_search_header, null);

        addressSearchView = (SearchView) findViewById(R.id.addressSearchView);

        addressSearchView.setQueryHint("搜索活动地址");
        addressSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false before a location is known lets the SearchView do its default
                // handling instead of opening the results screen.
                if (isLocated) {
                    // Submitting an empty query only switches the list back to history.
                    if (query.isEmpty()) {
                        initSearchView(false);
                        return true;
                    }

                    Intent intent = new Intent(SearchAddressActivity.this, AddressListActivity.class);
                    // While suggestions are showing, the first suggestion's detail is sent as the
                    // city; the suggestion listener fills that detail with the suggestion's city
                    // or, when that is empty, the located city.
                    if (isSearchSuggest && arrayListAdapter.getCount() > 0) {
                        String addressDetail = ((AddressInfoModel) arrayListAdapter.getItem(0)).getPointDetail();
                        intent.putExtra("query", query);
                        intent.putExtra("city", addressDetail);
                    } else {
                        intent.putExtra("query", query);
                        intent.putExtra("city", city);
                    }
                    // Both flags are tested separately, but since only one is true exactly one
                    // request is started.
                    if (isCreating) {
                        startActivityForResult(intent, REQUEST_SEARCH_FROM_CREATE);
                    }
                    if (isEditing) {
                        startActivityForResult(intent, REQUEST_SEARCH_FROM_EDIT);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (isLocated) {
                    // Clearing the text drops back to history mode and restores the map and
                    // current-location rows.
                    if (newText.isEmpty()) {
                        isSearchSuggest = false;
                        initSearchView(false);
                        return true;
                    }

                    // switch listview layout
                    initSearchView(true);
                    // query data
                    searchSuggestion(newText);
                    return true;
                }
                return false;
            }
        });

        // 获取选择的地址的ActivityInfo
        activityInfo = ActivityInfoManager.getActivityInfo(this);
        // Saved state takes precedence over the manager's instance, so a recreated activity keeps
        // the ActivityInfo it had.
        if (savedInstanceState != null) {
            Log.d(Tag, "restore activity info");
            activityInfo = savedInstanceState.getParcelable("activity");
        }

        gotoMapLayout = (LinearLayout) findViewById(R.id.gotoMapLayout);
        gotoMapLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The map screen gets the same action as this one; in edit mode it also receives
                // source "Detail".
                Intent intent = new Intent(SearchAddressActivity.this, SelectMapAddressActivity.class);
                if (isCreating) {
                    intent.setAction(Intent.ACTION_INSERT);
                    startActivityForResult(intent, REQUEST_MAP_FROM_CREATE);
                } else if (isEditing) {
                    intent.setAction(Intent.ACTION_EDIT);
                    intent.putExtra("source", "Detail");
                    startActivityForResult(intent, REQUEST_MAP_FROM_EDIT);
                }
            }
        });

        localPlaceLayout = (LinearLayout) findViewById(R.id.localPlace);

        locatingBar = (ProgressBar) findViewById(R.id.progressBar);
        /** 当前位置的定位点和定位文本 */
        locatedImageView = (ImageView) findViewById(R.id.locatedImageView);
        locateTextView = (TextView) findViewById(R.id.locateTextView);

        // 默认显示loading
        locatedImageView.setVisibility(View.GONE);
        locatingBar.setVisibility(View.VISIBLE);
        locateTextView.setText(R.string.address_locationg);

        localPlaceLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // localAddressInfo exists only after a successful fix, which the isLocated check
                // guarantees.
                if (isLocated) {
                    ActivityInfoManager.getActivityInfo(SearchAddressActivity.this).setMapAddress(
                            localAddressInfo.toMapAddress());
                    // 将地址加入到数据库中

                    mDatabaseUtil.putAddress(localAddressInfo);
                    if (isCreating) {
                        startActivity(new Intent(SearchAddressActivity.this, DetailActivity.class));
                    }
                    if (isEditing) {
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });

        mListView = (ListView) findViewById(R.id.addressListView);
        // 设置适配器
        arrayListAdapter = new ArrayListAdapter(SearchAddressActivity.this, addressInfoModelArrayList);
        mListView.setAdapter(arrayListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Reads the item from the list's current adapter, which is either history or
                // suggestions depending on isSearchSuggest.
                AddressInfoModel item = (AddressInfoModel) parent.getAdapter().getItem(position);
                // A history entry is used directly as the address, the same way the
                // current-location row does it.
                if (!isSearchSuggest) {// 历史地址
                    ActivityInfoManager.getActivityInfo(SearchAddressActivity.this).setMapAddress(
                            item.toMapAddress());
                    // 将地址加入到数据库中
                    mDatabaseUtil.putAddress(item);
                    if (isCreating) {
                        Intent intent = new Intent(SearchAddressActivity.this, DetailActivity.class);
                        startActivity(intent);
                    } else {
                        setResult(RESULT_OK);
                        finish();
                    }
                } else {// 用户搜索输入中的地址
                    // 跳转到搜索列表界面
                    Intent intent = new Intent(SearchAddressActivity.this, AddressListActivity.class);
                    // As on submit, the first suggestion's detail becomes the city sent with the
                    // tapped suggestion's name as the query, along with the located coordinates.
                    String addressDetail = ((AddressInfoModel) arrayListAdapter.getItem(0)).getPointDetail();
                    intent.putExtra("query", item.getPointName());
                    intent.putExtra("city", addressDetail);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);
                    if (isEditing) {
                        startActivityForResult(intent, REQUEST_SEARCH_FROM_EDIT);
                    }
                    if (isCreating) {
                        startActivityForResult(intent, REQUEST_SEARCH_FROM_CREATE);
                    }
                }
            }
        });

        mLocationClient = Root.getInstance(this).getLocationClient();
        // Registered in onResume; on the first fix that carries an address it fills the location
        // fields and stops the client, so later fixes are ignored until the next onResume.
        mLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location.hasAddr()) {
                    longitude = location.getLongitude();
                    latitude = location.getLatitude();
                    city = location.getCity();
                    pointDetail = location.getAddrStr();
                    // The display name joins district and street with no separator, so a district
                    // "A" and street "B" give "AB".
                    pointName = location.getDistrict() + location.getStreet();
                    isLocated = true;
                    // change UI
                    locatingBar.setVisibility(View.GONE);
                    locatedImageView.setVisibility(View.VISIBLE);
                    locateTextView.setText(R.string.current_location);

                    // poiCode is never assigned in this class, so the model gets its default value
                    // here.
                    localAddressInfo = new AddressInfoModel(pointName, pointDetail, longitude, latitude, poiCode);
                    mLocationClient.stop();
                    mLocationClient.unRegisterLocationListener(mLocationListener);
                } else {
                    // Without an address the client keeps running and the listener stays
                    // registered, so a later fix can still succeed.
                    isLocated = false;
                    locatingBar.setVisibility(View.GONE);
                    locatedImageView.setVisibility(View.GONE);
                    locateTextView.setText(R.string.address_not_located);
                }
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(Tag, "on store state");
        // Pairs with the read in onCreate under the same "activity" key.
        outState.putParcelable("activity", activityInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(Tag, "on restore state");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 位置定位开始
        mLocationClient.registerLocationListener(mLocationListener);
        // Starting in onResume and stopping in onPause keeps location updates limited to when the
        // screen is visible; each resume asks for a fresh fix.
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // 位置定位结束
        mLocationClient.stop();
        mLocationClient.unRegisterLocationListener(mLocationListener);
    }

    /**
     * initialize search view UI
     * 
     * @param isSearch true to show search suggestions, false to show the address history
     */
    private void initSearchView(boolean isSearch) {
        // Suggestion mode hides the map and current-location rows and empties the list until
        // suggestion results arrive.
        if (isSearch) {
            isSearchSuggest = true;
            gotoMapLayout.setVisibility(View.GONE);
            localPlaceLayout.setVisibility(View.GONE);

            mListView.setAdapter(null);
            addressInfoModelArrayList.clear();
            arrayListAdapter = new ArrayListAdapter(SearchAddressActivity.this, addressInfoModelArrayList);
            mListView.setAdapter(arrayListAdapter);
            arrayListAdapter.notifyDataSetChanged();

        } else {
            isSearchSuggest = false;
            gotoMapLayout.setVisibility(View.VISIBLE);
            localPlaceLayout.setVisibility(View.VISIBLE);

            // Detaches searchHeaderView if it is attached; the list then shows only history rows.
            mListView.removeHeaderView(searchHeaderView);

            // The old list is cleared before the field is pointed at a freshly loaded database
            // list, which the new adapter then displays.
            addressInfoModelArrayList.clear();

            addressInfoModelArrayList = mDatabaseUtil.getAddressList();

            arrayListAdapter = new ArrayListAdapter(SearchAddressActivity.this, addressInfoModelArrayList);
            mListView.setAdapter(arrayListAdapter);
            // 刷新适配器
            arrayListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 搜索poi 获取输入框输入的搜索建议
     * 
     */
    private void searchSuggestion(final String query) {
        // 百度sug搜索
        if (mSuggestionSearch == null) {
            // One SuggestionSearch and one result listener are created on first use and reused for
            // later queries.
            mSuggestionSearch = SuggestionSearch.newInstance();

            OnGetSuggestionResultListener listener = new OnGetSuggestionResultListener() {
                @Override
                public void onGetSuggestionResult(final SuggestionResult res) {
                    // A missing result, or one that arrives after the list went back to history,
                    // leaves the current list unchanged.
                    if (res == null || res.getAllSuggestions() == null || !isSearchSuggest) {
                        return;
                    }

                    isSearchSuggest = true;
                    List<SuggestionResult.SuggestionInfo> suggestionInfos = res.getAllSuggestions();

                    addressInfoModelArrayList.clear();
                    for (int i = 0; i < suggestionInfos.size(); i++) {
                        AddressInfoModel addressInfoModelTemp = new AddressInfoModel();

                        SuggestionResult.SuggestionInfo suggestionInfo = suggestionInfos.get(i);
                        addressInfoModelTemp.setPointName(suggestionInfo.key);
                        // Suggestions without a city show the located city as their detail
                        // instead, so the detail line is not left blank.
                        if (suggestionInfo.city.isEmpty()) {
                            addressInfoModelTemp.setPointDetail(city);
                        } else {
                            addressInfoModelTemp.setPointDetail(suggestionInfo.city);
                        }

                        addressInfoModelArrayList.add(addressInfoModelTemp);
                    }
                    // A new adapter is installed on each result; it shares the same list object
                    // that was just refilled.
                    arrayListAdapter = new ArrayListAdapter(SearchAddressActivity.this, addressInfoModelArrayList);
                    mListView.setAdapter(arrayListAdapter);
                    // 刷新适配器
                    arrayListAdapter.notifyDataSetChanged();
                }

            };

            mSuggestionSearch.setOnGetSuggestionResultListener(listener);
        }

        // Suggestions are limited to the located city; this method is only reached after isLocated
        // is true, so city has been set.
        mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(query).city(city));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the child returned, the list goes back to history mode, so returning here shows
        // the refreshed history.
        initSearchView(false);
        switch (requestCode) {
        // In create mode a successful pick from the map or search list moves on to DetailActivity;
        // a cancel leaves the user on this screen.
        case REQUEST_MAP_FROM_CREATE:
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, DetailActivity.class));
            }
            break;
        case REQUEST_SEARCH_FROM_CREATE:
            if (resultCode == Activity.RESULT_OK) {
                startActivity(new Intent(this, DetailActivity.class));
            }
            break;
        // In edit mode this screen always closes after the child returns, passing RESULT_OK up
        // only if the child reported it.
        case REQUEST_MAP_FROM_EDIT:
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
            break;
        case REQUEST_SEARCH_FROM_EDIT:
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK);
            }
            finish();
            break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back simply closes the screen without setting a result.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        // Moves on to DetailActivity without choosing an address here.
        case R.id.addinfo_nextstep:
            startActivity(new Intent(this, DetailActivity.class));
            break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * 地址列表适配器
     * 
     * */
    class ArrayListAdapter extends BaseAdapter {

        private ArrayList<AddressInfoModel> addressInfoModels;
        private LayoutInflater inflater;

        public ArrayListAdapter(Activity context, ArrayList<AddressInfoModel> addressInfoModels) {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.addressInfoModels = addressInfoModels;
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
            // Row position doubles as the id; items have no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // inflate layout into view
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_address_info, null);
                ViewHolder holder = new ViewHolder();
                holder.addressTypeImageView = (ImageView) convertView.findViewById(R.id.addressTypeImageView);
                holder.pointNameTextView = (TextView) convertView.findViewById(R.id.pointName);
                holder.pointDeatailTextView = (TextView) convertView.findViewById(R.id.pointDetail);
                convertView.setTag(holder);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();

            // Set text and image depends on state value
            if (isSearchSuggest) {
                holder.addressTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.action_search));
            } else {
                holder.addressTypeImageView.setImageDrawable(getResources().getDrawable(R.drawable.ui_history));
            }

            AddressInfoModel addressInfoModelTmep = addressInfoModels.get(position);
            holder.pointNameTextView.setText(addressInfoModelTmep.getPointName());
            holder.pointDeatailTextView.setText(addressInfoModelTmep.getPointDetail());

            return convertView;
        }
    }

    /**
     * Caches a row's child views so recycled rows can be rebound without looking them up again.
     */
    static class ViewHolder {
        ImageView addressTypeImageView;
        TextView pointNameTextView;
        TextView pointDeatailTextView;
    }
}
