/*
 * Shows a cached list of activities in a ListFragment with pull-to-refresh and a header that shows
 * an offline notice. Rows are read from ListDataStorage under the key the subclass returns:
 * getActivityListData turns the cached data into ActivityModels, sorts most lists, and maps each
 * model to a cell map through generateCellViewData for the subclass's adapter. onRefresh asks the
 * storage to load that key asynchronously; on completion processViewList rebuilds the adapter from
 * the cache and the spinner stops. Connectivity changes and a broadcast whose action the subclass
 * names both call onRefresh, and the latter also restores the scroll spot of the last clicked row.
 */
package com.garvino.activites.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.garvino.activites.R;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.mainui.activity.ActivityDetailActivity;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.SortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class ActivityListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener {

    public static final String PARAM_KEY_REFRESH_MESSAGE_INFO = "refreshMessageInfo";

    protected static final String CELL_PARAM_LOCATION = "location";
    protected static final String CELL_PARAM_TIME = "time";
    protected static final String CELL_PARAM_TITLE = "title";
    protected static final String CELL_PARAM_TAGS = "tags";
    protected static final String CELL_PARAM_ACTIVITY_ID = "activityId";
    protected static final String CELL_PARAM_CREATED_BY_ME = "createdByMe";
    protected static final String CELL_PARAM_IMG = "img";
    protected static final String CELL_PARAM_CREATOR_IMG = "creatorImg";
    protected static final String CELL_PARAM_INTERESTING_IMG = "interestingImg";
    protected static final String CELL_PARAM_JOIN_COUNT = "joinCount";
    protected static final String CELL_PARAM_JOIN_COUNT_IMG = "joinCountImg";
    protected static final String CELL_PARAM_JOIN_INTERESTING_COUNT = "joinInterestingCount";
    protected static final String CELL_PARAM_JOIN_LIST = "joinerLayout";

    protected static final String SINCERITY_COUNT = "sincerity_count";
    private static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

    /**
     * Set while the object is built, before the subclass's own field initializers run, so
     * initListDataStorageKey must not read subclass fields.
     */
    private String listDataStorageKey = initListDataStorageKey();

    private BroadcastReceiver netStatusListener;
    protected BroadcastReceiver refreshBroadcast;

    /**
     * Saved by onListItemClick and used after a refresh broadcast to scroll back to the clicked
     * row.
     */
    protected int topOffset;
    protected int firstCellPosition;
    /**
     * Set only by the refresh broadcast and cleared once the reload has scrolled.
     */
    protected boolean needScrollToPosition;
    private int viewLayoutId = initViewLayoutId();
    /**
     * The default initSwipeLayoutId returns 0, so a subclass must return the id of its
     * SwipeRefreshLayout; onCreateView and setRefreshingFalse cast the view found by it.
     */
    private int swipeLayoutId = initSwipeLayoutId();

    private LinearLayout headerLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(viewLayoutId, container, false);

        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent so processViewList can attach it as a list header; its first
        // child is the offline notice, shown when checkNetworkInfo returns false.
        headerLayout = (LinearLayout) layoutInflater.inflate(R.layout.view_net_status, null);
        if (!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
            headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            headerLayout.getChildAt(0).setVisibility(View.GONE);
        }

        netStatusListener = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any connectivity change, whether the network comes up or drops, reloads the
                // list.
                if (intent.getAction().equals(CONNECTIVITY_ACTION)) {
                    onRefresh();
                }
            }
        };

        IntentFilter mFilter = new IntentFilter();
        mFilter.addAction(CONNECTIVITY_ACTION);
        // Registered on every onCreateView and unregistered in onDestroyView.
        getActivity().registerReceiver(netStatusListener, mFilter);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) view.findViewById(swipeLayoutId);

        initSwipe(swipeLayout);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        registerCallbackForRefreshList();
        refreshBackground();
        processViewList(true);
    }

    protected int initViewLayoutId() {
        return R.layout.fragment_activity_ongoing;
    }

    protected int initSwipeLayoutId() {
        return 0;
    }

    protected void initSwipe(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
    }

    protected abstract String initListDataStorageKey();

    protected abstract ListAdapter initAdapter(List<Map<String, Object>> activityListData);

    /**
     * Builds the adapter from whatever is cached now; with needRefresh it also starts a network
     * load, whose completion calls back in with false so reloads do not loop.
     */
    protected void processViewList(boolean needRefresh) {
        ArrayList<Map<String, Object>> activityListData = getActivityListData();
        getListView().setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // Removing first keeps one header when this runs again for each completed load.
        getListView().removeHeaderView(headerLayout);
        getListView().addHeaderView(headerLayout);
        if (!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
            headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
        } else {
            headerLayout.getChildAt(0).setVisibility(View.GONE);
        }
        // Receives null when the cache holds no list; a null adapter keeps the current one.
        ListAdapter adapter = initAdapter(activityListData);
        if (adapter != null) {
            setListAdapter(adapter);
        }
        if (needRefresh) {
            onRefresh();
        }
    }

    protected void refreshBackground() {
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Saves the row's pixel offset below the list padding: a row at top 130 with padding 10
        // gives 120, which setSelectionFromTop later restores.
        topOffset = v.getTop() - l.getPaddingTop();
        firstCellPosition = position;

        // Item positions include the header, whose item is null; it and cells without an activity
        // id open nothing.
        @SuppressWarnings("unchecked")
        Map<String, Object> item = (Map<String, Object>) l.getItemAtPosition(position);
        String activityId = item == null ? null : (String) item.get(CELL_PARAM_ACTIVITY_ID);

        if (activityId != null) {
            Intent intent = new Intent(getActivity(), ActivityDetailActivity.class);
            intent.putExtra("com.garvino.laipa.activityId", activityId);
            // Hands the refresh action name on to the detail screen.
            intent.putExtra(PARAM_KEY_REFRESH_MESSAGE_INFO, getRefreshMessageInfo());
            getActivity().startActivity(intent);
        }
    }

    /**
     * Registers at most once per fragment, and only when the subclass names an action; unlike the
     * network receiver it lives until onDestroy, so it outlasts the fragment's view.
     */
    protected void registerCallbackForRefreshList() {
        final String msg = getRefreshMessageInfo();
        if (msg != null && this.refreshBroadcast == null) {
            this.refreshBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The receiver can fire while the fragment is detached; onRefresh needs the
                    // activity.
                    if (ActivityListFragment.this.getActivity() == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (action.equals(msg)) {
                        needScrollToPosition = true;
                        onRefresh();
                    }

                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(msg);
            getActivity().registerReceiver(refreshBroadcast, intentFilter);
        }
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration done in each onCreateView.
        getActivity().unregisterReceiver(netStatusListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (this.refreshBroadcast != null) {
            getActivity().unregisterReceiver(refreshBroadcast);
        }
        super.onDestroy();
    }

    protected ListDataStorage getDataStorage() {
        return ListDataStorage.getInstance(getActivity().getApplicationContext());
    }

    @SuppressWarnings("unchecked")
    protected ArrayList<Map<String, Object>> getActivityListData() {
        // Returns null when the cache has no list; nearby and history lists keep the stored order,
        // all other keys are sorted with SortUtil.
        ListDataStorage dataStorage = getDataStorage();
        Map<String, Object> data = dataStorage.getCacheList(listDataStorageKey);
        List<ActivityModel> activityList = ActivityDataHandle.handleDataForActivityList(data);
        if (activityList == null) {
            return null;
        }
        if (!(this.initListDataStorageKey().equals(ListDataStorage.NEARBY_ACTIVITY_LIST))
                && !(this.initListDataStorageKey().equals(ListDataStorage.HISTORY_ACTIVITY_LIST))) {
            Collections.sort(activityList, new SortUtil());
        }
        ArrayList<Map<String, Object>> activityListData = new ArrayList<Map<String, Object>>();
        convertModelToListData(activityList, activityListData);
        return activityListData;
    }

    protected void convertModelToListData(List<ActivityModel> activityList, ArrayList<Map<String, Object>> activityListData) {
        // Models for which generateCellViewData returns null get no row, so rows can be fewer than
        // models.
        for (ActivityModel activity : activityList) {
            Map<String, Object> item = generateCellViewData(activity);
            if (item != null) {
                activityListData.add(item);
            }
        }
    }

    protected abstract Map<String, Object> generateCellViewData(ActivityModel activity);

    @Override
    public void onRefresh() {
        ListDataStorage dataStorage = getDataStorage();
        dataStorage.load(this.listDataStorageKey, new ListDataStorage.AsyncHandler() {

            @Override
            public void onLoadingComplete(String key) {
                // The load can finish after the fragment has left its activity or lost its view; the
                // UI is then not touched.
                if (getActivity() == null || getView() == null) {
                    return;
                }
                processViewList(false);
                setRefreshingFalse();
                if (needScrollToPosition) {
                    // Positions count the header, matching those saved in onListItemClick.
                    getListView().setSelectionFromTop(firstCellPosition, topOffset);
                    needScrollToPosition = false;
                }
            }

            @Override
            public void onFailure(String key) {
                if (getActivity() == null || getView() == null) {
                    return;
                }
                // A failed load may mean the network dropped, so the offline notice is rechecked.
                if (!ComeOnClient.checkNetworkInfo(getActivity().getApplicationContext())) {
                    headerLayout.getChildAt(0).setVisibility(View.VISIBLE);
                } else {
                    headerLayout.getChildAt(0).setVisibility(View.GONE);
                }
                setRefreshingFalse();
            }
        });
    }

    /**
     * Only reached from the load callbacks after they checked that the view exists.
     */
    protected void setRefreshingFalse() {
        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) getView().findViewById(initSwipeLayoutId());
        if (swipeLayout.isRefreshing()) {
            swipeLayout.setRefreshing(false);
        }
    }

    protected abstract String getRefreshMessageInfo();
}
