/*
 * Shows the user's followed activities in a pull-to-refresh list built from the locally cached
 * followed-activity list. onCreateView draws whatever is cached at once, then lets CacheManager
 * decide through onHiddenChanged whether a server load is due. listRefresh loads the list through
 * ListDataStorage and redraws from the cache when the load completes. refreshData also runs
 * whenever a FollowedActivityChangedEvent arrives while the view exists. Each row carries a button
 * that sends a PUT with the row's activity id and, on success, calls
 * ProjectUtil.updateFollowedActivityList.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.garvino.activites.R;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.Root;
import com.garvino.activites.datacache.CacheManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SortUtil;
import com.garvino.activites.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowedActivityFragment extends Fragment {

    /**
     * Besides tagging log lines, this string is the key passed to CacheManager.refreshManage and
     * ProjectUtil.updateCacheEditor, so changing it changes which cache bookkeeping entry this
     * screen reads and updates.
     */
    public static final String Tag = "FollowedActivityFragment";
    /**
     * These keys name the entries of each row map; refreshData writes them and RowAdapter.getView
     * and the follow button read them back, so both sides must use the same constants.
     */
    private static final String Activity_ID = "activity_id";
    private static final String Activity_Title = "title";
    private static final String Activity_Time = "startTime";
    private static final String Activity_Address = "address";
    private static final String Join_List = "joinList";
    /**
     * The same list name is used both for reading the cache in refreshData and for the server load
     * in listRefresh, so both always work on one list.
     */
    private static final String LIST_NAME = ListDataStorage.FOLLOWED_ACTIVITY_LIST;

    private PullToRefreshListView pullToRefreshView;
    private ListView listView;
    private ListDataStorage dataStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_followed, container, false);

        pullToRefreshView = (PullToRefreshListView)view.findViewById(R.id.pull_to_refresh_listview);
        // Rows, header and click listener go on the inner ListView that the pull-to-refresh
        // wrapper hosts, not on the wrapper itself.
        listView = pullToRefreshView.getRefreshableView();

        pullToRefreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                listRefresh();
            }
        });

        // An empty, selectable header takes list position 0, so the click positions passed on in
        // refreshData count this header as well as the rows.
        listView.addHeaderView(new View(getActivity()), null, true);

        // The application context is passed so the shared storage instance is not tied to this
        // Activity's lifetime.
        dataStorage = ListDataStorage.getInstance(getActivity().getApplicationContext());
        // Draws from the cache before any network call, so previously loaded rows appear
        // immediately.
        refreshData();

        // The fragment registers itself here, so onEvent may rebuild the list from the cache at
        // any time while the view exists; onDestroyView unregisters it.
        EventBus.getDefault().register(this);
        // Called by hand with false so the refresh decision also runs when the view is first
        // created, not only when the fragment is later shown or hidden.
        onHiddenChanged(false);

        return view;
    }

    /**
     * Delivered by EventBus to this registered fragment; it only rebuilds from the cache and does
     * not call the server.
     */
    public void onEvent(ProjectUtil.FollowedActivityChangedEvent followedActivityChangedEvent) {
        Log.e(Tag, "followed activity changed, refreshing...");
        refreshData();
    }

    /**
     * Rebuilds the entire adapter from the cached list: each ActivityModel becomes a map of
     * display values. A new adapter replaces the old one rather than updating it.
     */
    private void refreshData() {
        ArrayList<Map<String, Object>> mData = new ArrayList<Map<String, Object>>();
        Map<String, Object> data =  dataStorage.getCacheList(LIST_NAME);
        List<ActivityModel> activityList = ActivityDataHandle.handleDataForActivityList(data);
        // When the cache yields no list, the code still falls through and installs an adapter over
        // the empty mData, so any old rows are cleared.
        if (activityList == null) {
            Log.e(Tag, "no data");
        } else {
            // Sorting happens on the model list before the rows are built, so the list shows the
            // rows in the order SortUtil gives.
            Collections.sort(activityList, new SortUtil());
            Log.i(Tag, "acitivity size:" + activityList.size());
            for (ActivityModel activity : activityList) {
                Map<String, Object> item = new HashMap<String, Object>();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                SimpleDateFormat simpleDateEndFormat = new SimpleDateFormat("MM/dd HH:mm");
                item.put(Activity_ID, activity.getActivityId());
                item.put(Activity_Title, activity.getTitle());
                // Start and end are joined with a hyphen; the end omits the year, giving the shape
                // "yyyy/MM/dd HH:mm-MM/dd HH:mm".
                item.put(Activity_Time, sdf.format(activity.getStartTime()) + "-"+ simpleDateEndFormat.format(activity.getEndTime()));
                item.put(Join_List, activity.getJoinList());
                item.put(Activity_Address, activity.getAddress());
                // This key is written as a literal rather than a constant and is not read in this
                // file.
                item.put("activity_version", activity.getVersion());

                mData.add(item);
            }
        }

        listView.setAdapter(new RowAdapter(getActivity(), mData));


        // The listener is replaced on every refresh. It opens the detail screen with the activity
        // id and version stored in the clicked row's map.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ComponentUtil.goToActivityDetail(getActivity(), parent, position);
            }
        });
    }

    /**
     * Starts an asynchronous load of the followed list; both callbacks stop the pull-to-refresh
     * spinner, and only success redraws and updates the cache bookkeeping.
     */
    public void listRefresh() {
        Log.d(Tag, "refreshing" );

        ListDataStorage.AsyncHandler asyncHandler = new ListDataStorage.AsyncHandler() {
            @Override
            public void onLoadingComplete(String listName) {
                // If the fragment has been detached by the time the load finishes, the handler
                // returns before redrawing or updating the cache entry.
                if (getActivity() == null) return;
                refreshData();
                // Updates the CacheManager bookkeeping under this screen's Tag after the cache has
                // been refreshed.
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
        // Unregistering here matches the register call in onCreateView, so no event reaches
        // refreshData once the list view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // CacheManager receives the visibility change and returns whether a server load should
        // start; a load starts only when it returns true.
        boolean needToCallServer = CacheManager.refreshManage(getActivity(), Tag, hidden);
        if (needToCallServer) {
            listRefresh();
        }
    }

    /**
     * Caches the cell's child views on the row via setTag so that a recycled row skips the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView title;
        TextView time;
        TextView address;
        LinearLayout joinerLayout;
        TextView tag;
        ImageButton interestedImageButton;
    }

    class RowAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private List<Map<String, Object>> data;

        public RowAdapter(Activity activity, List<Map<String,Object>> data){
            inflater=(LayoutInflater)activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.data = data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The id is just the row index within this adapter's data.
            return i;
        }

        @Override
        public View getView(int i, View row, ViewGroup viewGroup) {

            ViewHolder holder;

            // A null row means the ListView has no view to recycle, so a cell is inflated and its
            // holder built once.
            if (row == null) {
                row=inflater.inflate(R.layout.list_cell_activity, null);

                holder = new ViewHolder();
                holder.title=(TextView)row.findViewById(R.id.activity_list_title);
                holder.time=(TextView)row.findViewById(R.id.activity_list_time);
                holder.address=(TextView)row.findViewById(R.id.activity_list_location);
                holder.joinerLayout=(LinearLayout)row.findViewById(R.id.activity_list_joiner_layout);
                holder.tag=(TextView)row.findViewById(R.id.activity_list_created_by_me);
                // intrested imageButton
                holder.interestedImageButton = (ImageButton)row.findViewById(R.id.intrestedImageButton);
                holder.interestedImageButton.setVisibility(View.VISIBLE);
                // A focusable button inside a ListView row would take the touch and stop
                // onItemClick from firing, so focus is turned off while the button stays
                // clickable.
                holder.interestedImageButton.setFocusable(false);
                row.setTag(holder);
            } else {
                holder=(ViewHolder)row.getTag();
            }

            // The shared cell layout has a created-by-me label; this list never shows it, so a
            // recycled row must hide it each time.
            holder.tag.setVisibility(View.GONE);
            final Map<String, Object> rowData = data.get(i);
            holder.title.setText(rowData.get(Activity_Title).toString());
            holder.time.setText(rowData.get(Activity_Time).toString());
            holder.address.setText(rowData.get(Activity_Address).toString());

            List<JoinerModel> joinerList = (List<JoinerModel>)rowData.get(Join_List);
            // Clearing the joiner avatars first stops a recycled row from keeping avatars that
            // belong to its previous item.
            holder.joinerLayout.removeAllViews();
            if(joinerList!=null)
            {
                for(JoinerModel joiner : joinerList)
                    holder.joinerLayout.addView(ViewUtil.getHistoryAvatarView(inflater, joiner, true));
            }

            // rowData is captured per bind. A recycled row gets a new listener pointing at its
            // current item.
            final AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
            holder.interestedImageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject body = new JSONObject();
                    StringEntity s = null;
                    try {
                        // The body is a JSON object holding only the row's activity id under
                        // "activity_id".
                        body.put("activity_id", rowData.get(Activity_ID));
                        s = new StringEntity(body.toString(), "UTF-8");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    // The request is a PUT with a JSON body; a success triggers
                    // ProjectUtil.updateFollowedActivityList, while a failure is only logged with
                    // the server's response text.
                    client.put(getActivity(), Root.getInstance(getActivity()).getServerUrl() + "me/activity/follow",  null, s, "application/json", new JsonHttpResponseHandler(){
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            ProjectUtil.updateFollowedActivityList(getActivity());
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                            super.onFailure(statusCode, headers, responseString, error);
                            Log.e(Tag, "cancel follow activity failed: " + responseString);
                        }
                    });
                }
            });

            return row;
        }
    }
}
