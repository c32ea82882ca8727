/*
 * Shows the cached ongoing-activity list in a pull-to-refresh list. The host activity's "filter"
 * intent extra ("me", "signUp" or "tomorrow") can narrow the list, and the list is then sorted
 * with SortUtil. refreshData turns the cache into row maps and installs a fresh RowAdapter.
 * listRefresh asks ListDataStorage to load the list in the background and calls refreshData when
 * loading completes. A pull gesture, an ActvityChangedEvent on the default EventBus, or
 * onHiddenChanged (when CacheManager.refreshManage returns true) starts a refresh. onCreateView
 * must run first, because it sets dataStorage, listView and pullToRefreshView, which every refresh
 * path uses.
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

import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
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
import com.garvino.activites.util.SortUtil;
import com.garvino.activites.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OngoingActivityFragment extends Fragment {

    private ListView listView;

    public static final String Tag = "OngoingActivityFragment";

    /**
     * The same key is used to read the cache in refreshData and to load it in listRefresh, so both
     * paths always work on one list.
     */
    private static final String LIST_NAME = ListDataStorage.ONGOING_ACTIVITY_LIST;

    private ListDataStorage dataStorage;

    /**
     * These keys are written by refreshData and read back by RowAdapter.getView; changing a key on
     * one side only leaves getView reading null for that field.
     */
    private static final String Activity_ID = "activity_id";
    private static final String Activity_Type = "type";
    private static final String Activity_Title = "title";
    private static final String Activity_Time = "startTime";
    private static final String Activity_Address = "address";
    private static final String Join_List = "joinList";

    private PullToRefreshListView pullToRefreshView;

    public OngoingActivityFragment() {
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_ongoing, container, false);

        pullToRefreshView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);

        listView = pullToRefreshView.getRefreshableView();

        // Set a listener to be invoked when the list should be refreshed.
        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {
                // Do work to refresh the list here.
                listRefresh();
            }
        });

        // The empty header occupies list position 0, so click positions passed on to
        // ComponentUtil.goToActivityDetail count it; parent is the ListView, whose adapter wraps
        // RowAdapter around the header.
        listView.addHeaderView(new View(getActivity()), null, true);

        dataStorage = ListDataStorage.getInstance(getActivity().getApplicationContext());
        // Cached data is drawn right away, before any background load has finished.
        refreshData();

        // Registered after dataStorage is set, because every event calls refreshData, which reads
        // the cache through it.
        EventBus.getDefault().register(this);

        // Called by hand so that the first creation also asks CacheManager.refreshManage whether a
        // background reload is due.
        onHiddenChanged(false);

        return view;
    }

    /**
     * Runs on an event posted through the default EventBus; the fragment registers in
     * onCreateView and unregisters in onDestroyView.
     */
    public void onEvent(final ProjectUtil.ActvityChangedEvent event) {
        Log.e(Tag, "after activity list, refreshing...");
        refreshData();
    }

    private void refreshData() {
        ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        // handleDataForActivityList may return null; firstNonNull swaps that for an empty list, so
        // the filters, the sort and the loop below see an empty list rather than null.
        Map<String, Object> data = dataStorage.getCacheList(LIST_NAME);

        List<ActivityModel> activityList = MoreObjects.firstNonNull(ActivityDataHandle.handleDataForActivityList(data), new ArrayList<ActivityModel>());

        // A null or unrecognised extra leaves the list unfiltered and the title unchanged; each
        // recognised value both filters the list and sets the title.
        String filter = getActivity().getIntent().getStringExtra("filter");
        if(filter != null && filter.equals("me")){
            //我创建的活动
            getActivity().setTitle(getString(R.string.start_up_activity));
            Iterable<ActivityModel>  models = filterByCreatorIsMe(getActivity(),activityList);
            activityList = Lists.newArrayList(models);
        }
        if(filter != null && filter.equals("signUp")){
            //单纯的报名活动
            getActivity().setTitle(getString(R.string.sign_up_activity));
            Iterable<ActivityModel>  models = filterByCreatorNotMe(getActivity(),activityList);
            activityList = Lists.newArrayList(models);
        }

        // Matches when the start time has the same YEAR and DAY_OF_YEAR as now plus one day.
        // Comparing both fields matters on the last day of a year: tomorrow is then day 1 of the
        // next year, so an activity on day 1 of the current year does not match.
        if(filter != null && filter.equals("tomorrow")){
            getActivity().setTitle("明天要参加的活动");
            activityList = Lists.newArrayList(Iterables.filter(activityList, new Predicate<ActivityModel>() {
                @Override
                public boolean apply(ActivityModel input) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(input.getStartTime());
                    Calendar tomorrow = Calendar.getInstance();
                    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    return calendar.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)
                            && calendar.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR);
                }
            }));
        }

        // Sorts in place with SortUtil as the comparator; the order rows appear in is whatever
        // that comparator defines.
        Collections.sort(activityList, new SortUtil());

        if (activityList != null) {
            Log.i(Tag, "acitivity size:" + activityList.size());
            for (ActivityModel activity : activityList) {
                Map<String, Object> item = new HashMap<String, Object>();
                // Start and end are joined as "yyyy/MM/dd HH:mm-MM/dd HH:mm", so the end time is
                // shown without its year.
                SimpleDateFormat sdfStartTime = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                SimpleDateFormat sdfEndTime = new SimpleDateFormat("MM/dd HH:mm");
                item.put(Activity_ID, activity.getActivityId());
                item.put(Activity_Title, activity.getTitle());
                item.put(Activity_Time, sdfStartTime.format(activity.getStartTime()) + "-" + sdfEndTime.format(activity.getEndTime()));
                item.put(Join_List, activity.getJoinList());
                item.put("activity_version", activity.getVersion());
                // Stored under Activity_Type as a Boolean: true when the creator's user id equals
                // the current profile's user id. getView unboxes it to show or hide the "created
                // by me" tag.
                Boolean isCreator = false;
                if (activity.getCreator().getUserId().equals(ProjectUtil.getProfile(getActivity()).getUserId())) {
                    isCreator = true;
                }
                item.put(Activity_Type, isCreator);
                item.put(Activity_Address, activity.getAddress());
                // Each tag is followed by one space, so the string ends with a trailing space when
                // there is at least one tag.
                StringBuilder sb = new StringBuilder();
                for (String s : activity.getTags()) {
                    sb.append(s + " ");
                }
                item.put("tags", sb.toString());
                mData.add(item);
            }
        }

        // setup list
        RowAdapter adapter = new RowAdapter(getActivity(), mData);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // go to detail
                Log.d(Tag, "positon: " + position);
                ComponentUtil.goToActivityDetail(getActivity(), parent, position);
            }
        });
    }

    /**
     * Returns a lazy filtered view; isCreatedByMe runs for each element during iteration, and
     * refreshData copies the result into a new list with Lists.newArrayList.
     */
    public static Iterable<ActivityModel> filterByCreatorIsMe(final Context context,final List<ActivityModel> activityList) {
        return Iterables.filter(activityList, new Predicate<ActivityModel>() {
            @Override
            public boolean apply(ActivityModel input) {
                return input.isCreatedByMe(context);
            }
        });
    }

    public static Iterable<ActivityModel> filterByCreatorNotMe(final Context context,final List<ActivityModel> activityList) {
        return Iterables.filter(activityList, new Predicate<ActivityModel>() {
            @Override
            public boolean apply(ActivityModel input) {
                return !input.isCreatedByMe(context);
            }
        });
    }

    /**
     * The callbacks run after the load ends, when the fragment may already be detached. The
     * success path returns early when getActivity() is null, because refreshData and
     * updateCacheEditor both need the activity. Both the success and failure paths call
     * onRefreshComplete to end the pull indicator; on failure the list keeps its current rows.
     */
    public void listRefresh() {

        Log.d(Tag, "Refreshing");

        ListDataStorage.AsyncHandler handler = new ListDataStorage.AsyncHandler() {

            @Override
            public void onLoadingComplete(String listName) {
                Log.d(Tag, "refresh complete");
                if (getActivity() == null) return;

                refreshData();

                ProjectUtil.updateCacheEditor(getActivity(), Tag);
                pullToRefreshView.onRefreshComplete();
            }

            @Override
            public void onFailure(String listName) {
                Log.d(Tag, "refresh failure");
                pullToRefreshView.onRefreshComplete();
            }
        };

        dataStorage.load(LIST_NAME, handler);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the register call in onCreateView; without it the default EventBus would keep
        // delivering events to a fragment whose view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // refreshManage decides from this fragment's Tag and the hidden flag whether a background
        // reload is needed; otherwise the cached rows stay as they are.
        if (CacheManager.refreshManage(getActivity(), Tag, hidden)) {
            listRefresh();
        }

    }

    /**
     * custom adapter
     */
    public class RowAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private ArrayList<Map<String, Object>> data;

        /**
         * Holds the exact list built by refreshData; adapter positions index straight into it.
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
            // The row index doubles as the id, because the row maps carry no numeric key for the
            // adapter.
            return position;
        }

        /**
         * render xml then fill the cell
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
                // Inflated without a parent; the ListView attaches the row itself when it returns
                // from getView.
                convertView = inflater.inflate(R.layout.list_cell_activity, null);

                // Creates a ViewHolder and store references to the children
                // views
                // we want to bind data to.
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.activity_list_title);
                holder.time = (TextView) convertView.findViewById(R.id.activity_list_time);
                holder.address = (TextView) convertView.findViewById(R.id.activity_list_location);
                holder.joinerLayout = (LinearLayout) convertView.findViewById(R.id.activity_list_joiner_layout);
                holder.tag = (TextView) convertView.findViewById(R.id.activity_list_created_by_me);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the child
                // views.
                holder = (ViewHolder) convertView.getTag();
            }

            // Bind the data efficiently with the holder.
            Map<String, Object> rowData = data.get(position);
            holder.title.setText(rowData.get(Activity_Title).toString());
            holder.time.setText(rowData.get(Activity_Time).toString());
            holder.address.setText(rowData.get(Activity_Address).toString());
            // The cast unboxes the Boolean stored under Activity_Type; both branches set
            // visibility because recycled rows keep the previous row's state.
            boolean isCreator = (Boolean) rowData.get(Activity_Type);
            if (isCreator) {
                holder.tag.setVisibility(View.VISIBLE);
                holder.tag.setText(getString(R.string.created_by_me));
            } else {
                holder.tag.setVisibility(View.GONE);
            }
            // The joiner row is cleared first because a recycled view still holds the avatars of
            // the row it last showed; then one avatar view is added for each joiner.
            final List<JoinerModel> joinList = (List<JoinerModel>) rowData.get(Join_List);
            holder.joinerLayout.removeAllViews();
            if (joinList != null) {
                for (JoinerModel joinerModel : joinList) {
                    holder.joinerLayout.addView(ViewUtil.getHistoryAvatarView(inflater, joinerModel, true));
                }
            }

            return convertView;
        }

    }

    /**
     * Kept as the row view's tag so that a reused row skips findViewById.
     */
    public static class ViewHolder {
        TextView title;
        TextView time;
        TextView address;
        LinearLayout joinerLayout;
        TextView tag;
    }

}
