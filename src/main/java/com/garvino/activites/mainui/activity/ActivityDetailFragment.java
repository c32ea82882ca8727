/*
 * Shows one activity's details and lets a signed-in user follow it, join or quit it, or, as its
 * creator, edit it, delete it, and open or close registration. The activity id comes from the
 * hosting intent, either as an extra or from a VIEW link. The page first draws from the map cached
 * in ActivityDataStorage. It reloads from the server when there is no cache, when drawing the
 * cache throws NullPointerException, or when the intent's version differs from the cached one.
 * initBasicInfo fills the views from activityModel. Network callbacks change that model in place,
 * redraw parts of the page and notify list screens through ProjectUtil. An EventBus subscription
 * and an edit broadcast receiver let outside changes trigger a redraw or reload.
 */
package com.garvino.activites.mainui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.addactivity.ActivityInfo;
import com.garvino.activites.addactivity.ActivityInfoManager;
import com.garvino.activites.addactivity.EditActivityActivity;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.datacache.ActivityDataStorage;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.DataStorage;
import com.garvino.activites.extend.JsonResponseHandler;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.AddressInfoModel;
import com.garvino.activites.models.JoinerModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.util.AndroidWidgetUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.CommonUtil;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.MapUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SocialApi;
import com.garvino.activites.util.UserAuthManager;
import com.garvino.activites.util.ViewUtil;

import de.greenrobot.event.EventBus;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apmem.tools.layouts.FlowLayout;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * activityModel is null until a cache read or a server load succeeds. initBasicInfo,
 * onPrepareOptionsMenu, gotoMapDetail and followActivity check for that. The click and network
 * handlers reachable after the page is drawn read the model directly.
 */
public class ActivityDetailFragment extends SherlockFragment {

	/**
	 * This path has no {activity_id} placeholder, so processURL returns it unchanged and
	 * followActivity sends the id in the JSON body instead.
	 */
	private static final String ACTIVITY_FOLLOW_URL = "me/activity/follow";
	/**
	 * After processURL fills in the id, joinActivity POSTs to this path to join and
	 * popCancelJoinDialog sends DELETE to it to quit.
	 */
	private static final String ACTIVITY_JOIN_URL = "activity/{activity_id}/joins";
	/**
	 * set_join_switcher sends PUT to this path to toggle join_open, and popDeleteActivityDialog
	 * sends DELETE to it to remove the activity.
	 */
	private static final String ACTIVITY_URL = "activity/{activity_id}";

	/**
	 * Action filtered by registerCallbackForEditActivity; receiving it reloads this page and sends
	 * the list refresh broadcast.
	 */
	public final static String MESSAGE_REFRESH = "ActivityDetailFragment:refresh";

	private final static String Tag = "ActivityDetailFragment";
	/**
	 * Static, so every instance of this fragment shares it. It is set only when a profile exists
	 * in onCreateView, and it is the key for follow checks and toggles.
	 */
	private static int user_id;

	/**
	 * Created at most once per instance in registerCallbackForEditActivity and unregistered in
	 * onDestroy.
	 */
	protected BroadcastReceiver refreshBroadcast;

	protected ActivityModel activityModel;

	// ----- views

	private Menu mMenu;

	private ImageView mFavImageView;
	private ViewPager mCoversViewPager;
	private CirclePageIndicator mPageIndicator;
	private ImageView joinedFlag;
	private Button joinButton;

	private TextView statusTextView;

	private TextView phoneNumTextView;

	private GridView labelList;

	private TextView title;

	private LinearLayout mPlayerLayout;

	// detail info
	private TextView joinCount;
	private TextView pointName;
	private TextView pointDetail;
	private TextView startEndTime;
	private TextView maxJoin;
	private TextView joinStartTime;

	private TextView feeText;

	private TextView description;
	private TextView sincerityNo;
	private TextView needSignIn;
	private LinearLayout sincerityLinearLayout;

	private ActivityDataStorage dataStorage;
	private FlowLayout mTagsFlowLayout;
	private RelativeLayout joinButtonRow;

	private ImageView addressImageView;

	/**
	 * FIFO of static map URLs waiting to be shown. displayAddressMapImage adds to it, and each
	 * load callback takes the next entry, so a URL added during a load is shown after that load
	 * ends instead of replacing it.
	 */
	private Queue<String> mAddressMapImageUriQueue = new LinkedList<String>();

	private LinearLayout phoneLinearLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Tag, "on create view");
		View v;
		v = inflater.inflate(R.layout.fragment_activity_detail, container,
				false);

		// A null profile means no one is signed in; user_id then keeps any value stored earlier,
		// or 0.
		UserModel profile = ProjectUtil.getProfile(getActivity());
		if (null != profile) {
			user_id = profile.getUserId().intValue();
		}

		// Must be set before refreshActivityModel at the end of this method, which reads the cache
		// through it.
		dataStorage = DataManager.sharedInstance(getActivity())
				.getActivityDataStorage();

		// viewholder

		// ----- basic Info

		title = (TextView) v.findViewById(R.id.activity_title);

		mTagsFlowLayout = (FlowLayout) v.findViewById(R.id.activity_tags);
		statusTextView = (TextView) v.findViewById(R.id.activityStatusLabel);
		// ----- joiner info

		mPlayerLayout = (LinearLayout) v.findViewById(R.id.player_list);
		joinedFlag = (ImageView) v.findViewById(R.id.joinedImageView);
		joinButton = (Button) v.findViewById(R.id.join_button);
		joinButtonRow = (RelativeLayout) v.findViewById(R.id.join_button_row);
		// ----- phone
		phoneLinearLayout = (LinearLayout) v
				.findViewById(R.id.phoneLinearLayout);
		phoneNumTextView = (TextView) v.findViewById(R.id.user_phoneNum);

		// ----- label
		labelList = (GridView) v.findViewById(R.id.activity_tag_list);

		// ----- detail info

		joinCount = (TextView) v.findViewById(R.id.activity_join_count);

		pointName = (TextView) v.findViewById(R.id.pointName);
		pointDetail = (TextView) v.findViewById(R.id.pointDetail);
		startEndTime = (TextView) v.findViewById(R.id.activity_start_end_time);
		maxJoin = (TextView) v.findViewById(R.id.activity_max_join);
		joinStartTime = (TextView) v.findViewById(R.id.activity_join_open_time);
		feeText = (TextView) v.findViewById(R.id.activity_fee);
		description = (TextView) v.findViewById(R.id.activity_description);
		needSignIn = (TextView) v.findViewById(R.id.activity_need_sign_in);
		sincerityLinearLayout = (LinearLayout) v
				.findViewById(R.id.sincerityLinearLayout);
		sincerityNo = (TextView) v.findViewById(R.id.activity_sincerity_no);

		// ---- views

		mCoversViewPager = (ViewPager) v.findViewById(R.id.coversViewPager);
		mPageIndicator = (CirclePageIndicator) v
				.findViewById(R.id.viewPagerIndicator);
		mFavImageView = (ImageView) v.findViewById(R.id.favImageView);

		// The join row, joined flag and status label start hidden; updateJoinActivityButton and
		// updateActivityStatus show them once a model exists.
		v.findViewById(R.id.join_button_row).setVisibility(View.GONE);
		v.findViewById(R.id.joinedImageView).setVisibility(View.GONE);
		v.findViewById(R.id.activityStatusLabel).setVisibility(View.GONE);

		// ---- events
		mPlayerLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goToJoinList();
			}
		});

		joinButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onJoinActivityButtonClick();
			}
		});

		addressImageView = (ImageView) v
				.findViewById(R.id.staticAddressImageView);
		// Both the static map image and the address text open the same map detail screen.
		addressImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoMapDetail();
			}
		});

		v.findViewById(R.id.addressDetailLayout).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						gotoMapDetail();
					}
				});

		// ---- //

		EventBus.getDefault().register(this);

		// Runs last because it may draw from cache right away through initBasicInfo, which needs
		// every view field found above.
		refreshActivityModel();

		return v;
	}

	/**
	 * Reads the PARAM_KEY_ACTIVITY_ID extra. A VIEW intent whose path lower-cases to /activity
	 * overrides it with the id query parameter, so a link ending in /Activity?id=42 yields 42.
	 * That id is written back as the extra, so code reading the extra later sees the same value.
	 * Returns null when neither source has an id.
	 */
	public String getLaipaActivityId() {
		String mLaipaActivityId = getActivity().getIntent().getStringExtra(
				ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID);
		String action = getIntent().getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = Uri.parse(getIntent().getDataString());
			if (uri.getPath().toLowerCase().equals("/activity")) {
				mLaipaActivityId = uri.getQueryParameter("id");
				getIntent()
						.putExtra(ActivityDetailActivity.PARAM_KEY_ACTIVITY_ID,
								mLaipaActivityId);
			}
		}
		return mLaipaActivityId;
	}

	private Intent getIntent() {
		return getActivity().getIntent();
	}

	/**
	 * Asks the storage to fetch the activity. When the load completes, the method re-reads the
	 * cache, rebuilds activityModel and redraws. A null id requests nothing and leaves the page as
	 * it is.
	 */
	public void refreshData() {
		Log.d(Tag, "load data from server");

		final String activityID = getLaipaActivityId();
		if (activityID == null) {
			Log.d(Tag, "caution, activity id is null");

		} else {
			dataStorage.load(activityID, new DataStorage.AsyncHandler() {

				@Override
				public void onLoadingComplete(String id) {
					Log.d(Tag, "refresh complete.");
					// The load may finish after the fragment has left its activity; redrawing then
					// would need getActivity for strings and the display size.
					if (getActivity() == null) return;
					Map<String, Object> data = dataStorage
							.getCache(getLaipaActivityId());
					activityModel = ActivityDataHandle
							.handleDataForOneActivity(data);
					initBasicInfo(activityModel);
				}

				@Override
				public void onFailure(String id) {

				}

			});
		}

	}

	/**
	 * Prefers the cached map: checkVersion draws it and may start a reload. A NullPointerException
	 * while converting or drawing is taken as a cache in an incompatible shape, and the method
	 * loads from the server. With no cache nothing is drawn until refreshData completes.
	 */
	public void refreshActivityModel() {
		Map<String, Object> data = dataStorage.getCache(getLaipaActivityId());
		if (data != null) {
			try {
				activityModel = ActivityDataHandle
						.handleDataForOneActivity(data);
				checkVersion();
			} catch (NullPointerException e) {
				e.printStackTrace();
				Log.e(Tag, "api not compatible, retrieving new");
				refreshData();
			}
		} else {
			refreshData();
		}

	}

	/**
	 * Draws the cached model first so the page appears at once. It then compares the
	 * ACTIVITY_VERSION extra to the cached version as text. An extra of "5" against a cached 4
	 * triggers refreshData; an absent extra leaves the cache in use.
	 */
	private void checkVersion() {
		String activityVersion = getIntent().getStringExtra(IntentExtraConst.ACTIVITY_VERSION);
		Log.d(Tag, "check version");
		Log.d(Tag, "intent activity version = " + activityVersion);
		Log.d(Tag, "cache activity version = " + activityModel.getVersion());
		initBasicInfo(activityModel);

		if (activityVersion == null) {
			Log.d(Tag, "intent version is null");

		} else {

			if (!activityVersion.equals(activityModel.getVersion().toString())) {
				Log.d(Tag, "activity version not consistent, refresh");
				refreshData();
			}
		}

	}

	/**
	 * Called after every load, on ActvityChangedEvent and from getDataAndInitView, so each section
	 * sets its views again from the model passed in.
	 */
	private void initBasicInfo(ActivityModel activityModel) {
		if (activityModel == null) {
			Log.d(Tag, "activity model is null, can't initail basic info");
			return;
		}
		// Re-applies menu visibility now that the model is known. mMenu is null until
		// onCreateOptionsMenu has run; the menu then prepares itself with the model.
		if (mMenu != null) {
			onPrepareOptionsMenu(mMenu);
		}
		title.setText(activityModel.getTitle());

		// Tags are drawn into the flow layout; the GridView looked up as labelList is not filled
		// here.
		initTagsData(activityModel);

		// ------ joiners data

		updateJoiners(activityModel);

		// ----- activity covers
		mCoversViewPager.setAdapter(new CoverPagerAdapter(activityModel
				.getCovers()));
		// A new adapter is built on every call. The indicator uses the model's list, not the
		// adapter's, so an empty cover list, which the adapter pads to one placeholder page, also
		// hides it. INVISIBLE keeps its layout space.
		mPageIndicator.setViewPager(mCoversViewPager);
		if (activityModel.getCovers().size() < 2) {
			mPageIndicator.setVisibility(View.INVISIBLE);
		} else {
			mPageIndicator.setVisibility(View.VISIBLE);
		}

		updateActivityStatus(activityModel);

		// ----- common info

		joinCount.setText(activityModel.getJoinFollowCountText());

		pointName.setText(activityModel.getAddress());
		pointDetail.setText(activityModel.getDetailAddress());

		startEndTime.setText(DateUtil.getActivityTime(activityModel));

		Integer maxJoinNum = activityModel.getMaxJoin();

		// The coordinates become a static map URL that is queued, so the map may appear after the
		// rest of the page.
		displayAddressMapImage(MapUtil.getStaticMapImageUrl(
				activityModel.getXCoordinate(), activityModel.getYCoordinate()));

		boolean isMobileVisible = activityModel.getIsMobileVisible();
		// When the number is visible, tapping the row opens the dialer through ACTION_DIAL with
		// the number filled in. This does not place the call. Otherwise the row is removed and the
		// text is set to a fixed placeholder.
		if (isMobileVisible) {
			final String phoneNum = activityModel.getPhoneNum();

			phoneNumTextView.setText(phoneNum);
			phoneLinearLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent callIntent = new Intent(Intent.ACTION_DIAL);
					callIntent.setData(Uri.parse("tel:" + phoneNum));
					startActivity(callIntent);
				}

			});

		} else {
			phoneLinearLayout.setVisibility(View.GONE);
			phoneNumTextView.setText("保密");
		}

		// maxJoinNum is unboxed here. A value of zero or less, such as -1, shows the
		// activity_max_join_no string. For example, 20 shows the prefix string, then 20, then the
		// suffix string.
		if (maxJoinNum <= 0) {
			maxJoin.setText(getString(R.string.activity_max_join_no));
		} else {
			maxJoin.setText(getString(R.string.activity_max_join_prefix)
					+ activityModel.getMaxJoin()
					+ getString(R.string.activity_max_join_suffix));
		}

		joinStartTime.setText(DateUtil.getActivityJoinTime(activityModel) + " "
				+ getString(R.string.start_register));

		// Fee type 0 shows AA, adding the per-person estimate only when the value is above zero;
		// for example, 30 is placed inside the estimate text. Type 1 shows a free label and type 2
		// a per-person price. Any other type leaves the previous text.
		if (activityModel.getFeeType() == 0) {
			// AA
			if (activityModel.getFeeValue().intValue() > 0) {
				feeText.setText("AA 每人预计收费:" + activityModel.getFeeValue() + "元");
			} else {
				feeText.setText("AA");
			}

		} else if (activityModel.getFeeType() == 1) {
			// 免费
			feeText.setText("免费");
		} else if (activityModel.getFeeType() == 2) {
			// 收费
			feeText.setText("每人" + activityModel.getFeeValue() + "元");
		}

		description.setText(activityModel.getDescription());

		if (activityModel.isNeedSignIn()) {
			needSignIn.setText(getString(R.string.y));
		} else {
			needSignIn.setText(getString(R.string.n));
		}

		// The sincerity number row appears only for publicly visible activities.
		if (!activityModel.isPublicVisible()) {
			sincerityLinearLayout.setVisibility(View.GONE);
		} else {
			sincerityLinearLayout.setVisibility(View.VISIBLE);
			sincerityNo.setText(String.valueOf(activityModel.getSincerityNo()));
		}

		// Without a profile the join row is forced visible and the joined flag hidden, so the
		// button stays reachable and onJoinActivityButtonClick can run its checkRegiseter call.
		// With a profile, updateJoinActivityButton decides from the model.
		if (ProjectUtil.getProfile(getActivity()) == null) {
			joinButtonRow.setVisibility(View.VISIBLE);
			joinedFlag.setVisibility(View.GONE);
		} else {

			updateJoinActivityButton();
		}
		// Drawn last, from the model's follow state for the shared user_id.
		updateFollow();
	}

	/**
	 * Redraws from the current model without fetching, then invalidates the options menu so
	 * onPrepareOptionsMenu runs again against the new state. Does nothing while the model is null.
	 */
	private void getDataAndInitView() {
		if (activityModel == null) {
			Log.e(Tag, "activity model is null");
			return;
		}
		initBasicInfo(activityModel);
		getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		Log.d(Tag, "hidden = " + hidden);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registered here rather than in onCreateView; the receiver's null check keeps repeat
		// calls from registering twice.
		registerCallbackForEditActivity();

		// ----- //

		mFavImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The star is disabled while a request is in flight. followActivity's success and
				// failure handlers enable it again, which blocks a second toggle until the first
				// request answers.
				mFavImageView.setEnabled(false);
				followActivity();

			}
		});

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView, so onEvent cannot redraw views that are
		// being discarded.
		EventBus.getDefault().unregister(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onActivityCreated; the null check covers an instance
		// whose receiver was never created.
		if (refreshBroadcast != null) {
			getActivity().unregisterReceiver(refreshBroadcast);
		}
		super.onDestroy();
	}

	// ------ menu

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.activity_detail, menu);
		// Kept so initBasicInfo can re-apply visibility once a model arrives.
		mMenu = menu;

	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		Log.d(Tag, "controling menu visibility");
		// Every conditional item starts hidden, and share is left as inflated. Items reappear only
		// for a signed-in user with a loaded model and an activity that has not started and is not
		// finished.
		menu.findItem(R.id.action_quit).setVisible(false);
		menu.findItem(R.id.action_edit).setVisible(false);
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_open_join).setVisible(false);
		menu.findItem(R.id.action_close_join).setVisible(false);
		
		if (ProjectUtil.getProfile(getActivity()) == null) {
			Log.e(Tag, "porfile get failed, no menu");
			return;
		}

		if (activityModel == null) {
			Log.e(Tag, "activity model get failed, no menu");
			return;
		}
		if(activityModel.isFinished() || !activityModel.isNotStarted()){
			return;
		}
		menu.findItem(R.id.action_edit).setVisible(false);
		menu.findItem(R.id.action_delete).setVisible(false);
		menu.findItem(R.id.action_quit).setVisible(false);
		// A creator gets edit and delete plus exactly one registration toggle, picked by the
		// current join_open state. Other users get quit only when already registered.
		if (activityModel.isCreatedByMe(getActivity())) {

			menu.findItem(R.id.action_edit).setVisible(true);
			menu.findItem(R.id.action_delete).setVisible(true);

			if (activityModel.isJoinOpen()) {
				menu.findItem(R.id.action_close_join).setVisible(true);
			} else {
				menu.findItem(R.id.action_open_join).setVisible(true);
			}
		} else {
			if (activityModel.isRegistered(getActivity())) {
				menu.findItem(R.id.action_quit).setVisible(true);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids not handled below return false so the host can handle them.
		boolean handled = true;

		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.action_share:
			shareActivity();
			break;

		case R.id.action_open_join:
			set_join_switcher(true);
			break;

		case R.id.action_close_join:
			set_join_switcher(false);
			break;

		case R.id.action_edit:
			// Edit passes data in two ways: the form fields through the static ActivityInfoManager
			// and the id as the activityId extra. The fields must be stored before the edit screen
			// starts.
			setActivityInfoIntoActivityInfoManager();
			Intent intent = new Intent(getActivity(),
					EditActivityActivity.class);
			intent.putExtra("activityId", activityModel.getActivityId());
			getActivity().startActivity(intent);
			break;

		case R.id.action_delete:
			popDeleteActivityDialog();
			break;

		case R.id.action_quit:
			popCancelJoinDialog();
			break;

		default:
			handled = false;
			break;
		}

		return handled;
	}

	/*
	 * 打开分享界面
	 */
	public void shareActivity() {
		Log.d(Tag, "start share");

		SocialApi.sharedInstance(getActivity()).openShare(getActivity(),
				activityModel);

	}

	// 开启or停止报名
	void set_join_switcher(final boolean openJoin) {
		// Sends join_open as a JSON body in a PUT request. On success the local flag and status
		// text change at once, then a reload brings in the server's full state.
		String url = processURL(ActivityDetailFragment.ACTIVITY_URL);
		RequestParams params = new RequestParams();
		params.put("join_open", openJoin);
		params.setUseJsonStreamer(true);

		CommonUtil.sendPutRequest(url, params, new JsonResponseHandler(
				getActivity(), Tag) {

			@Override
			public void onSuccess(JSONObject response) throws JSONException {
				activityModel.setJoinOpen(openJoin);
				updateActivityStatus(activityModel);
				refreshData();
			}
		});
	}

	// -------- event

	/**
	 * 根据activity id 替换源URL字符串模版
	 */
	protected String processURL(String url) {
		// Replaces every {activity_id} with the model's id; with id abc,
		// activity/{activity_id}/joins becomes activity/abc/joins. Null input returns null, and a
		// loaded model is required.
		if (url == null) {
			return null;
		}
		return url.replace("{activity_id}", activityModel.getActivityId());
	}

	/*
	 * 编辑时设置到ActivityInfoManager管理类中
	 */
	protected void setActivityInfoIntoActivityInfoManager() {
		// Copies the model into the form model the edit screen reads from ActivityInfoManager.
		ActivityInfo mActivityInfo = new ActivityInfo();
		mActivityInfo.setTitle(activityModel.getTitle());
		mActivityInfo.setDecription(activityModel.getDescription());
		mActivityInfo.setStartTime(activityModel.getStartTime());
		mActivityInfo.setEndTime(activityModel.getEndTime());
		mActivityInfo.setLabelList(activityModel.getTags());
		mActivityInfo.setSignUpTime(activityModel.getJoinStartTime());
		mActivityInfo.setSignIn(activityModel.isNeedSignIn());
		mActivityInfo.setFriendVisible(activityModel.isFriendVisible());
		mActivityInfo.setStrangerVisible(activityModel.isPublicVisible());
		mActivityInfo.setPhoneNumVisible(activityModel.getIsMobileVisible());
		mActivityInfo.setSincerityNo(activityModel.getSincerityNo());

		// Encodes the location as x:y:detailAddress:address joined by colons, the same form
		// gotoMapDetail builds, for example 116.4:39.9:Gate 2:Park.
		mActivityInfo.setMapAddress(activityModel.getXCoordinate() + ":"
				+ activityModel.getYCoordinate() + ":"
				+ activityModel.getDetailAddress() + ":"
				+ activityModel.getAddress());
		setFee(mActivityInfo);
		setJoinMaxNum(mActivityInfo);
		mActivityInfo.setCovers(activityModel.getCovers());
		mActivityInfo.setRepeatType("never");

		ActivityInfoManager.setActivityInfo(mActivityInfo);
	}

	/**
	 * Encodes the fee as label:value; type 0 with value 30 gives AA:30. A type other than 0, 1 or
	 * 2 leaves the label empty, giving :30.
	 */
	protected void setFee(ActivityInfo mActivityInfo) {
		int feeType = activityModel.getFeeType();
		String feeTypStr = "";
		if (feeType == 0) {
			feeTypStr = "AA";
		} else if (feeType == 1) {
			feeTypStr = "免费";
		} else if (feeType == 2) {
			feeTypStr = "收费";
		}
		mActivityInfo.setFee(feeTypStr + ":" + activityModel.getFeeValue());

	}

	/**
	 * -1 becomes a fixed no-limit label; any other value, including 0, is passed as its decimal
	 * text.
	 */
	protected void setJoinMaxNum(ActivityInfo mActivityInfo) {
		int joinNum = activityModel.getMaxJoin();
		String joinNumStr = joinNum + "";
		if (joinNum == -1) {
			joinNumStr = "人数不限";
		}
		mActivityInfo.setPeopleNo(joinNumStr);
	}

	/**
	 * Builds the same colon-joined address as the edit form and opens ActivityDetailAddress in
	 * display mode only when AddressInfoModel accepts the string. Otherwise the tap does nothing,
	 * as it does before a model loads.
	 */
	public void gotoMapDetail() {
		if (activityModel != null) {
			String mapAddress = activityModel.getXCoordinate() + ":"
					+ activityModel.getYCoordinate() + ":"
					+ activityModel.getDetailAddress() + ":"
					+ activityModel.getAddress();
			if (AddressInfoModel.canConvertAddressInfoModel(mapAddress)) {
				Intent intent = new Intent(getActivity()
						.getApplicationContext(),
						ActivityDetailAddress.class);
				intent.putExtra("isDisplay", true);
				Bundle bundle = new Bundle();
				AddressInfoModel addressInfoModel = new AddressInfoModel(
						mapAddress);
				bundle.putSerializable("addressDetail", addressInfoModel);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}

	}

	/**
	 * 报名
	 * 
	 * @Required activity_id
	 */
	public void joinActivity() {
		// POSTs to the joins path with no body, using the shared authenticated client and the
		// server base URL from Root. The server can reject a join inside a successful JSON
		// response through error_id. BannedError, MaxParticipantLimitError and JoinClosedError
		// each show a toast, and JoinClosedError also reloads. Other ids show nothing.
		String url = processURL(ActivityDetailFragment.ACTIVITY_JOIN_URL);
		final AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager
				.shareAuthedAsyncHttpClient();
		String fullUrl = Root.getInstance(getActivity()).getServerUrl() + url;

		client.post(fullUrl, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				Log.d(Tag, "response = " + response);

				if (response.has("error_id")) {
					// error
					try {
						String error_id = response.getString("error_id");
						if (error_id.equals("BannedError")) {
							Toast.makeText(getActivity(), "抱歉，你被踢出活动，不能再参加此活动",
									Toast.LENGTH_LONG).show();
						} else if (error_id
								.equals("MaxParticipantLimitError")) {
							Toast.makeText(getActivity(), "活动满员，再看看其他活动",
									Toast.LENGTH_LONG).show();
						} else if (error_id.equals("JoinClosedError")) {
							Toast.makeText(getActivity(), "活动已经关闭",
									Toast.LENGTH_LONG).show();
							refreshData();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} else {
					// On a real success, if the model does not already list the user, a
					// JoinerModel is built from the cached user profile and appended. The page
					// then updates before the reload that freshPageForJoinOrCancel starts. A
					// profile without a nickname or avatar leaves the list unchanged and triggers
					// no update.
					if (!activityModel.isRegistered(getActivity())) {

						List<JoinerModel> joinList = activityModel
								.getJoinList();

						JoinerModel me = new JoinerModel();
						Map<String, Object> data = DataManager
								.sharedInstance()
								.getUserDataStorage()
								.getCache(
										UserAuthManager
												.shareUserAuthManager(
														getActivity())
												.getUserId_2().toString());
						ActivityDataHandle.handleResponseForOneUser(data, me);

						if (me.getNickName() != null
								&& me.getAvatarUrl() != null) {

							// The friend flag is taken from the cached follow flag when that flag
							// is present.
							if (me.getHaveFollowed() != null) {
								me.setFriend(me.getHaveFollowed());
							}

							me.setCreator(false);

							joinList.add(me);
							activityModel.setJoinList(joinList);
							activityModel.setJoinCount(joinList.size());
							onJoinOrOutEvent();
							freshPageForJoinOrCancel();
						}

					}
				}

			}

			// The three failure overloads cover string, JSON object and JSON array error bodies;
			// each one only logs.
			@Override
			public void onFailure(int statusCode, Header[] headers,
					String responseString, Throwable throwable) {
				super.onFailure(statusCode, headers, responseString, throwable);
				Log.e(Tag, "报名失败");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e(Tag, "2");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONArray errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.e(Tag, "3");
			}

		});
	}

	/**
	 * Toggles follow state. If the local model says user_id already follows, it sends PUT to the
	 * follow path; otherwise it sends POST. Both carry {"activity_id": id} as UTF-8 JSON. Success
	 * flips the local model, redraws the star, notifies list screens and refreshes the page. Each
	 * failure shows a toast.
	 */
	public void followActivity() {
		if (!ComponentUtil.checkRegiseter(getActivity())) {
			return;
		}

		if (activityModel == null) {
			Log.d(Tag, "activity model is null, no action ");
			return;
		}

		AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager
				.shareAuthedAsyncHttpClient();
		String url = Root.getInstance(getActivity()).getServerUrl()
				+ processURL(ActivityDetailFragment.ACTIVITY_FOLLOW_URL);
		StringEntity entity = null;
		JSONObject params = new JSONObject();
		try {
			params.put("activity_id", activityModel.getActivityId());
			entity = new StringEntity(params.toString(), "UTF-8");
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Decided from the local model, which each successful toggle updates before the reload
		// completes.
		boolean bFollowed = activityModel.isFollowed(user_id);
		if (bFollowed) {
			client.put(getActivity(), url, null, entity, "application/json",
					new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							activityModel.unfollow(user_id);
							updateFollow();
							onFollowChangedEvent();
							freshPageForJoinOrCancel();
							mFavImageView.setEnabled(true);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							Toast.makeText(getActivity(), "取消关注失败",
									Toast.LENGTH_SHORT).show();
							mFavImageView.setEnabled(true);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// No connection and JSON object error bodies come here; they are
							// handled as above.
							onFailure(statusCode, headers, throwable, (JSONArray) null);
						}
					});
		} else {
			client.post(getActivity(), url, null, entity,
					"application/json", new JsonHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject response) {
							Log.e(Tag, "activityModel" + activityModel);
							activityModel.follow(user_id);
							updateFollow();
							onFollowChangedEvent();
							freshPageForJoinOrCancel();
							mFavImageView.setEnabled(true);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONArray errorResponse) {
							Toast.makeText(getActivity(), "关注活动失败",
									Toast.LENGTH_SHORT).show();
							mFavImageView.setEnabled(true);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							// No connection and JSON object error bodies come here; they are
							// handled as above.
							onFailure(statusCode, headers, throwable, (JSONArray) null);
						}
					});
		}
	}

	/**
	 * After a join or quit, ProjectUtil is asked to update this activity's info and the friend,
	 * activity, followed and nearby lists.
	 */
	private void onJoinOrOutEvent() {

		ProjectUtil.updateActvitityInfo(getActivity(),
				activityModel.getActivityId());
		ProjectUtil.updateFriendActivityList(getActivity());
		ProjectUtil.updateActivityList(getActivity());
		ProjectUtil.updateFollowedActivityList(getActivity());
		ProjectUtil.updateNearByActivityList(getActivity());
	}

	/**
	 * A follow change updates the friend, followed and nearby lists only, not the general activity
	 * list or this activity's info.
	 */
	private void onFollowChangedEvent() {

		ProjectUtil.updateFriendActivityList(getActivity());

		ProjectUtil.updateFollowedActivityList(getActivity());
		ProjectUtil.updateNearByActivityList(getActivity());
	}

	private void onDeleteActitiyEvent() {
		ProjectUtil.updateActivityList(getActivity());
		ProjectUtil.updateFriendActivityList(getActivity());
		ProjectUtil.updateNearByActivityList(getActivity());
	}

	/**
	 * 更新关注UI
	 */
	protected void updateFollow() {
		// Depends on user_id, so the star reflects the account cached in the static field.
		boolean b = activityModel.isFollowed(user_id);
		AndroidWidgetUtil.toggleDetailFavState(mFavImageView, b);
	}

	/**
	 * 注册修改活动成功接受广播
	 */
	protected void registerCallbackForEditActivity() {
		// The null check makes repeat calls do nothing, so there is at most one registration per
		// instance; onDestroy must unregister it.
		if (refreshBroadcast == null) {
			refreshBroadcast = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent.getAction().equals(
							ActivityDetailFragment.MESSAGE_REFRESH)) {
						// 活动修改成功后，刷新活动详情界面、刷新列表页面
						refreshData();
						refreshListPage();
					}

				}

			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter
					.addAction(ActivityDetailFragment.MESSAGE_REFRESH);
			getActivity().registerReceiver(refreshBroadcast, intentFilter);
		}

	}

	/**
	 * popDeleteActivityDialog 删除活动对话框
	 */
	protected void popDeleteActivityDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.sure_delete_activity));
		builder.setTitle(getString(R.string.delete_activity));
		builder.setPositiveButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {
						String url = processURL(ACTIVITY_URL);
						// On success the dialog closes and the host activity finishes. List
						// screens are then told to refresh both through ProjectUtil and through
						// the refreshMessageInfo broadcast.
						CommonUtil.sendDeleteRequest(url,
								new JsonResponseHandler(getActivity(), Tag) {
									@Override
									public void onSuccess(JSONObject response)
											throws JSONException {
										dialog.dismiss();
										getActivity().finish();
										onDeleteActitiyEvent();
										// 删除活动成功后，刷新列表页面
										refreshListPage();
									}
								});
					}
				});

		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * refreshListPage 刷新列表页面
	 */
	protected void refreshListPage() {
		// The broadcast action is whatever string the opener put in the refreshMessageInfo extra,
		// so each caller chooses which list screen hears it. With no extra the action is null.
		String msg = getActivity().getIntent().getStringExtra(
				"refreshMessageInfo");
		Intent intent = new Intent();
		intent.setAction(msg);
		getActivity().sendBroadcast(intent);
	}

	/**
	 * popCancelJoinDialog 退出活动对话框
	 */
	protected void popCancelJoinDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.sure_quit_activity));
		builder.setTitle(getString(R.string.quit_activity));
		builder.setPositiveButton(getString(R.string.sure),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, int which) {

						// Sends DELETE to the joins path to quit; the local model is edited only
						// after the server confirms.
						String url = processURL(ACTIVITY_JOIN_URL);
						CommonUtil.sendDeleteRequest(url,
								new JsonResponseHandler(getActivity(), Tag) {
									@Override
									public void onSuccess(JSONObject response)
											throws JSONException {

										List<JoinerModel> joinList = activityModel
												.getJoinList();

										Long userId = UserAuthManager
												.shareUserAuthManager(
														getActivity())
												.getUserId_2();

										// List screens are notified before the local list is
										// searched, so they refresh even when the user is not
										// found locally.
										onJoinOrOutEvent();

										if (joinList != null && userId != null) {

											// Removes the first joiner whose id equals the
											// signed-in user's, then updates the page and leaves
											// the loop at once. Breaking right after the removal
											// means the for-each never advances over the changed
											// list.
											for (JoinerModel joiner : joinList) {
												if (userId.equals(joiner
														.getUserId())) {
													joinList.remove(joiner);
													activityModel
															.setJoinList(joinList);
													activityModel
															.setJoinCount(joinList
																	.size());
													freshPageForJoinOrCancel();
													dialog.dismiss();
													break;
												}
											}
										} else {
											dialog.dismiss();
										}

									}
								});
					}
				});
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/*
	 * 响应活动状态变更
	 */
	public void onEvent(ProjectUtil.ActvityChangedEvent event) {
		Log.d(Tag, "on Event");
		Log.d(Tag, "Activity info changed");
		getDataAndInitView();
	}

	/**
	 * 活动报名后，更新页面
	 */
	protected void freshPageForJoinOrCancel() {
		// 1、更新活动报名数
		joinCount.setText(activityModel.getJoinFollowCountText());
		// 2、更新可点击的报名按钮
		updateJoinActivityButton();
		// 3、更新活动参与人员
		updateJoiners(activityModel);
		// 4、更新活动状态（报名中、进行中等）
		updateActivityStatus(activityModel);
		// 5、更新actionbar的menu
		getActivity().invalidateOptionsMenu();

		// Ends with a server reload, so the local edits above serve as an immediate preview that
		// the fetched data then replaces.
		refreshData();
	}

	/**
	 * 根据活动状态，设定报名按钮可见性
	 */
	private void updateJoinActivityButton() {
		// The join row shows only when registration is open, the user is not registered, the
		// activity has not started and the registration start time has passed. A start time one
		// hour ahead keeps it hidden even with registration open. The joined flag depends on
		// registration alone.
		Long now = System.currentTimeMillis();
		if (activityModel.isJoinOpen() && !activityModel.isRegistered(getActivity())
				&& activityModel.isNotStarted()
				&& activityModel.getJoinStartTime().getTime() < now) {

			joinButtonRow.setVisibility(View.VISIBLE);
		} else {
			joinButtonRow.setVisibility(View.GONE);
		}

		if (activityModel.isRegistered(getActivity())) {
			joinedFlag.setVisibility(View.VISIBLE);
		} else {
			joinedFlag.setVisibility(View.GONE);
		}
	}

	/**
	 * 异步显示活动地点的地图
	 */
	private void displayAddressMapImage(String imageUri) {
		// Adds the URL to the queue and starts loading only when the loader reports no load in
		// progress for the map view. Otherwise the running load's callback reaches the new URL, so
		// URLs are shown in the order they arrive.
		mAddressMapImageUriQueue.add(imageUri);
		ImageLoader imageLoader = ImageLoader.getInstance();
		String oldUri = imageLoader.getLoadingUriForView(addressImageView);
		if (oldUri == null) {
			pollAddressMapImageUriQueue();
		}
	}

	/**
	 * Takes the next URL and loads it, with the placeholder for the loading, empty and failed
	 * states and caching in memory and on disk. Completion, failure and cancellation each call
	 * this method again, draining the queue one URL at a time; an empty queue ends the chain.
	 */
	private void pollAddressMapImageUriQueue() {
		String imageUri = mAddressMapImageUriQueue.poll();
		if (imageUri != null) {
			ImageLoader imageLoader = ImageLoader.getInstance();
			DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.drawable.laipa_image_placehodler)
					.showImageForEmptyUri(R.drawable.laipa_image_placehodler)
					.showImageOnFail(R.drawable.laipa_image_placehodler)
					.extraForDownloader(true).considerExifParams(true)
					.cacheInMemory(true).cacheOnDisk(true).build();

			ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {
					addressImageView.setScaleType(ImageView.ScaleType.CENTER);
				}

				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
					pollAddressMapImageUriQueue();
				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {
					addressImageView.setScaleType(ImageView.ScaleType.FIT_XY);
					pollAddressMapImageUriQueue();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {
					pollAddressMapImageUriQueue();
				}
			};
			imageLoader.displayImage(imageUri, addressImageView,
					displayImageOptions, imageLoadingListener);
		}

	}

	/**
	 * 更新活动状态
	 */
	private void updateActivityStatus(ActivityModel activityModel) {
		// Picks one status label. An activity that has not started gets one by join_open and by
		// whether now is before the registration start time. Otherwise the activity is either
		// finished or in progress. For example, not started, open and registering from tomorrow
		// gives the not-yet-open label. A null model leaves the label hidden.
		if (activityModel != null) {
			statusTextView.setVisibility(View.VISIBLE);
			Long now = System.currentTimeMillis();
			if (activityModel.isNotStarted()) {
				// 活动未开始

				if (activityModel.isJoinOpen()) {
					// 报名中
					if (now < activityModel.getJoinStartTime().getTime()) {
						// 报名时间未开始
						statusTextView.setText("报名未开始");
					} else {
						// 报名进行中
						statusTextView.setText("报名中");
					}

				} else {
					// 报名已截止
					statusTextView.setText("报名已关闭");
				}

			} else if (activityModel.isFinished()) {
				// 活动已结束
				statusTextView.setText("已结束");
			} else {
				// 活动进行中
				statusTextView.setText("进行中");
			}

			// The phone text is set here as well, so it follows the model in calls that only
			// update the status.
			boolean isMobileVisible = activityModel.getIsMobileVisible();
			if (isMobileVisible) {
				String phoneNum = activityModel.getPhoneNum();
				phoneNumTextView.setText(phoneNum);
			}
		}

	}

	/**
	 * 显示活动标签
	 */
	private void initTagsData(ActivityModel activityModel) {
		// Makes one label view per tag through an ArrayAdapter, used only for its getView, and
		// adds it to the flow layout. With a null or empty tag list the layout is left untouched,
		// so earlier tags stay.
		List<String> tags = activityModel.getTags();
		if (tags != null && tags.size() > 0) {
			mTagsFlowLayout.removeAllViews();
			ArrayAdapter<String> labelAdpater = new ArrayAdapter<String>(
					getActivity(), R.layout.label_in_detail_item,
					R.id.labelTextView, tags);
			for (int i = 0; i < labelAdpater.getCount(); i++) {
				mTagsFlowLayout
						.addView(labelAdpater.getView(i, null, mTagsFlowLayout));
			}
		}
	}

	/**
	 * 更新友邻和报名者
	 */
	private void updateJoiners(ActivityModel activityModel) {
		// Shows as many joiner heads as fit in one row: screen width in dp, minus 24, divided by
		// 50 per head. A 360 dp screen gives (360 - 24) / 50 = 6 heads, even with 10 joiners. A
		// null list leaves the row as it was.
		List<JoinerModel> joinList = activityModel.getJoinList();
		if (joinList != null) {

			mPlayerLayout.removeAllViews();
			Point point = new Point();
			getActivity().getWindowManager().getDefaultDisplay().getSize(point);
			int width = ViewUtil.getDpFromPix(getActivity(), point.x);
			int displaySize = (width - 24) / 50;
			int length = Math.min(displaySize, joinList.size());
			LayoutInflater inflater = getActivity().getLayoutInflater();
			for (int i = 0; i < length; i++) {
				View joinView = ViewUtil.getPersonHeadView(inflater,
						joinList.get(i), true);
				mPlayerLayout.addView(joinView);
			}
		}

	}

	/**
	 * The registration check runs before the dialog; only OK calls joinActivity.
	 */
	public void onJoinActivityButtonClick() {
		if (!ComponentUtil.checkRegiseter(getActivity())) {
			return;
		}
		(new AlertDialog.Builder(getActivity()))
				.setTitle("报名后一定要到场哟~")
				.setMessage("不到场会被标记为鸽子><")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								joinActivity();
							}
						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * goToJoinList 前往报名者列表页面
	 */
	public void goToJoinList() {
		Intent intent = new Intent(getActivity(), ActivityJoinsActivity.class);
		// Passes the current model object itself, so the joins screen sees the model's state at
		// the moment of the tap.
		intent.putExtra(ActivityJoinsActivity.INTENT_KEY_ACTIVITY_MODEL, activityModel);
		startActivity(intent);
	}

	/*
	 * viewpage
	 */
	private class CoverPagerAdapter extends PagerAdapter {

		/**
		 * The model's cover URLs. An empty list is replaced rather than added to, so the model's
		 * own list stays unchanged.
		 */
		private List<String> mImageUris;
		/**
		 * One ImageView per page, created on the first instantiateItem and reused after
		 * destroyItem, so each cover is requested only once per adapter.
		 */
		private ImageView[] mCachedImageViews;

		public CoverPagerAdapter(List<String> imageUris) {
			mImageUris = imageUris;
			// An empty list becomes one empty-string entry, so the pager always has at least one
			// page; ImageUtil receives that empty URL.
			if (mImageUris.isEmpty()) {
				mImageUris = new ArrayList<String>();
				mImageUris.add("");
			}
			mCachedImageViews = new ImageView[mImageUris.size()];
		}

		@Override
		public int getCount() {
			return mImageUris.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches only
			// its own view.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = mCachedImageViews[position];
			if (imageView == null) {
				imageView = new ImageView(getActivity());
				imageView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				ImageUtil.showBgFromURL(imageView, mImageUris.get(position));
				mCachedImageViews[position] = imageView;
			}
			// destroyItem detaches the cached view first, so the same view can be added to the
			// container again when its page returns.
			container.addView(imageView);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

}
