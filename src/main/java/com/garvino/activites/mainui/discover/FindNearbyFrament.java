/*
 * Shows a pull-to-refresh list of nearby activities, drawn from a locally cached list and reloaded
 * from the network using the device's current coordinates. onCreateView builds the views and
 * registers a connectivity receiver, a location listener and an EventBus subscriber. It then draws
 * the cache and lets onHiddenChanged decide whether to call listRefresh. listRefresh starts the
 * location client and passes longitude and latitude to ListDataStorage.load, whose handler redraws
 * through refreshData. The longitude and latitude fields are shared between the location callback
 * and listRefresh, and 0.0 means no fix yet, which schedules a single delayed retry.
 */
package com.garvino.activites.mainui.discover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.CacheManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindNearbyFrament extends Fragment{

    //constants
    private static final String Tag = "FindNearbyFrament";
    /**
     * Used both as the request parameter name and as the SharedPreferences key under which the
     * last coordinates are saved.
     */
    public static final String Key_Longitude = "longitude";
    public static final String Key_Latitude = "latitude";

    /**
     * Map keys written by refreshData and read back by RowAdapter.getView, so a key renamed on one
     * side must be renamed on the other.
     */
    private static final String ACTIVITY_ID = "activity_id",
            FRIEND_NAME = "friendName",
            AVATAR = "avatar",
            TITLE = "title",
            BG = "bg",
            INTERSTED_NO = "interstedNo",
            JOIN_NO = "joinNo",
            IS_INTERESTED = "isInterested",
            SINCERITY_NUM = "sincerityNum",
            ADDRESS = "address",
            DISTANCE = "distance",
            TAGS = "tags",
            CREATOR_ID = "creatorId";

    //views
    private PullToRefreshListView pullToRefreshView;
    private ListView listView;
    private LinearLayout noDataLinearLayout, headerLayout;

    //data
    private Long user_id;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so each new view registers
     * exactly one receiver.
     */
    private BroadcastReceiver netStatusListener;
    private DisplayImageOptions displayCoverImageOptions;
    private ImageLoader imageLoader;
    private ListDataStorage dataStorage;

    private LocationClient mLocationClient;
    /**
     * 0.0 serves as the "no fix yet" marker, and listRefresh tests only longitude against it.
     */
    public double longitude = 0.0, latitude = 0.0;
    private BDLocationListener mLocationListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d(Tag, "on create view");
        View view = inflater.inflate(R.layout.fragment_find_nearby, container, false);

        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
        listView = pullToRefreshView.getRefreshableView();

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listRefresh();
            }
        });

        noDataLinearLayout = (LinearLayout) view.findViewById(R.id.noDataLinearLayout);

        //initialize net status header view state
        LayoutInflater mInflater = (LayoutInflater)getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Child 0 of this header is the offline notice that is toggled below, in refreshData and
        // in the failure callback.
        headerLayout = (LinearLayout) mInflater.inflate(R.layout.view_net_status,null);

        listView.removeHeaderView(headerLayout);
        listView.addHeaderView(headerLayout);

        // The offline notice is shown only when ComeOnClient reports no usable network.
        if(!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())){
            headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
        }else {
            headerLayout.getChildAt(0).setVisibility(View.GONE);
        }

        //registe network listener
        netStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION is a sticky broadcast, so registering normally delivers one
                // at once; listRefresh then runs on registration as well as on every later network
                // change.
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    listRefresh();
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netStatusListener, mFilter);

        //init image loader and location client
        imageLoader = ImageLoader.getInstance();
        // The same default drawable covers loading, an empty URL and a failed load, and covers are
        // cached in memory and on disk.
        displayCoverImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ui_default_activity_bg)
                .showImageForEmptyUri(R.drawable.ui_default_activity_bg)
                .showImageOnFail(R.drawable.ui_default_activity_bg)
                .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

        mLocationClient = Root.getInstance(getActivity()).getLocationClient();

        mLocationListener = new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation bdLocation) {
                // These fields are read later by listRefresh. They stay 0.0 until the first
                // callback arrives. A fix (longitude not 0) ends the location request.
                longitude = bdLocation.getLongitude();
                latitude = bdLocation.getLatitude();
                if (longitude != 0.0) {
                    mLocationClient.stop();
                }
            }
        };
        // registered before the first listRefresh below, which runs ahead of onStart
        mLocationClient.registerLocationListener(mLocationListener);

        //use login user id
        user_id = UserAuthManager.shareUserAuthManager(getActivity()).getUserId_2();
        Log.e(Tag, "user id: " + user_id);

        dataStorage = ListDataStorage.getInstance(getActivity());
        // Registration lets EventBus deliver NearByActivityChangedEvent to onEvent; it is undone
        // in onDestroyView.
        EventBus.getDefault().register(this);

        // The cached list is drawn first so rows appear before any network reply;
        // onHiddenChanged(false) then asks CacheManager whether to start a network refresh.
        refreshData();
        onHiddenChanged(false);

        return view;
    }

    /** Event part... */
    public void onEvent(ProjectUtil.NearByActivityChangedEvent event) {
        // EventBus finds this method by its name and parameter type; it only redraws from the
        // cache and starts no network load.
        Log.d(Tag, "on event");
        refreshData();
    }

    private void refreshData() {

        // Each call rebuilds the whole row list and adapter from the cache; a null or empty list
        // shows the no-data layout and still sets an empty adapter.
        ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = dataStorage.getCacheList(ListDataStorage.NEARBY_ACTIVITY_LIST);
        List<ActivityModel> activityList = ActivityDataHandle.handleDataForActivityList(data);

        if(activityList!=null && !activityList.isEmpty()) {
            noDataLinearLayout.setVisibility(View.GONE);
            Log.i(Tag, "acitivity size:" + activityList.size());
            for (ActivityModel activityModel : activityList) {

                Map<String, Object> item = new HashMap<String, Object>();
                item.put(ACTIVITY_ID, activityModel.getActivityId());
                item.put(FRIEND_NAME, activityModel.getFriendName());
                item.put(AVATAR, activityModel.getCreatorAvatar());
                item.put(TITLE, activityModel.getTitle());
                // Only the first cover image is used as the row background.
                item.put(BG, activityModel.getCovers().get(0));
                item.put(CREATOR_ID, activityModel.getCreatorId());
                item.put(INTERSTED_NO, activityModel.getFollowersNo());
                item.put(JOIN_NO, activityModel.getJoinCount());

                List<String> followerIDs = activityModel.getFollowersIDList();
                // True when the logged-in user's id, as a string, appears among the follower IDs.
                item.put(IS_INTERESTED, followerIDs.contains(String.valueOf(user_id)));

                item.put(SINCERITY_NUM, activityModel.getSincerityNo());
                item.put(ADDRESS, activityModel.getAddress());

                item.put("activity_version", activityModel.getVersion());

                String distance;
                Double distandceD = activityModel.getDistance();
                // A null distance gives an empty string. For example, 1534.0 becomes 1.534 and
                // formats as "1.53KM", while 999.7 is truncated by intValue to "999m".
                // String.format uses the default locale, so the decimal separator can differ.
                if (distandceD == null) {
                    distance = "";

                } else if (distandceD >= 1000) {
                    double d = distandceD / 1000;
                    distance = String.format("%.2f", d) + "KM";
                } else {
                    int d = distandceD.intValue();
                    distance = d + "m";
                }


                item.put(DISTANCE, distance);

                // Tags are joined with a trailing space, so ["a", "b"] becomes "a b ".
                StringBuilder sb = new StringBuilder();
                for (String s : activityModel.getTags()) {
                    sb.append(s).append(" ");
                }
                item.put(TAGS, sb.toString());

                mData.add(item);

                //update header
                if(!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())){
                    headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
                }else {
                    headerLayout.getChildAt(0).setVisibility(View.GONE);
                }
            }
        }else{
            Log.e(Tag, "no data");
            noDataLinearLayout.setVisibility(View.VISIBLE);
        }

        // A new adapter and click listener replace the previous ones on every redraw.
        RowAdapter mAdapter = new RowAdapter(getActivity(), mData);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The raw position counts the header view added in onCreateView, and it is passed
                // together with parent to ComponentUtil.
                ComponentUtil.goToActivityDetail(getActivity(), parent, position);
            }
        });
    }

    /**
     * Called on pull-to-refresh, on connectivity changes and when CacheManager allows it, so
     * several loads can be in flight at once.
     */
    public void listRefresh(){

        //update location... the client runs until the listener gets a fix or the page pauses, so
        // a fix that comes after start() still reaches the delayed retry below.
        mLocationClient.start();

        Log.d(Tag, "Refreshing");
        // One handler serves both the immediate and the delayed load. Both callbacks return early
        // once the fragment is detached, and both end the pull-to-refresh spinner.
        final ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {
            @Override
            public void onLoadingComplete(String listName) {
                if (getActivity() == null) return;
                refreshData();
                ProjectUtil.updateCacheEditor(getActivity(), Tag);
                pullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(String listName) {
                if (getActivity() == null) return;

                if(!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())){
                    headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
                }else {
                    headerLayout.getChildAt(0).setVisibility(View.GONE);
                }

                pullToRefreshView.onRefreshComplete();
            }
        };

        // On the call made from onCreateView the listener has usually not fired yet, so this
        // branch is the common first path.
        if(longitude == 0.0){
            Log.d(Tag, "location failed, retrying...");
            // for sometime, failed to obtain longitude, needed to launch another request later to refresh...
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (longitude == 0.0) {
                        Log.e(Tag, "retry failed");
                        pullToRefreshView.onRefreshComplete();
                    } else {
                        Log.d(Tag, "retry successed.");
                        RequestParams params = new RequestParams();
                        params.put(Key_Longitude, longitude);
                        params.put(Key_Latitude, latitude);
                        // Unlike the direct branch, this path does not save the coordinates to
                        // SharedPreferences.
                        dataStorage.load(ListDataStorage.NEARBY_ACTIVITY_LIST, handler, params);
                    }
                }
            }, 4000);

        }else {

            RequestParams params = new RequestParams();
            params.put(Key_Longitude, longitude);
            params.put(Key_Latitude, latitude);

            //save longitude & latitude
            SharedPreferences.Editor editor = ProjectUtil.getCacheSharePre(getActivity()).edit();
            editor.putString(Key_Longitude, String.valueOf(longitude));
            editor.putString(Key_Latitude, String.valueOf(latitude));
            editor.apply();

            Log.e(Tag, String.format("map address: longitude = %f, latitude = %f",
                    longitude, latitude));

            dataStorage.load(ListDataStorage.NEARBY_ACTIVITY_LIST, handler, params);
        }
    }

    /** Life cycle... */
    @Override public void onHiddenChanged(boolean hidden) {

        super.onHiddenChanged(hidden);
        // listRefresh runs only when CacheManager.refreshManage returns true for this Tag and
        // hidden state.
        if(CacheManager.refreshManage(getActivity(), Tag, hidden))
            listRefresh();
    }

    @Override
    public void onStart() {
        // Pairs with the unregister in onStop, so location callbacks update the fields only while
        // the fragment is started.
        super.onStart();
        Log.d(Tag, "on start");
        //register listener
        mLocationClient.registerLocationListener(mLocationListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(Tag, "on stop");
        mLocationClient.unRegisterLocationListener(mLocationListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "on resume");
        // Page start and end are reported under the same Tag in onResume and onPause.
        MobclickAgent.onPageStart(Tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(Tag, "on pause");
        // Stops location updates while the page is paused, so a delayed retry that fires
        // afterwards sees only coordinates received before the pause.
        mLocationClient.stop();
        MobclickAgent.onPageEnd(Tag);
    }

    @Override public void onDestroyView() {
        // Undoes the receiver and EventBus registrations made in onCreateView, before the view is
        // torn down.
        getActivity().unregisterReceiver(netStatusListener);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * {@link android.widget.BaseAdapter BaseAdapter} used to display activity list.
     */
    class RowAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<Map<String, Object>> data;
        private boolean isIntersted;

        /**
         * The data list is the one built by refreshData for this redraw; the adapter never changes
         * it.
         */
        public RowAdapter(Activity activity, ArrayList<Map<String, Object>> data) {
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override public int getCount() {
            return data.size();
        }

        @Override public Object getItem(int position) { return data.get(position); }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the id argument of onItemClick carries no information.
            return 0;
        }

        @Override public View getView(int position, View convertView, ViewGroup parent) {

            final ViewHolder holder;

            // New rows are inflated once and their child views cached in a ViewHolder tag;
            // recycled rows reuse that holder and skip findViewById.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_find_nearby_listitem, null);
                holder = new ViewHolder();

                holder.title = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatarImageView);
                holder.bg = (ImageView) convertView.findViewById(R.id.bgImageView);
                holder.address = (TextView) convertView.findViewById(R.id.addressTextView);
                holder.distance = (TextView) convertView.findViewById(R.id.distanceTextView);
                // The distance view is made visible at inflation and stays visible for every row,
                // even when the distance text is empty.
                holder.distance.setVisibility(View.VISIBLE);

                holder.sincerityLinearLayout = (LinearLayout)convertView.findViewById(R.id.sincerityLinearLayout);
                holder.sincerityTextView = (TextView)convertView.findViewById(R.id.sincerityNumTextView);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Map<String, Object> local = data.get(position);

            //set avatar
            ImageUtil.showAvatarFromURL(holder.avatar, (String) local.get(AVATAR));

            //set background
            imageLoader.displayImage((String) local.get(BG), holder.bg, displayCoverImageOptions);
            holder.title.setText(local.get(TITLE).toString());
            holder.address.setText(local.get(ADDRESS).toString());
            // The distance follows the address after a comma, so "1.53KM" is shown as ",1.53KM".
            holder.distance.setText("," + local.get(DISTANCE).toString());

            // The boxed value is cast and unboxed; a sincerity count of 0 hides the whole
            // sincerity block, and any other value shows it with the number.
            int sincerityNum = (Integer)local.get(SINCERITY_NUM);
            if(sincerityNum == 0){
                holder.sincerityLinearLayout.setVisibility(View.GONE);
            }else{
                holder.sincerityLinearLayout.setVisibility(View.VISIBLE);
                holder.sincerityTextView.setText("" + sincerityNum);
            }

            // A fresh listener on each bind captures this position's map, so a recycled row opens
            // the creator of the item it now shows. The creator id is sent as a string extra named
            // "id" and started through the Fragment's startActivity.
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String creatorId = local.get(CREATOR_ID).toString();
                    Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
                    intent.putExtra("id", creatorId);
                    startActivity(intent);
                }
            });

            return convertView;
        }

    } // End of Class RowAdapter

    /**
     * Holds the child views of one inflated row so getView can rebind them without looking them up
     * again.
     */
    public static class ViewHolder {
        TextView title, address, distance, sincerityTextView;
        ImageView avatar, bg;
        LinearLayout sincerityLinearLayout;
    }
}
