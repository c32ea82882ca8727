/*
 * Shows one address on a Baidu map, read from the AddressInfoModel passed in the "addressDetail"
 * extra. The map is centred on the point at zoom 18. A marker is drawn there, with an icon made
 * from a custom layout that shows the point's name and detail. Home and back close the screen, and
 * a next-step menu item opens DetailActivity.
 */
package com.garvino.activites.mainui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.garvino.activites.R;
import com.garvino.activites.addactivity.DetailActivity;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.util.AndroidUtil;

public class ActivityDetailAddress extends SherlockActivity {

	private MapView mapView;
	private BaiduMap mBaiduMap;
	private AddressInfoModel addressInfoModel;
	private boolean isDisplay;
	private boolean isLocated;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activity_detail_address);
		AndroidUtil.setCommonActionBarStyle4AddActivity(this);

		mapView = (MapView) findViewById(R.id.mapView);

		Intent intent = getIntent();
		isDisplay = intent.getBooleanExtra("isDisplay", false);
		// The model is used below with no check, so callers must always pass this extra.
		addressInfoModel = (AddressInfoModel) intent.getSerializableExtra("addressDetail");

		mBaiduMap = mapView.getMap();
		mBaiduMap.setMapType(1);

		LatLng point = new LatLng(addressInfoModel.getLatitude(), addressInfoModel.getLongitude());

		// Centring and zoom are applied in a single status update.
		MapStatusUpdate msu = MapStatusUpdateFactory.newLatLngZoom(point, 18.0f);
		mBaiduMap.setMapStatus(msu);
		// The icon is made from the view that getBaiduMapMarker inflates and fills, so the texts
		// must be set before this call.
		BitmapDescriptor iconFromView = BitmapDescriptorFactory.fromView(getBaiduMapMarker());
		OverlayOptions option = new MarkerOptions().position(point).icon(iconFromView).title(addressInfoModel.getPointDetail());
		mBaiduMap.addOverlay(option);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	private View getBaiduMapMarker() {
		// Inflated with no parent, because the view only serves as marker artwork and never joins
		// the window's hierarchy.
		View view = getLayoutInflater().inflate(R.layout.map_marker, null);
		TextView tvPointName = (TextView) view.findViewById(R.id.pointName);
		TextView pointDetail = (TextView) view.findViewById(R.id.pointDetail);

		// xdpi is pixels per inch across the screen, so each label is limited to about one inch;
		// on a 320 dpi screen that is 320 px.
		tvPointName.setMaxWidth((int) getResources().getDisplayMetrics().xdpi);
		pointDetail.setMaxWidth((int) getResources().getDisplayMetrics().xdpi);

		tvPointName.setText(addressInfoModel.getPointName());
		pointDetail.setText(addressInfoModel.getPointDetail());
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.addinfo_nextstep:
			Intent intent = new Intent(this, DetailActivity.class);
			// Started with no extras, and this screen stays on the back stack beneath it.
			startActivity(intent);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	public void onBackPressed() {
		// Back closes the screen directly, the same as the home button.
		finish();
	}
}
