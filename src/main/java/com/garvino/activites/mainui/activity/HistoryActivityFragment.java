/*
 * Shows the user's past activities in a pull-to-refresh list built from the locally cached history
 * list, marking rows whose creator is the current user. onCreateView draws the cache at once and
 * then asks CacheManager, through onHiddenChanged, whether to load from the server. listRefresh
 * loads through ListDataStorage and redraws when the load completes. A HistoryActivityChangedEvent
 * received over EventBus also redraws from the cache. Unlike the followed list, rows stay in the
 * order the cache gives and have no action button.
 */
package com.garvino.activites.mainui.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvino.activites.R;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.datacache.CacheManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivityFragment extends Fragment {
    /**
     * Serves as the log tag and also as this screen's key for CacheManager.refreshManage and
     * ProjectUtil.updateCacheEditor.
     */
    public static final String Tag = "HistoryActivityFragment";
    private static final String Activity_ID = "activity_id";
    private static final String Activity_Title = "title";
    private static final String Activity_Time = "startTime";
    private static final String Activity_Address = "address";
    /**
     * Despite its name, this key stores a Boolean saying whether the current user created the
     * activity; getView casts it back to Boolean.
     */
    private static final String Activity_Type = "type";
    private static final String Join_List = "joinList";
    private static final String LIST_NAME = ListDataStorage.HISTORY_ACTIVITY_LIST;

    private PullToRefreshListView pullToRefreshView;

    private ListView listView;
    private ListDataStorage dataStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_history, container, false);

        pullToRefreshView = (PullToRefreshListView)view.findViewById(R.id.pull_to_refresh_listview);
        listView = pullToRefreshView.getRefreshableView();

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listRefresh();
            }
        });

        // The empty header occupies position 0, so positions passed to goToActivityDetail include
        // it.
        listView.addHeaderView(new View(getActivity()), null, true);

        dataStorage = ListDataStorage.getInstance(getActivity().getApplicationContext());
        refreshData();

        EventBus.getDefault().register(this);

        // Runs the visibility check once with false so a server load can start when the view is
        // first built.
        onHiddenChanged(false);

        return view;
    }

    public void onEvent(ProjectUtil.HistoryActivityChangedEvent historyActivityChangedEvent) {
        Log.e(Tag, "after history activity list, refreshing...");
        refreshData();
    }


    /**
     * Rebuilds all rows from the cached history list. If the cache yields null, an empty adapter
     * is still installed and the click listener is replaced.
     */
    private void refreshData() {
        ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        Map<String, Object> data =  dataStorage.getCacheList(LIST_NAME);
        List<ActivityModel> activityList = ActivityDataHandle.handleDataForActivityList(data);
        if (activityList != null) {
            Log.i(Tag, "acitivity size:" + activityList.size());
            for (ActivityModel activity : activityList) {
                Map<String, Object> item = new HashMap<String, Object>();
                SimpleDateFormat simpleDateBeginFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                SimpleDateFormat simpleDateEndFormat = new SimpleDateFormat("MM/dd HH:mm");
                item.put(Activity_ID, activity.getActivityId());
                item.put(Activity_Title, activity.getTitle());
                // Produces "yyyy/MM/dd HH:mm-MM/dd HH:mm": the end time leaves out the year.
                item.put(Activity_Time, simpleDateBeginFormat.format(activity.getStartTime()) + "-" + simpleDateEndFormat.format(activity.getEndTime()));
                item.put(Join_List, activity.getJoinList());
                item.put("activity_version", activity.getVersion());

                Boolean isCreator = false;
                // Compares the creator's user id with the stored profile's id via equals, so the
                // flag is true only for activities this user created.
                if (activity.getCreator().getUserId().equals(ProjectUtil.getProfile(getActivity()).getUserId())) {
                    isCreator = true;
                }
                item.put(Activity_Type, isCreator);
                item.put(Activity_Address, activity.getAddress());

                mData.add(item);
            }
        }
        // A new adapter is set on every call rather than the old one being updated.
        listView.setAdapter(new RowAdapter(getActivity(), mData));


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComponentUtil.goToActivityDetail(getActivity(), parent, position);
            }
        });
    }

    /**
     * On success the list is redrawn from the cache and the cache bookkeeping updated; on failure
     * only the pull-to-refresh spinner is stopped.
     */
    public void listRefresh() {
        Log.d(Tag, "refreshing" );
        ListDataStorage.AsyncHandler asyncHandler = new ListDataStorage.AsyncHandler() {
            @Override
            public void onLoadingComplete(String listName) {
                // A detached fragment has no Activity, so the completion handler returns before
                // touching the views.
                if (getActivity() == null) return;
                refreshData();
                ProjectUtil.updateCacheEditor(getActivity(), Tag);
                pullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(String listName) {
                pullToRefreshView.onRefreshComplete();
            }
        };

        dataStorage.load(LIST_NAME, asyncHandler);
    }

    @Override
    public void onDestroyView() {
        // Matches the register call in onCreateView so events stop once the view is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // A server load starts only when CacheManager returns true for this visibility change.
        boolean needCallServer = CacheManager.refreshManage(getActivity(), Tag, hidden);

        if (needCallServer) {
            listRefresh();
        }
    }

    /**
     * Holds the cell's child views so a recycled row reuses them without looking them up again.
     */
    public static class ViewHolder{
        TextView title;
        TextView time;
        TextView address;
        LinearLayout joinerLayout;
        TextView tag;
    }

    public class RowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Map<String, Object>> data;

        public RowAdapter(Activity activity, ArrayList<Map<String, Object>> data){
            inflater=(LayoutInflater)activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int i, View row, ViewGroup viewGroup) {
            ViewHolder holder;

            // Inflates a new cell only when no view is offered for reuse; otherwise the holder
            // stored in the row's tag is reused.
            if (row == null) {
                row=inflater.inflate(R.layout.list_cell_activity, null);

                holder = new ViewHolder();
                holder.title=(TextView)row.findViewById(R.id.activity_list_title);
                holder.time=(TextView)row.findViewById(R.id.activity_list_time);
                holder.address=(TextView)row.findViewById(R.id.activity_list_location);
                holder.joinerLayout=(LinearLayout)row.findViewById(R.id.activity_list_joiner_layout);
                holder.tag=(TextView)row.findViewById(R.id.activity_list_created_by_me);
                row.setTag(holder);
            } else {
                holder=(ViewHolder)row.getTag();
            }
            Map<String, Object> rowData = data.get(i);
            holder.title.setText(rowData.get(Activity_Title).toString());
            holder.time.setText(rowData.get(Activity_Time).toString());
            holder.address.setText(rowData.get(Activity_Address).toString());

            // The creator flag set in refreshData decides whether the label is shown; both
            // branches set visibility, because a recycled row may still show its previous item's
            // state.
            Boolean isCreator = (Boolean)rowData.get(Activity_Type);
            if (isCreator) {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setText(getString(R.string.created_by_me));
            } else {
                holder.tag.setVisibility(View.GONE);
            }

            List<JoinerModel> joinerList = (List<JoinerModel>)rowData.get(Join_List);
            // Old avatars are removed before adding this item's joiners, so recycled rows do not
            // collect avatars from earlier items.
            holder.joinerLayout.removeAllViews();
            if(joinerList!=null)
            {
                for(JoinerModel joiner : joinerList)
                    holder.joinerLayout.addView(ViewUtil.getHistoryAvatarView(inflater, joiner, true));
            }

            return row;
        }
    }
}
