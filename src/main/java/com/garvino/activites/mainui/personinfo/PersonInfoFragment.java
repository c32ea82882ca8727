/*
 * Shows the signed-in user's profile screen: avatar, signature, follower and followee counts,
 * comment and quit statistics, sincerity score, and counts of the user's activity lists.
 * onCreateView binds every view, loads the cached user record and the activity storage, and fills
 * the screen. It also wires buttons that open the edit, follower, sincerity, activity-list and
 * welcome screens. The fragment registers itself with EventBus, so onEvent repaints everything
 * when a profile update is posted, and onResume recounts the activity lists each time the page
 * returns. refreshView supplies the profile fields, and refreshMyActivityInfo supplies the list
 * counts through getActivitySize.
 */
package com.garvino.activites.mainui.personinfo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.common.collect.Iterators;
import com.umeng.analytics.MobclickAgent;
import com.garvino.activites.R;
import com.garvino.activites.WelcomeActivity;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.ListDataStorage;
import com.garvino.activites.datacache.UserDataStorage;
import com.garvino.activites.mainui.activity.ActivityContainerActivity;
import com.garvino.activites.mainui.activity.OngoingActivityFragment;
import com.garvino.activites.models.ActivityModel;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.service.ActivityDataHandle;
import com.garvino.activites.service.UserDataHandle;
import com.garvino.activites.util.ImageUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class PersonInfoFragment extends Fragment {
    private static final String Tag = "PersonInfoFragment";
    private TextView signatureTextView, positiveRateTextView, positiveTextView,
            negativeTextView, standUpTextView, mobileTextView;
    private ImageView avatarImageView;
    private Button logoutButton;
    private Button follower, followee;
    private TextView followeeNo, followerNo;
    /**
     * The user read from the cache in onCreateView; onEvent ignores this field and repaints from a
     * freshly read profile instead.
     */
    private UserModel user;
    // 诚信度相关
    private TextView sincerityTextView;
    private LinearLayout sincerityLinearLayout;
    private UserDataStorage userDataStorage;
    // 活动；保存活动的相关信息
    private TextView startUpNoTextView, signUpNoTextView, interestedNoTextView,
            historyNoTextView;
    /**
     * getActivitySize reads this storage, so onCreateView must assign it before
     * refreshMyActivityInfo runs, either at the end of onCreateView or later in onResume.
     */
    private ListDataStorage listDataStorage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(Tag, "on create view");
        View view = inflater.inflate(R.layout.fragment_person_info, container,
                false);
        avatarImageView = (ImageView) view.findViewById(R.id.avatarImageView);
        signatureTextView = (TextView) view
                .findViewById(R.id.signatureTextView);
        positiveRateTextView = (TextView) view
                .findViewById(R.id.positiveRateTextView);
        positiveTextView = (TextView) view.findViewById(R.id.positiveTextView);
        negativeTextView = (TextView) view.findViewById(R.id.negativeTextView);
        standUpTextView = (TextView) view.findViewById(R.id.standUpTextView);
        mobileTextView = (TextView) view.findViewById(R.id.mobileTextView);
        sincerityTextView = (TextView) view.findViewById(R.id.sincerityTextView);
        sincerityLinearLayout = (LinearLayout) view
                .findViewById(R.id.sincerityLinearLayout);
        startUpNoTextView = (TextView) view
                .findViewById(R.id.startUpNoTextView);
        signUpNoTextView = (TextView) view.findViewById(R.id.signUpNoTextView);
        interestedNoTextView = (TextView) view
                .findViewById(R.id.interestedNoTextView);
        historyNoTextView = (TextView) view
                .findViewById(R.id.historyNoTextView);
        logoutButton = (Button) view.findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(Tag, "on logout");
                // Auth data is cleared and the shared client closed before the welcome screen
                // starts, so that screen begins without the old session.
                UserAuthManager.shareUserAuthManager(v.getContext()).clear();
                ComeOnClient.sharedInstance(getActivity()).close();
                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so
                // Back cannot lead back to this signed-in screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            }
        });

        follower = (Button) view.findViewById(R.id.followerButton);
        followee = (Button) view.findViewById(R.id.followeeButton);

        followerNo = (TextView) view.findViewById(R.id.followerNo);
        followeeNo = (TextView) view.findViewById(R.id.followeeNo);

        // 载入头像
        String url = ProjectUtil.getProfile(getActivity()).getAvatarUrl();
        ImageUtil.showAvatarFromURL(avatarImageView, url);

        listDataStorage = ListDataStorage.getInstance(getActivity()
                .getApplicationContext());
        // Only FOLLOWER_LIST is loaded here; the activity counts read their lists from the cache
        // through getCacheList.
        listDataStorage.load(ListDataStorage.FOLLOWER_LIST);

        View.OnClickListener followerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyFollowerActivity.class));
            }

        };
        follower.setOnClickListener(followerListener);
        // The same listener is set on the button and on its number, so tapping either one opens
        // the follower list.
        followerNo.setOnClickListener(followerListener);

        View.OnClickListener followeeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), MyFolloweeActivity.class));
            }
        };
        followee.setOnClickListener(followeeListener);
        followeeNo.setOnClickListener(followeeListener);

        Long userId = UserAuthManager.shareUserAuthManager(getActivity())
                .getUserId_2();
        // The user cache is keyed by the string form of the id.
        String userid = String.valueOf(userId);
        userDataStorage = DataManager.sharedInstance(getActivity())
                .getUserDataStorage();

        Map<String, Object> user_data = userDataStorage.getCache(userid);
        user = UserDataHandle.getUser(user_data);

        // With no cached record the profile fields keep their layout defaults until a
        // ProfileUpdatedEvent arrives.
        if (user != null) {
            refreshView(user);
        }

        View.OnClickListener editProfileLister = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 打开信息编辑界面
                Intent intent = new Intent(getActivity(),
                        PersonInfoEditActivity.class);
                startActivity(intent);
            }
        };
        avatarImageView.setOnClickListener(editProfileLister);
        signatureTextView.setOnClickListener(editProfileLister);
        sincerityLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(),
                        MySincerityActivity.class);
                startActivity(intent);
            }
        });
        // 开始注册监听器
        EventBus.getDefault().register(this);
        setClick(view);
        // Runs last because it needs both the count views and listDataStorage, which are assigned
        // above.
        refreshMyActivityInfo();
        return view;
    }

    // 当用户的个人消息被修改，需要更新界面。
    public void onEvent(ProjectUtil.ProfileUpdatedEvent event) {
        Log.e(Tag, "on event.");
        Log.d(Tag, "Profile changed,refreshing...");
        // 刷新头像
        UserModel user = ProjectUtil.getProfile(getActivity());
        ImageUtil.refreshImageFromURL(avatarImageView, user.getAvatarUrl());
        // 刷新其它数据
        refreshView(user);
        refreshMyActivityInfo();
    }

    /**
     * Counts one cached activity list named by the argument, which may carry a filter suffix.
     * Everything before "filter:" is the storage key. ONGOING_ACTIVITY_LIST + "filter:me" reads
     * ONGOING_ACTIVITY_LIST and keeps only activities the current user created, while the
     * "filter:singUp" suffix keeps those created by others. A name without the marker is used
     * whole and counted unfiltered. If the handled list is null the result is "0".
     */
    private String getActivitySize(String originListName) {

        int size = 0;
        // When the name has no "filter:" marker, split returns the whole name as element 0.
        String listName = originListName.split("filter:")[0];
        List<ActivityModel> activityModelList = ActivityDataHandle
                .handleDataForActivityList(listDataStorage
                        .getCacheList(listName));

        if (activityModelList != null) {
            size = activityModelList.size();
            Log.d(Tag, "listName = " + listName);
            if (originListName.contains("filter:me")) {
                // The filter result is counted by walking its iterator, and that count replaces
                // the unfiltered size set above.
                size = Iterators.size(OngoingActivityFragment
                        .filterByCreatorIsMe(getActivity(), activityModelList)
                        .iterator());
            }
            if (originListName.contains("filter:singUp")) {

                size = Iterators
                        .size(OngoingActivityFragment
                                .filterByCreatorNotMe(getActivity(),
                                        activityModelList).iterator());

            }
        }

        return String.valueOf(size);
    }

    /**
     * Writes every profile field of the given user into the views. Callers must pass a non-null
     * user.
     */
    private void refreshView(UserModel user) {

        int rate = getUserPostiviteRate(user);
        // Null and empty signatures both show blank text; any other signature goes through
        // handleSignature, which keeps at most 20 characters and appends "..." when it cuts.
        if (user.getSignature() == null || user.getSignature().equals("")) {
            signatureTextView.setText("");
        } else {

            // 只显示前20个字
            String signature = PersonInfoUtil.handleSignature(
                    user.getSignature(), 20);
            signatureTextView.setText(signature);
        }
        // Both counts are list sizes, so the followee and follower lists must be non-null.
        followeeNo.setText(String.valueOf(user.getFollowees().size()));
        followerNo.setText(String.valueOf(user.getFollowers().size()));
        standUpTextView.setText(String.valueOf(user.getQuit_activities_num()));
        // Shown as a whole percentage, e.g. 75%.
        positiveRateTextView.setText(rate + "%");
        positiveTextView.setText(String.valueOf(user.getPositive_comment_num()));
        negativeTextView.setText(String.valueOf(user.getNegative_comment_num()));
        mobileTextView.setText(user.getMobile());
        // 给诚信度赋值
        sincerityTextView.setText(String.valueOf(user.getSincerityNo()));

    }

    // 显示主界面上我的活动信息，有变动时就更新
    // 分别是我发起的，我报名的，我感兴趣的，历史的
    private void refreshMyActivityInfo() {
        // The two ongoing counts read the same stored list and differ only in the filter suffix
        // that getActivitySize parses.
        startUpNoTextView.setText(getActivitySize(ListDataStorage.ONGOING_ACTIVITY_LIST + "filter:me"));
        signUpNoTextView.setText(getActivitySize(ListDataStorage.ONGOING_ACTIVITY_LIST + "filter:singUp"));
        interestedNoTextView.setText(getActivitySize(ListDataStorage.FOLLOWED_ACTIVITY_LIST));
        historyNoTextView.setText(getActivitySize(ListDataStorage.HISTORY_ACTIVITY_LIST));
    }

    /**
     * Returns the share of positive comments as a whole percentage. The sum is held in a float, so
     * the division below is not integer division: 3 positive and 1 negative give 3 / 4.0 = 0.75,
     * returned as 75. The cast truncates, so 2 of 3 gives 66, and a user with no comments gets 0
     * rather than a division by zero.
     */
    public static int getUserPostiviteRate(UserModel user) {
        float rate;
        float all_comments = user.getPositive_comment_num()
                + user.getNegative_comment_num();
        if (all_comments != 0) {
            rate = user.getPositive_comment_num() / all_comments;
        } else {
            rate = 0;
        }
        int rate_int = (int) (rate * 100);
        return rate_int;
    }

    /**
     * Each activity-summary row opens ActivityContainerActivity with a fragment name in the "type"
     * extra. For the ongoing list, a "filter" extra of me or signUp matches the two counts in
     * refreshMyActivityInfo.
     */
    public void setClick(View view) {
        // 我发起的活动按钮
        view.findViewById(R.id.myStartUpLinearLayout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent intent = new Intent(getActivity(), ActivityContainerActivity.class);
                 intent.putExtra("filter","me");
                 intent.putExtra("type","OngoingActivityFragment");
                 startActivity(intent);
            }
        });
         //我报名的活动按钮
        view.findViewById(R.id.signUpLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityContainerActivity.class);
                intent.putExtra("filter","signUp");
                intent.putExtra("type","OngoingActivityFragment");
                startActivity(intent);
            }
        });
        //我感兴趣的活动按钮
        view.findViewById(R.id.interestedLinearLayout).setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityContainerActivity.class);
                intent.putExtra("type", "FollowedActivityFragment");
                startActivity(intent);
            }
        });
        //历史活动按钮
        view.findViewById(R.id.historyLinearLayout).setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 Intent intent = new Intent(getActivity(), ActivityContainerActivity.class);
                 intent.putExtra("type", "HistoryActivityFragment");
                 startActivity(intent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(Tag, "on resume");
        // Recounts the lists every time the page resumes, so changes made on other screens show on
        // return.
        refreshMyActivityInfo();
        // onPageStart pairs with onPageEnd in onPause to bracket the page's visible time for
        // statistics.
        MobclickAgent.onPageStart("PersonInfoFragment"); // 统计页面
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(Tag, "on pause");
        MobclickAgent.onPageEnd("PersonInfoFragment");
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(Tag, "start");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(Tag, "on stop");
    }

}
