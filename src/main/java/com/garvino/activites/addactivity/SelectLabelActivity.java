/*
 * Lets the user pick up to six labels for an activity from a fixed set of presets plus labels they
 * type in. Two grids show the state: the upper one shows available labels and the lower one shows
 * chosen labels. Three lists back the grids: labelAllList feeds the upper grid, labelSelected
 * feeds the lower one, and labelListSelfAdd remembers which chosen labels were typed rather than
 * picked. Every tap or add goes through freshSelectedDate to move a label between lists, and then
 * the affected grids are rebuilt from scratch. On next step the chosen list is written into
 * activityInfo, published through ActivityInfoManager, and SelectTimeActivity is opened.
 */
package com.garvino.activites.addactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.common.base.MoreObjects;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.util.AndroidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectLabelActivity extends SherlockActivity {
    private GridView gridviewAll;

    private GridView gridviewSelected;

    private Button addLabelBtn;

    private EditText addLabelET;

    private static final String Tag = "SelectLabelActivity";

    /**
     * Chosen labels in tap order; freshSelectedDate caps this list at six, and it is handed to
     * activityInfo on next step.
     */
    private List<String> labelSelected;

    /**
     * Preset labels not currently chosen; a preset leaves this list when chosen and is appended
     * again when removed.
     */
    private List<String> labelAllList;

    /**
     * Typed labels, kept so that removing one from the chosen grid drops it entirely instead of
     * moving it into the preset grid.
     */
    private List<String> labelListSelfAdd;

    ActivityInfo activityInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_select_label);

        AndroidUtil.setCommonActionBarStyle4AddActivity(this);
        AndroidUtil.hideKeyboard(this);

        labelSelected = new ArrayList<>();
        labelAllList = new ArrayList<>();
        labelListSelfAdd = new ArrayList<>();

        activityInfo = new ActivityInfo();
        // Restoring before initData matters, because initData strips already chosen labels from
        // the presets so a restored selection is not shown in both grids. firstNonNull turns a
        // missing label list into an empty one, so the later contains and size calls never see
        // null.
        if (savedInstanceState != null) {
            Log.d(Tag, "restore activity info");
            activityInfo = savedInstanceState.getParcelable("activity");
            labelSelected = MoreObjects.firstNonNull(activityInfo.getLabelList(),
                    new ArrayList<String>());
            labelListSelfAdd = savedInstanceState.getStringArrayList("labelListSelfAdd");
        }

        gridviewAll = (GridView) findViewById(R.id.selectlabel_gridview);
        gridviewSelected = (GridView) findViewById(R.id.selectlabel_selectedgridview);
        addLabelBtn = (Button) findViewById(R.id.addLabelBtn);
        addLabelET = (EditText) findViewById(R.id.addLabelET);

        // initData must run after the findViewById calls because it attaches the click listener to
        // addLabelBtn.
        initData();
        FreshLabelAll();
        FreshSelectedLabel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.add_menu_nextstep, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        case R.id.addinfo_nextstep:
            // Writes the chosen labels into activityInfo and publishes it through
            // ActivityInfoManager before opening the time step.
            activityInfo.setLabelList(labelSelected);
            ActivityInfoManager.setActivityInfo(activityInfo);
            Intent intent = new Intent(this, SelectTimeActivity.class);
            startActivity(intent);
            break;
        default:
            retval = super.onOptionsItemSelected(item);
            break;
        }

        return retval;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.e(Tag, "on store state");
        // The chosen labels go out in activityInfo's label list, from which onCreate rebuilds
        // labelSelected, and the typed ones beside it.
        activityInfo.setLabelList(labelSelected);
        outState.putParcelable("activity", activityInfo);
        outState.putStringArrayList("labelListSelfAdd", new ArrayList<>(labelListSelfAdd));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.e(Tag, "on restore state");
    }

    private void initData() {
        String[] str = { "K歌", "聚餐", "郊游", "羽毛球", "足球", "篮球", "网球", "健身",
                "酒吧", "桌游", "逛街", "看电影", "户外", "暴走", "旅游", "看演出", "老乡会",
                "校友会", "车友会", "交友" };
        for (int i = 0; i < str.length; i++) {
            labelAllList.add(str[i]);// 显示的标签
        }
        // Example: after restoring a selection of two presets, the 20 presets become 18 in the
        // upper grid.
        labelAllList.removeAll(labelSelected);

        // 自定义标签
        addLabelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String addLabel = addLabelET.getText().toString();
                // Empty input only shows a toast. Any other text is recorded as typed and passed
                // to freshSelectedDate, which skips adding it again if it is already chosen.
                if (addLabel.equals("")) {
                    Toast.makeText(SelectLabelActivity.this, "输入标签为空", Toast.LENGTH_SHORT).show();
                } else {
                    labelListSelfAdd.add(addLabel);
                    addLabelET.setText(null);
                    freshSelectedDate(addLabel, true);
                    FreshSelectedLabel();
                }

            }
        });
    }

    /**
     * Builds a new SimpleAdapter over one single-key map per label, so each call fully reflects
     * labelAllList; the click listener is reattached every time.
     */
    private void FreshLabelAll() {
        ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<>();
        for (int i = 0; i < labelAllList.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemText", labelAllList.get(i));
            lstImageItem.add(map);
        }
        SimpleAdapter saImageItems = new MySimpleAdapter(this, lstImageItem,
                R.layout.add_select_label_griditem, new String[] { "ItemText" },
                new int[] { R.id.labelTextView });
        // 添加并且显示
        gridviewAll.setAdapter(saImageItems);
        gridviewAll.setOnItemClickListener(new ItemClickListener());
    }

    private void FreshSelectedLabel() {
        ArrayList<HashMap<String, Object>> arraySelected = new ArrayList<>();

        for (int i = 0; i < labelSelected.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("ItemText", labelSelected.get(i));
            arraySelected.add(map);
        }
        SimpleAdapter saImageItemSelected = new MySimpleAdapter(this,
                arraySelected, R.layout.add_select_label_selcted_griditem,
                new String[] { "ItemText" }, new int[] { R.id.labelTextView });
        // 添加并且显示
        gridviewSelected.setAdapter(saImageItemSelected);
        gridviewSelected.setOnItemClickListener(new SelectItemClickListener());
    }

    // 刷新选中的数据
    private void freshSelectedDate(String itemStr, boolean addOrDelete) {
        boolean containSelect = labelSelected.contains(itemStr);
        boolean containAll = labelAllList.contains(itemStr);
        boolean containSelf = labelListSelfAdd.contains(itemStr);
        if (addOrDelete) { // true,既为add列表
            // Once six labels are chosen, an add only shows a toast and changes nothing, so the
            // chosen list never grows past six.
            if (labelSelected.size() == 6) {
                Toast.makeText(SelectLabelActivity.this, "标签最多选择数目为六个", Toast.LENGTH_SHORT)
                        .show();
            } else {
                if (!containSelect) {
                    labelSelected.add(itemStr);
                }
                if (containAll) {
                    labelAllList.remove(itemStr);
                }
            }
        } else { // false,既为labelSelected
            if (containSelect) {
                labelSelected.remove(itemStr);
            }
            if (containSelf) {
                labelListSelfAdd.remove(itemStr);
            }
            // A label goes back to the preset grid only if it was neither still listed there nor
            // typed. A deselected preset therefore reappears at the end of the upper grid, while a
            // typed label simply disappears.
            if (!containAll && !containSelf) {
                labelAllList.add(itemStr);
            }
        }
    }

    /**
     * Handles taps on the upper grid: it reads the tapped label from the row's map, selects it,
     * and then rebuilds both grids.
     */
    class ItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent
                    .getItemAtPosition(position);
            String itemStr = item.get("ItemText").toString(); // 获取label的数据

            // 当点击后删除all，添加进入selected中
            freshSelectedDate(itemStr, true);
            // 刷新数据
            FreshSelectedLabel();
            FreshLabelAll();
        }

    }

    /**
     * Handles taps on the lower grid in the same way, but deselects the label.
     */
    class SelectItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            @SuppressWarnings("unchecked")
            HashMap<String, Object> item = (HashMap<String, Object>) parent
                    .getItemAtPosition(position);
            String itemStr = item.get("ItemText").toString(); // 或取label的数据

            freshSelectedDate(itemStr, false);
            // 刷新数据
            FreshSelectedLabel();
            FreshLabelAll();
        }

    }

    /**
     * Sets the row text itself after SimpleAdapter has bound the row, reading the same ItemText
     * key from the row's map.
     */
    class MySimpleAdapter extends SimpleAdapter {
        public MySimpleAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) getItem(position);
            String itemTest = (String) map.get("ItemText");
            TextView tv = (TextView) view.findViewById(R.id.labelTextView);
            tv.setText(itemTest);
            return view;
        }
    }

    /**
     * Reports this page to the analytics agent while it is visible; paired with the call in
     * onPause.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        Log.d(Tag, "on destroy");
        super.onDestroy();
    }
}
