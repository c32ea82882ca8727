/*
 * Lets the user pick a place on a Baidu map. The map is centered first on the device location or,
 * when editing, on the map address stored in the shared activity info. Location fixes from the
 * client supplied by Root set the starting camera once; each time the camera settles, getAddress
 * reverse-geocodes the map center and fills the two text views, enabling next step only when an
 * address came back. Leaving through a menu item saves the point to the address database and
 * writes a colon-joined map address into activityInfo. The location listener is registered in
 * onResume and removed in onPause, so fixes arrive only while the screen is in front.
 */
package com.garvino.activites.addactivity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMap.OnMapStatusChangeListener;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.DatabaseUtil;

import java.util.List;

public class SelectMapAddressActivity extends SherlockActivity {

    static final String Tag = "SelectMapActivity";
    /**
     * Latest device fix from the location listener, used only to seed the camera and the chosen
     * point.
     */
    private double locLongitude;
    private double locLatitude;

    /**
     * Map center that will be saved; it starts at 0, which both the listener and setMapInfo treat
     * as unset.
     */
    private double longitude;
    private double latitude;

    private MenuItem nextStep;

    private BDLocationListener mLocationListener;
    private LocationClient mLocationClient;
    private MapView mMapView = null;
    private BaiduMap mBaiduMap = null;

    /**
     * Set once the camera has been moved to its start point, so later fixes stop recentering the
     * map.
     */
    private Boolean mMapViewStartPointInitialed = false;

    // mapAddress  longitude:latitude:location info:poi name
    private TextView locationInfoTextView; // 保存定位的分键结果
    private TextView poiTextView;// 保存用户标记的地点
    private String poiAddress;
    /**
     * Intent extra; when it is present the next-step item is hidden and both back paths end with
     * RESULT_OK.
     */
    private String source;
    /**
     * True when the intent action is ACTION_EDIT, meaning the start point comes from the stored
     * map address.
     */
    private Boolean isEditing = false;
    ActivityInfo activityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_mapaddress);
        Intent intent = getIntent();

        if (Intent.ACTION_EDIT.equals(intent.getAction())) {
            isEditing = true;
        } 

        AndroidUtil.hideKeyboard(this);
        AndroidUtil.setCommonActionBarStyle4AddActivity(this);
        // Taken from the manager first; a saved state bundle replaces it below.
        activityInfo = ActivityInfoManager.getActivityInfo(this);

        locationInfoTextView = (TextView) findViewById(R.id.locatonTextView);
        poiTextView = (TextView) findViewById(R.id.poiTextView);

        if (savedInstanceState != null) {
            Log.d(Tag, "restore activity info");
            activityInfo = savedInstanceState.getParcelable("activity");
        }
        source = intent.getStringExtra("source");
        mMapView = (MapView) findViewById(R.id.bmapView);
        mBaiduMap = mMapView.getMap();
        mLocationClient = Root.getInstance(this).getLocationClient();
        mLocationListener = new BDLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {
                locLongitude = location.getLongitude();
                locLatitude = location.getLatitude();

                // The first fix fills the chosen point only while no map center has been read yet.
                if (longitude == 0 && latitude == 0) {
                    longitude = locLongitude;
                    latitude = locLatitude;
                }
                // When editing, the camera centers on the stored point at zoom 16 only if the
                // stored string parses. Otherwise the flag stays false, and each following fix
                // repeats this check.
                if (isEditing && !mMapViewStartPointInitialed) {
                    String mapAddress = ActivityInfoManager.getActivityInfo(SelectMapAddressActivity.this).getMapAddress();
                    if (AddressInfoModel.canConvertAddressInfoModel(mapAddress)) {
                        AddressInfoModel addressInfoModel = new AddressInfoModel(mapAddress);
                        LatLng llPoint = new LatLng(addressInfoModel.getLatitude(), addressInfoModel.getLongitude());
                        MapStatus mapStatus = new MapStatus.Builder().target(llPoint).zoom(16).build();
                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
                        mBaiduMap.setMapStatus(mapStatusUpdate);
                        mMapViewStartPointInitialed = true;
                        mBaiduMap.setMyLocationEnabled(true);
                        getAddress();
                    }
                } else {
                    if (!mMapViewStartPointInitialed) {
                        LatLng llPoint = new LatLng(locLatitude, locLongitude);
                        MapStatus mapStatus = new MapStatus.Builder().target(llPoint).zoom(16).build();
                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mapStatus);
                        mBaiduMap.setMapStatus(mapStatusUpdate);
                        mMapViewStartPointInitialed = true;
                        mBaiduMap.setMyLocationEnabled(true);
                        getAddress();
                    }
                }

                // The my-location marker is updated on every fix, independent of where the camera
                // points.
                MyLocationData locData = new MyLocationData.Builder()
                        .accuracy(location.getRadius())
                        .direction(location.getDirection())
                        .latitude(location.getLatitude())
                        .longitude(location.getLongitude()).build();
                mBaiduMap.setMyLocationData(locData);
            }
        };

        mBaiduMap.setOnMapStatusChangeListener(new OnMapStatusChangeListener() {

            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // While the map moves, next step is disabled and the detail line is hidden until
                // getAddress reports on the new center. The menu may not exist yet.
                if (nextStep != null) {
                    nextStep.setEnabled(false);
                }
                locationInfoTextView.setVisibility(View.GONE);
                poiTextView.setText("定位中...");
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {
                getAddress();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("activity", activityInfo);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    private void getAddress() {
        // The camera target becomes the chosen point at once, before the geocoder answers, so
        // longitude and latitude can differ briefly from the text shown.
        LatLng target = mBaiduMap.getMapStatus().target;
        longitude = target.longitude;
        latitude = target.latitude;
        GeoCoder geoCoder = GeoCoder.newInstance();
        ReverseGeoCodeOption reverseGeoCodeOption = new ReverseGeoCodeOption();
        reverseGeoCodeOption.location(target);
        geoCoder.reverseGeoCode(reverseGeoCodeOption);
        geoCoder.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {

            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                // A missing or empty address disables next step and shows the not-located
                // message. Otherwise the first POI, if any, supplies both the detail line and the
                // name; with no POIs the plain address serves as both.
                String address = result.getAddress();
                if (address == null || address.isEmpty()) {
                    if (nextStep != null) {
                        nextStep.setEnabled(false);
                    }
                    poiTextView.setText(R.string.address_not_located);
                    poiTextView.setVisibility(View.VISIBLE);
                    locationInfoTextView.setVisibility(View.GONE);
                } else {

                    List<PoiInfo> poiList = result.getPoiList();
                    if (poiList != null && !poiList.isEmpty()) {
                        address = poiList.get(0).address;
                        poiAddress = poiList.get(0).name;
                    } else {
                        poiAddress = address;
                    }

                    poiTextView.setText(poiAddress);
                    locationInfoTextView.setText(address);
                    poiTextView.setVisibility(View.VISIBLE);
                    locationInfoTextView.setVisibility(View.VISIBLE);
                    if (nextStep != null) {
                        nextStep.setEnabled(true);
                    }
                }
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_menu_nextstep, menu);
        nextStep = menu.findItem(R.id.addinfo_nextstep);
        // Enabled only when an address is shown, which can happen before the menu is built.
        nextStep.setEnabled(locationInfoTextView.getVisibility() == View.VISIBLE);
        // Opened with a source extra, the screen hides next step and is left through back or home
        // instead.
        if(source != null){
            Log.e(Tag, source);
            nextStep.setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu tap, before the switch, saves the point to the database and to activityInfo
        // once a detail line has been filled; an empty detail line saves nothing.
        if (!locationInfoTextView.getText().toString().isEmpty()) {
            saveAddressInfo();
            setMapInfo();
        }

        boolean retval = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            // Home returns RESULT_OK only when a source was given, and RESULT_CANCELED otherwise.
            if (source != null) {
                setResult(RESULT_OK);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
            break;
        case R.id.addinfo_nextstep:
            setResult(RESULT_OK);
            finish();
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }
        return retval;
    }

    /**
     * Stores the current center, POI name and detail line as an address record through
     * DatabaseUtil.
     */
    private void saveAddressInfo() {
        DatabaseUtil mDatabaseUtil = DatabaseUtil.getDatabaseUtil(this);
        AddressInfoModel addressInfoModel = new AddressInfoModel();
        addressInfoModel.setLatitude(latitude);
        addressInfoModel.setLongitude(longitude);
        addressInfoModel.setPointName(poiAddress);
        addressInfoModel.setPointDetail(locationInfoTextView.getText()
                .toString());
        mDatabaseUtil.putAddress(addressInfoModel);
    }

    private void setMapInfo() {

        // Example: center longitude 116.4 and latitude 39.9, with detail D and name N, gives
        // 116.4:39.9:D:N.
        String mapAddress = longitude + ":" + latitude + ":"
                + locationInfoTextView.getText() + ":" + poiAddress;

        Log.d(Tag, "mapAddress" + mapAddress);
        // A zero coordinate or a missing POI name leaves activityInfo untouched and only logs.
        if (longitude == 0 || latitude == 0 || poiAddress == null) {
            Log.e(Tag, "map address not valid.");
        } else {
            activityInfo.setMapAddress(mapAddress);
            ActivityInfoManager.setActivityInfo(activityInfo);
        }
    }

    @Override
    public void onBackPressed() {
        // With a source, back stores the map info (but no database record) and returns RESULT_OK.
        // Otherwise it finishes with the default cancelled result.
        if(source != null){
            setMapInfo();
            setResult(RESULT_OK);
            finish();
        }else{
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 在activity执行onDestroy时执行mMapView.onDestroy()，实现地图生命周期管理
        mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "on resume");
        MobclickAgent.onResume(this);
        // 在activity执行onResume时执行mMapView. onResume ()，实现地图生命周期管理
        mMapView.onResume();

        // The listener is registered before start, so the fix requested below is delivered to this
        // screen.
        mLocationClient.registerLocationListener(mLocationListener);
        //显示监听后，启动locationclient
        mLocationClient.start();
        mLocationClient.requestLocation();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        // 在activity执行onPause时执行mMapView. onPause ()，实现地图生命周期管理
        mMapView.onPause();

        // Stopping and unregistering here ends fixes to this screen while it is paused, and keeps
        // repeated resumes from adding extra listeners to the shared client.
        mLocationClient.stop();
        //监听需要手动结束
        mLocationClient.unRegisterLocationListener(mLocationListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
