package com.garvino.activites;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.readystatesoftware.viewbadger.BadgeView;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.garvino.activites.addactivity.SelectLabelActivity;
import com.garvino.activites.datacache.DataManager;
import com.garvino.activites.datacache.MessagesStorage;
import com.garvino.activites.extend.MenuActionBarActivity;
import com.garvino.activites.mainui.discover.FindFriendFragment;
import com.garvino.activites.mainui.discover.FindNearbyFrament;
import com.garvino.activites.mainui.message.BadgeUtil;
import com.garvino.activites.mainui.message.ChatSessionFragment;
import com.garvino.activites.mainui.message.ChatUtil;
import com.garvino.activites.mainui.pafun.PaFunFragment;
import com.garvino.activites.mainui.personinfo.PersonInfoFragment;
import com.garvino.activites.mainui.util.ComponentUtil;
import com.garvino.activites.model.personinfo.ContactServer;
import com.garvino.activites.models.UserModel;
import com.garvino.activites.networking.COWebSocketClient;
import com.garvino.activites.networking.ComeOnClient;
import com.garvino.activites.notification.ActivityNotification;
import com.garvino.activites.util.AndroidUtil;
import com.garvino.activites.util.AuthedAsyncHttpClient;
import com.garvino.activites.util.AuthedAsyncHttpClientManager;
import com.garvino.activites.util.DateUtil;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.UserAuthManager;
import com.garvino.activites.widget.BottomBar;

import de.greenrobot.event.EventBus;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends MenuActionBarActivity implements  ActionBar.TabListener {
	private static final String TAG = "MainActivity";

	private ActionBar actionBar;
	private BottomBar bottomBar;
    private ViewPager mDiscoverViewPager;
    private ViewPager mActivityPager;
	private View mCustomView;
	private TextView titleTextView;
	private UserModel profile;

	private int currentTabIndex;
    private static final String paFunFragmentTag = "paFunFragmentTag";
    private static final String chatSessionFragmentTag = "chatSessionFragment";
    private static final String personInfoFragmentTag = "personInfoFragment";

	private MessagesStorage messagesStorage;
    private BadgeView badgeView;

    private View messageBadge;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		actionBar = getSupportActionBar();
		mCustomView = LayoutInflater.from(this).inflate(R.layout.custom_actionbar, null);
		titleTextView = (TextView) mCustomView.findViewById(R.id.titleTextView);

		profile = ProjectUtil.getProfile(this);
		handleFirstSignIn();
		Root.getInstance(this);

		processInvitationUrl(getIntent());

        MobclickAgent.updateOnlineConfig(this);

		currentTabIndex = -1;

		mDiscoverViewPager = (ViewPager) findViewById(R.id.pager_discover);
		mDiscoverViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When swiping between pages, select the
				// corresponding tab.
				actionBar.setSelectedNavigationItem(position);
			}
		});

        mActivityPager = (ViewPager) findViewById(R.id.pager_activity);
        mActivityPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // When swiping between pages, select the
                // corresponding tab.
                actionBar.setSelectedNavigationItem(position);
            }
        });


        bottomBar = (BottomBar) findViewById(R.id.ll_bottom_bar);

		bottomBar.setOnItemChangedListener(new BottomBar.OnItemChangedListener() {

			@Override
			public void onItemChanged(int index) {
                MainActivity.this.onSwitchBottomTab(index);
			}
		});

		ImageButton add_button = (ImageButton) findViewById(R.id.add_button);
		add_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
                MainActivity.this.showAddInfoPage();
			}
		});

        if (savedInstanceState != null) {
            int tabIndex = savedInstanceState.getInt("currentTabIndex", 0);
            bottomBar.setSelectedState(tabIndex);
        } else {
            bottomBar.setSelectedState(0);
        }

        EventBus.getDefault().register(this);
        messagesStorage = DataManager.sharedInstance(this).getMessageStorage();

        messageBadge = bottomBar.MessageButton;
        badgeView = new BadgeView(this, messageBadge);

        if (profile != null) {
            ComeOnClient.sharedInstance(this).open();
            handleBadge();
            ActivityNotification.sendNotification(this);
        }

        handleUmengAutoUpdate();
	}

    private void handleUmengAutoUpdate() {
        try {
            String channelId = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.get("UMENG_CHANNEL").toString();
            Log.d(TAG, channelId);
            if ("develop".equals(channelId)) {
                UmengUpdateAgent.setAppkey("UMENG_APPKEY_PLACEHOLDER");
            }
            UmengUpdateAgent.update(this);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    public void onEvent(MessagesStorage.NewUserMessageEvent event) {
        Log.d(TAG, "unread user message statistic");
        handleBadge();
    }

    public void onEvent(MessagesStorage.NewActivityMessageEvent event) {
        Log.d(TAG, "unread activity message statistic");
        handleBadge();
    }

    public void onEvent(ProjectUtil.ProfileUpdatedEvent event) {
        if (4 == currentTabIndex) {
            setActionbarTitle(ProjectUtil.getProfile(this).getNickName());
        }
    }

    private void handleBadge() {

        List<MessagesStorage.ChatSession> userChatSessions = messagesStorage.getUserChatSessions();

        int totalUnread = 0;

        for(MessagesStorage.ChatSession userChatSession: userChatSessions) {
            totalUnread += userChatSession.unreadMessage;
        }

        totalUnread = ChatUtil.getActivityTotalUnread(messagesStorage, totalUnread);

        Log.d(TAG, "unread: " + totalUnread);

        badgeView.hide();

		BadgeUtil.setBadge(badgeView, String.valueOf(totalUnread));
    }

	private void handleFirstSignIn() {
        Log.e(TAG, "handing first sign in");
		boolean isNewUser = getIntent().getBooleanExtra("new_user", false);
        Log.d(TAG, "is New User: " + isNewUser);
		if (isNewUser) {
			new AlertDialog.Builder(this).setTitle("读取您的联系人列表").setMessage("关注您联系人列表中的来趴用户").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new ContactServer(MainActivity.this).queryContacts();
				}
			}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					//do none
				}
			}).create().show();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		/*
		 * To support intent from other App.
		 */
		processInvitationUrl(intent);
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
		Crouton.cancelAllCroutons();
	}

	@Override
	protected void onStart() {
		super.onStart();
		/*
		 * Handle daily sign up
		 */
		if (profile != null) {
			signUp();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (profile != null) {
			handleBadge();
			ComeOnClient.sharedInstance().checkNetworking();
		}
        MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("currentTabIndex", currentTabIndex);
    }

	private void processInvitationUrl(Intent intent) {
		Log.d(TAG, "Action: " + intent.getAction());
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			if (!UserAuthManager.shareUserAuthManager(this).isPhoneBounded()) {
				Intent newIntent = new Intent(this, WelcomeActivity.class);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(newIntent);
			} else {
				Uri uri = Uri.parse(intent.getDataString());
				if (uri.getPath().toLowerCase().equals("/invitation/reward")) {
					String inviterId = uri.getQueryParameter("id");
					AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
					String url = Root.getInstance(this).getServerUrl() + "invitation_reward";
					JSONObject params = new JSONObject();
					StringEntity entity = null;
					try {
						params.put("inviter_id", Integer.parseInt(inviterId));
						entity = new StringEntity(params.toString(), "UTF-8");
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} catch (NumberFormatException e) {
						Log.e(TAG, "invitation link without a valid inviter id: " + inviterId);
						return;
					}
					Log.d(TAG, "try get invitation reward");
					client.post(this, url, null, entity, "application/json", new JsonHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							if (!response.has("error_id")) {
								Log.d(TAG, "Ok try get invitation reward");
								int incSincerity = response.optInt("inc_sincerity");
								String inviterName = response.optString("display_name");
								String text = String.format(getString(R.string.invite_award_tip), inviterName, incSincerity);
								Spanned spanned = Html.fromHtml(text);
								showCustomedToast(spanned);
                                ProjectUtil.updateProfile(MainActivity.this);
							} else {
								Log.e(TAG, "try get Invitation reward - error message:" + response.optString("error_message", ""));
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);
							Log.e(TAG, "failed");
							Crouton.makeText(MainActivity.this, "网络连接不可用，请稍后重试", Style.ALERT).show();
						}
					});

				}
			}
		}
	}

	private void signUp() {

		final SharedPreferences dataCache = getSharedPreferences("dataCache", MODE_PRIVATE);
		final SharedPreferences.Editor editor = dataCache.edit();
		String signUp = dataCache.getString("signUp", "");
		if (!signUp.equals(DateUtil.formatDate(new Date()))) {
			AuthedAsyncHttpClient client = AuthedAsyncHttpClientManager.shareAuthedAsyncHttpClient();
			Log.d(TAG, "handle sign up");
			client.get(this, Root.getInstance(this).getServerUrl() + "daily_sign_in", new JsonHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					Log.d(TAG, "successed");
					Log.e(TAG, response.toString());
					if (!response.has("error_id")) {
						editor.putString("signUp", DateUtil.formatDate(new Date()));
                        ProjectUtil.updateProfile(MainActivity.this);
                        editor.apply();
						int incSincerity = response.optInt("inc_sincerity");
						Spanned text = Html.fromHtml(String.format(getString(R.string.daily_login_tip), incSincerity));
						showCustomedToast(text);
                        ProjectUtil.updateProfile(MainActivity.this);
					} else {
						Log.e(TAG, "daily sign in - error message:" + response.optString("error_message", ""));
						if (response.optString("error_message").contains("已经签到")) {
							Log.e(TAG, "已经签到");
							editor.putString("signUp", DateUtil.formatDate(new Date()));
							editor.apply();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.e(TAG, "failed");
				}
			});
		}
	}

	private void showCustomedToast(Spanned text) {
		View layout = getLayoutInflater().inflate(R.layout.toast_award, null);
		TextView tipTextView = (TextView) layout.findViewById(R.id.tipTextView);
		tipTextView.setText(text);

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	protected void initPageInfoList() {
		switch (currentTabIndex) {
		case 0:
			break;
		case 1:
			addPageInfo(R.string.main_nearby, FindNearbyFrament.class);
			addPageInfo(R.string.main_friend, FindFriendFragment.class);
			break;
		default:
			break;
		}		
	}

	@Override
	protected int initContentLayoutId() {
		return R.id.main_content_layout;
	}

	@Override
	protected void clearMenus() {
		super.clearMenus();
		getSupportActionBar().setCustomView(null);
	}

	private void showDiscoverPager() {
		initActionBar(0);
	}

    private void showActivityPager() {
        initActionBar(0);
    }

	private void showAddInfoPage() {
		if (ComponentUtil.checkRegiseter(this)) {
			startActivity(new Intent(this, SelectLabelActivity.class));
		}
	}

	private void hideFragment(FragmentTransaction ft, String Tag) {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(Tag);
		if (fragment != null && fragment.isVisible()) {
			ft.hide(fragment);
		}
	}

	private void hideFragments(FragmentTransaction ft) {
		String[] tags = new String[] { paFunFragmentTag, chatSessionFragmentTag, personInfoFragmentTag };
		for (String tag : tags) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
			if (fragment != null && fragment.isVisible()) {
				ft.hide(fragment);
			}
		}
	}

	private void onSwitchBottomTab(int index) {
        if (currentTabIndex != index) {
            currentTabIndex = index;
            clearMenus();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            if ((index == 3 || index == 4) && !ComponentUtil.checkRegiseter(this)){
                bottomBar.setNormalState(index);
                bottomBar.setSelectedState(0);
            } else {
                if (index == 1) {
                    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
                    actionBar.setDisplayShowHomeEnabled(false);
                    actionBar.setDisplayShowTitleEnabled(false);
                    mDiscoverViewPager.setVisibility(View.GONE);
                    mActivityPager.setVisibility(View.VISIBLE);
                    findViewById(R.id.linearDetail).setVisibility(View.GONE);
                    showActivityPager();
                    hideFragments(ft);
                } else {
                    mDiscoverViewPager.setVisibility(View.GONE);
                    mActivityPager.setVisibility(View.GONE);
                    findViewById(R.id.linearDetail).setVisibility(View.VISIBLE);

                    if (index == 0) {
                        setActionbarTitle(getString(R.string.pa_fun));
                        hideFragments(ft);
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(paFunFragmentTag);
                        if (fragment == null) {
                            fragment = new PaFunFragment();
                            ft.add(R.id.linearDetail, fragment, paFunFragmentTag);
                        } else {
                            ft.show(fragment);
                        }
                    } else if (3 == index) {

                        setMessagesTabTitleByConnectionState();

                        hideFragments(ft);
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(chatSessionFragmentTag);
                        if (fragment == null) {
                            fragment = new ChatSessionFragment();
                            ft.add(R.id.linearDetail, fragment, chatSessionFragmentTag);
                        } else {
                            ft.show(fragment);
                        }
                    } else if (4 == index) {
                        String title = ProjectUtil.getProfile(MainActivity.this).getNickName();
                        setActionbarTitle(title);

                        hideFragments(ft);
                        Fragment fragment = getSupportFragmentManager().findFragmentByTag(personInfoFragmentTag);
                        if (fragment == null) {
                            fragment = new PersonInfoFragment();
                            ft.add(R.id.linearDetail, fragment, personInfoFragmentTag);
                        } else {
                            ft.show(fragment);
                        }
                    }
                }
                ft.commit();
            }
        }
	}

	private void setActionbarTitle(String title) {
		ImageView backButton = (ImageView) mCustomView.findViewById(R.id.backButton);
		backButton.setVisibility(View.INVISIBLE);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		actionBar.setCustomView(mCustomView, layout);
		actionBar.setDisplayShowCustomEnabled(true);
		titleTextView.setText(title);
	}

    public void onEvent(COWebSocketClient.ConnectionStateChangedEvent event) {

        if (3 == currentTabIndex) {
            setMessagesTabTitleByConnectionState();
        }
    }

    public void setMessagesTabTitleByConnectionState() {
        COWebSocketClient wsClient = ComeOnClient.sharedInstance(this).webSocketClient();
        String title = null;
        if (wsClient != null) {
            if (COWebSocketClient.ConnectionStates.STATE_CONNECTED == wsClient.connectionState()) {
                title = "消息";
            } else if (COWebSocketClient.ConnectionStates.STATE_DISCONNECTED == wsClient.connectionState()) {
                title = "消息(未连接)";
            } else if (COWebSocketClient.ConnectionStates.STATE_CONNECTING == wsClient.connectionState()) {
                title = "消息(连接中...)";
            }
        } else {
            title = "消息(未连接)";
        }

        setActionbarTitle(title);
    }

    @Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		if (currentTabIndex == 0) {
			mDiscoverViewPager.setCurrentItem(tab.getPosition());
		} else if (1 == currentTabIndex) {
			mActivityPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
	}

    @Override
    public void onBackPressed() {
        AndroidUtil.goToHomeScreen(this);
    }

}
