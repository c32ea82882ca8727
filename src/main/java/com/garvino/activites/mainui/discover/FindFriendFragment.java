/*
 * Shows friends' activities from the cached FRIEND_ACTIVITY_LIST in a pull-to-refresh list. A
 * header shows an offline indicator, and a placeholder appears when there are no rows. refreshData
 * turns the cache into row maps for a new RowAdapter. listRefresh loads the list in the background
 * and calls refreshData on success. A pull gesture, any connectivity broadcast, a
 * FriendActivityChangedEvent, or onHiddenChanged (when CacheManager.refreshManage agrees) starts a
 * refresh. onCreateView registers the broadcast receiver and the EventBus subscription,
 * onDestroyView removes both, and onResume and onPause report the page to MobclickAgent.
 */
package com.garvino.activites.mainui.discover;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.datacache.CacheManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.personinfo.UserDetailActivity;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindFriendFragment extends Fragment {
    private static final String Tag = "FindFriendFragment";

    private ListView listView;

    private ImageLoader imageLoader;

    private DisplayImageOptions options;

    private ListDataStorage dataStorage;

    private PullToRefreshListView pullToRefreshView;

    /**
     * Registered on the host activity in onCreateView; this same instance must be passed to
     * unregisterReceiver in onDestroyView.
     */
    private BroadcastReceiver netStatusListener;

    /**
     * Inflated from view_net_status; its first child is the offline indicator, which is switched
     * between VISIBLE and GONE.
     */
    private LinearLayout headerLayout;

    /**
     * Made visible when the cached list is null or empty, and hidden as soon as there is at least
     * one activity.
     */
    private LinearLayout noDataLinearLayout;

    public FindFriendFragment() {
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find_friend, container, false);

        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);
        // animating list view
        listView = pullToRefreshView.getRefreshableView();
        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listRefresh();
            }
        });

        noDataLinearLayout = (LinearLayout) view.findViewById(R.id.noDataLinearLayout) ;

        headerLayout = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_net_status, null);

        listView.removeHeaderView(headerLayout);
        // The header is added before setAdapter is first called in refreshData; older ListView
        // versions reject addHeaderView after an adapter is set.
        listView.addHeaderView(headerLayout);

        // Only turns the indicator on here; refreshData, called a few lines later, sets it to
        // either state.
        if(!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
            headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Any connectivity broadcast, whether a connection was gained or lost, triggers a network
        // reload. The receiver is registered on the host activity and unregistered in
        // onDestroyView.
        netStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The filter admits only CONNECTIVITY_ACTION, so this check passes for every
                // broadcast the receiver gets.
                if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION)){
                    listRefresh();
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netStatusListener, mFilter);

        imageLoader = ImageLoader.getInstance();

        // The default background is shown while loading, for an empty URI and on failure. Images
        // are cached in memory and on disk, and EXIF orientation is applied.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ui_default_activity_bg)
                .showImageForEmptyUri(R.drawable.ui_default_activity_bg)
                .showImageOnFail(R.drawable.ui_default_activity_bg)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        // Must be set before refreshData, which reads the cache through it.
        dataStorage = ListDataStorage.getInstance(getActivity());
        refreshData();

        EventBus.getDefault().register(this);
        // Called by hand so the first creation also asks CacheManager.refreshManage whether a
        // background reload is due.
        onHiddenChanged(false);

        return view;
    }

    /**
     * Redraws from the cache only; no background load starts from this event.
     */
    public void onEvent(final ProjectUtil.FriendActivityChangedEvent event) {
        Log.d(Tag, "on event");
        refreshData();
    }

    private void refreshData() {

        ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = dataStorage.getCacheList(ListDataStorage.FRIEND_ACTIVITY_LIST);

        // collect activitys
        List<ActivityModel> activityList = ActivityDataHandle.handleDataForActivityList(data);
        // A null or empty result both show the placeholder, and the adapter then gets an empty row
        // list.
        if (activityList != null && !activityList.isEmpty()) {
            noDataLinearLayout.setVisibility(View.GONE);

            Log.i(Tag, "acitivity size:" + activityList.size());
            for (ActivityModel activityModel : activityList) {
                Map<String, Object> item = new HashMap<String, Object>();
                SimpleDateFormat sdf = new SimpleDateFormat("MM/dd HH:mm");

                item.put("activity_id", activityModel.getActivityId());
                item.put("friendId", activityModel.getFriendId());
                item.put("friendName", activityModel.getFriendName());
                item.put("avatar", activityModel.getFriendAvatarURL());
                item.put("type", activityModel.getType());
                item.put("title", activityModel.getTitle());
                item.put("time", sdf.format(activityModel.getStartTime()));
                // Uses the first cover as the row background, so each cached activity must carry
                // at least one cover, or get(0) throws.
                item.put("bg", activityModel.getCovers().get(0));
                item.put("interstedNo", activityModel.getFollowersNo());
                item.put("joinNo", activityModel.getJoinCount());
                item.put("sincerityNum", activityModel.getSincerityNo());
                item.put("activity_version", activityModel.getVersion());
                // Distance in metres is rendered as text: null gives an empty string; 1000 or more
                // is divided by 1000 and shown with two decimals, so 1534.0 becomes "1.53KM";
                // below 1000 the fraction is cut off, so 999.9 becomes "999m". String.format uses
                // the default locale, so the decimal separator can be a comma.
                String distance = "";
                Double distandceD = activityModel.getDistance();
                if(distandceD == null){
                    distance = "";
                }else{
                    if(distandceD >= 1000){
                        double d = distandceD/1000.00;
                        String  dResult = String.format("%.2f",d);
                        distance = dResult+"KM";
                    }else{
                        int d = distandceD.intValue();
                        distance = d+"m";
                    }
                }

                String address = activityModel.getAddress();
                item.put("address",address);

                item.put("distance",distance);

                // Tags are joined with a space after each one, leaving a trailing space.
                StringBuilder sb = new StringBuilder();
                for (String s : activityModel.getTags()) {
                    sb.append(s).append(" ");
                }
                item.put("tags", sb.toString());
                mData.add(item);
            }
        } else {
            noDataLinearLayout.setVisibility(View.VISIBLE);

            Log.e(Tag, "no data");
        }

        // The header indicator is refreshed on every redraw, so it tracks the connection state at
        // the time of the redraw.
        if (!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
            headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            headerLayout.getChildAt(0).setVisibility(View.GONE);
        }

        // A new adapter replaces the old one each time, and the click listener is set again with
        // it.
        RowAdapter adapter = new RowAdapter(getActivity(), mData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ComponentUtil.goToActivityDetail(getActivity(), parent, position);

            }
        });
    }

    /**
     * Starts a background load of FRIEND_ACTIVITY_LIST; the handler decides what happens when the
     * load ends.
     */
    public void listRefresh() {

        Log.e(Tag, "Refreshing");

        ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {

            @Override
            public void onLoadingComplete(String listName) {
                // The load can finish after the fragment is detached, and refreshData needs
                // getActivity(), so a detached fragment does nothing.
                if (getActivity() == null) return;

                refreshData();
                // The literal equals Tag, the same key passed to CacheManager.refreshManage in
                // onHiddenChanged.
                ProjectUtil.updateCacheEditor(getActivity(), "FindFriendFragment");
                pullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(String listName) {
                if (getActivity() == null) return;
                if (!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
                    headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
                } else {
                    headerLayout.getChildAt(0).setVisibility(View.GONE);
                }
                pullToRefreshView.onRefreshComplete();
            }
        };

        dataStorage.load(ListDataStorage.FRIEND_ACTIVITY_LIST, handler);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Uses the same literal key as listRefresh; when refreshManage returns true, a background
        // reload starts.
        if (CacheManager.refreshManage(getActivity(), "FindFriendFragment", hidden)) {
            listRefresh();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Pairs with onPageEnd in onPause so that MobclickAgent measures how long this page is in
        // the foreground.
        MobclickAgent.onPageStart(Tag);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(Tag);
    }

    @Override
    public void onDestroyView() {
        // Both unregistrations mirror the registrations in onCreateView; if the receiver is left
        // registered, connectivity broadcasts still call listRefresh after the view is gone.
        getActivity().unregisterReceiver(netStatusListener);
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    /**
     * 自定义适配器
     */
    class RowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Map<String, Object>> data;

        /**
         * Keeps the row list from refreshData; positions index straight into it, and the row index
         * is also returned as the id.
         */
        public RowAdapter(Activity activity, ArrayList<Map<String, Object>> data) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * 使用xml布局文件进行渲染，填充cell
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is
            // no need
            // to reinflate it. We only inflate a new View when the widget
            // supplied by ListView is null.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.fragment_find_friend_listitem,
                        null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.nameTextView = (TextView) convertView.findViewById(R.id.nameTextView);
                holder.opTextView = (TextView) convertView.findViewById(R.id.opTextView);
                holder.avatar = (RoundedImageView) convertView.findViewById(R.id.avatarImageView);
                holder.creator = (ImageView) convertView.findViewById(R.id.creator_tag);
                holder.title = (TextView) convertView.findViewById(R.id.titleTextView);
                holder.bg = (ImageView) convertView.findViewById(R.id.bgImageView);
                holder.address = (TextView) convertView.findViewById(R.id.addressTextView);
                holder.sincerityLinearLayout = (LinearLayout) convertView.findViewById(R.id.sincerityLinearLayout);
                holder.sincerityTextView = (TextView) convertView.findViewById(R.id.sincerityNumTextView);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView
                // and the ImageView.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            Map<String, Object> local = data.get(position);
            // Declared final so that both click listeners below can capture it.
            final String friendId = (String) local.get("friendId");

            String opText = "";

            // Type 0 means created, 1 joined and 2 interested; any other value leaves the label
            // empty. Only type 0 shows the creator badge and the creator border colour; every
            // other type hides the badge and uses the normal border.
            Integer type = (Integer) local.get("type");
            if (type == 0) {
                opText = "创建了活动";
            } else if (type == 1) {
                opText = "参与了活动";
            } else if (type == 2) {
                opText = "感兴趣了活动";
            }
            if(type != 0){
                holder.creator.setVisibility(View.GONE);
                holder.avatar.setBorderColor(getResources().getColor(R.color.laipa_avatar_border));
            }else{
                holder.creator.setVisibility(View.VISIBLE);
                holder.avatar.setBorderColor(getResources().getColor(R.color.laipa_creator_border));
            }

            holder.nameTextView.setText((String) local.get("friendName"));
            // The name and the avatar both open UserDetailActivity with this row's friendId as the
            // "id" extra. The listeners are set on every bind so that a recycled row never opens
            // the previous friend.
            holder.nameTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
                    intent.putExtra("id", friendId);
                    startActivity(intent);
                }
            });
            holder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(v.getContext(), UserDetailActivity.class);
                    intent.putExtra("id", friendId);
                    startActivity(intent);
                }
            });

            holder.opTextView.setText(opText);

            // The avatar goes through ImageUtil, and the background through the shared ImageLoader
            // with the options built in onCreateView, so the default background shows until the
            // image arrives.
            ImageUtil.showAvatarFromURL(holder.avatar, ((String) local.get("avatar")));
            // display
            imageLoader.displayImage((String) local.get("bg"), holder.bg, options);

            holder.title.setText(local.get("title").toString());
            holder.address.setText(local.get("address").toString());
            // A count of zero hides the sincerity block; any other count shows it with the number.
            // Both branches set visibility because recycled rows keep the previous row's state.
            int sincerityNum = (Integer) local.get("sincerityNum");
            if(sincerityNum == 0){
                holder.sincerityLinearLayout.setVisibility(View.GONE);
            }else{
                holder.sincerityLinearLayout.setVisibility(View.VISIBLE);
                holder.sincerityTextView.setText(""+sincerityNum);
            }

            return convertView;
        }
    }

    /**
     * Kept as the row view's tag so that a reused row skips findViewById.
     */
    public static class ViewHolder {
        TextView nameTextView;
        TextView opTextView;
        ImageView creator;
        RoundedImageView avatar;
        TextView title;
        ImageView bg;
        TextView address;
        LinearLayout sincerityLinearLayout;
        TextView sincerityTextView;
    }

}
