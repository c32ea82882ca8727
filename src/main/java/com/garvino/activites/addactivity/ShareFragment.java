/*
 * Offers share buttons for an activity and sends a link to it by SMS or through the social SDK to
 * WeChat friends, WeChat Moments, QQ or QZone. The host activity must implement mShareCallBack.
 * onStart reads the activity id from the host and then calls setShare, which builds the link,
 * picks an image and attaches one click listener per channel. Every listener calls checkValid
 * first, so nothing is shared while the id is null.
 */
package com.garvino.activites.addactivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SocialApi;

public class ShareFragment extends SherlockFragment{
	/**
	 * Set from the host in each onStart. While it is null, checkValid blocks every channel.
	 */
	private String activity_id;
	private String activity_title;
	private static final String Tag = "ShareFragment";

	private TextView messageShareTextView;
	private TextView wechatShareTextView;
	private TextView qqShareTextView;
	private TextView momentsShareTextView;
	private TextView qqZoneShareTextView;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Tag, "on create view");
		View rootView = inflater.inflate(R.layout.fragment_share_finish, container, false);

		messageShareTextView = (TextView) rootView.findViewById(R.id.messageShareTextView);
		wechatShareTextView = (TextView) rootView.findViewById(R.id.wechatShareTextView);
		qqShareTextView = (TextView) rootView.findViewById(R.id.qqShareTextView);
		momentsShareTextView = (TextView) rootView.findViewById(R.id.momentsShareTextView);
		qqZoneShareTextView = (TextView) rootView.findViewById(R.id.qqZoneShareTextView);		
		
		// Read once when the view is built. The SMS, QQ, Moments and QZone titles all come from
		// this value.
		activity_title = ActivityInfoManager.getActivityInfo(getActivity()).getTitle();
		
		return rootView;
	}

	public void onStart() {

		Log.e(Tag, "on start");
		super.onStart();
		// The cast throws ClassCastException if the host does not implement mShareCallBack.
		// Because onStart can run many times, setShare rebuilds the handlers and listeners each
		// time with the latest id.
		activity_id = ((mShareCallBack) getActivity()).getActivityId();
		Log.d(Tag, "activity_id: " + activity_id);

		setShare();
	}

	public void onAttach(Activity activity) {
		Log.e(Tag, "on attach");
		super.onAttach(activity);
	}

	private boolean checkValid() {
		boolean res = true;
		if (activity_id == null) {
			Log.e(Tag, "活动id为null,活动尚未创建成功");
			res = false;
		}
		return res;
		
	}

	/**
	 * Within this code only getActivityId is called. The title is taken from ActivityInfo instead
	 * of getActivityTitle.
	 */
	public interface mShareCallBack {
		public String getActivityTitle();

		public String getActivityId();
	}

	public void setShare() {
		final Activity activity = getActivity();
		final ActivityInfo activityModel = ActivityInfoManager.getActivityInfo(activity);
		//用社交网络的的服务控制器，为分享服务
		final UMSocialService mController = SocialApi.sharedInstance(activity).getController();
		
		// The same id and key register both the QQ and the QZone SSO handler with the SDK, before
		// any channel posts.
		String appID = "YOUR_QQ_APP_ID";
		String appKEY = "YOUR_QQ_APP_KEY";
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, appID, appKEY);
		qqSsoHandler.addToSocialSDK();
		
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, appID, appKEY);
		qZoneSsoHandler.addToSocialSDK();
	
		Log.e(Tag, "starting sharing ...");

		// The link is the server URL followed by "activity/<id>/shared". For base B and id 42 it
		// becomes B + "activity/42/shared", so the base must end with a slash.
		final String sharedUrl = String.format("%sactivity/%s/shared", Root
				.getInstance(activity).getServerUrl(),
				activity_id);
		
		Log.d(Tag,"share url:"+sharedUrl);
		final String sharedTitle = activity_title;
		// Only the Moments and QZone posts use this title; the other channels use the plain title.
		final String circleTitle = String.format("“%s”，报名要速度！", activity_title);
		
		UMImage u;
		// Uses the bundled share_launcher image when the first cover is an empty string or when
		// reading the covers throws, for example on an empty cover list.
		try {
			String sharedImg = ProjectUtil.getActvitityInfo(activity,activity_id).getCovers().get(0);
			if (sharedImg.equals("")) {
				u = new UMImage(activity, R.drawable.share_launcher);
			}else{
				u = new UMImage(activity, sharedImg);//设置为activity上传的照片
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			u = new UMImage(activity, R.drawable.share_launcher);
		}
		
		final UMImage umImage = u;//内部类中使用
		
		final String share_content = "报名要速度，别后悔说我不带你玩带你飞。";
		// Sets default text on the controller. Each channel then sets its own media just before
		// posting.
		mController.setShareContent(share_content);
		
		messageShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValid()) {

					// SMS uses the system composer instead of the SDK. The "smsto:" URI and the
					// sms_body extra prefill the message with the title and the link.
					Uri uri = Uri.parse("smsto:");  
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					it.putExtra("sms_body", String.format("活动：%s，不来别后悔。%s。",activity_title,sharedUrl));
			        activity.startActivity(it);
				}				
			}
		});
		
		wechatShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValid()) {
					//<----------------------设置微信好友的分享内容---------------------->
					WeiXinShareContent weixinContent = new WeiXinShareContent();
					weixinContent.setShareContent("报名要速度，别后悔说我不带你玩带你飞。");
					weixinContent.setTitle(sharedTitle);
					weixinContent.setTargetUrl(sharedUrl);
					weixinContent.setShareImage(umImage);
					// All channels share one controller, so each click replaces its media right
					// before postShare. Otherwise a post could carry another channel's content.
					mController.setShareMedia(weixinContent);
					
					// The listener callbacks are empty, so the outcome of the post is never acted
					// on.
					mController.postShare(activity, SHARE_MEDIA.WEIXIN, new SocializeListeners.SnsPostListener() {
						
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {

						}						
					});
				}				
			}
		});
		
		qqShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValid()) {
					//<--------------------设置分享qq好友的内容------------------->
					QQShareContent qqShareContent = new QQShareContent();
					qqShareContent.setShareImage(umImage);
					qqShareContent.setShareContent(share_content);
					qqShareContent.setTitle(activity_title);
					qqShareContent.setTargetUrl(sharedUrl);
					mController.setShareMedia(qqShareContent);
					
					mController.postShare(activity, SHARE_MEDIA.QQ, new SocializeListeners.SnsPostListener() {
						
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {
						}						
					});					
				}				
			}
		});
		
		momentsShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValid()) {
					//<----------------------设置微信朋友圈的分享内容---------------------->
					CircleShareContent circleMedia = new CircleShareContent();
					//设置朋友圈分享的内容
					circleMedia.setTitle(circleTitle);
					// The text adds sign-up and start times formatted with the default locale.
					// getSignUpTime and getStartTime must both be non-null here, or the click
					// throws NullPointerException.
					circleMedia.setShareContent(
							"活动："+activityModel.getTitle()
							+"。\n报名时间："+activityModel.getSignUpTime().toLocaleString()
							+"。\n活动时间："+activityModel.getStartTime().toLocaleString());
					//设置朋友圈分享的图片url
					circleMedia.setShareImage(umImage);
					circleMedia.setTargetUrl(sharedUrl);//设置选择该微信朋友圈分享内容，实现跳转的url
					mController.setShareMedia(circleMedia);
			
					mController.postShare(activity, SHARE_MEDIA.WEIXIN_CIRCLE, new SocializeListeners.SnsPostListener() {
										
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {
						}						
					});
				}				
			}
		});
		
		qqZoneShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkValid()) {
					//<--------------------设置分享QQ空间的内容------------------->
					QZoneShareContent qzone = new QZoneShareContent();
					// Shares its title with Moments, while the body repeats the same default text
					// through a local variable.
					qzone.setTitle(circleTitle);
					String share_content = "报名要速度，别后悔说我不带你玩带你飞。";
					qzone.setShareContent(share_content);
					qzone.setTargetUrl(sharedUrl);
					qzone.setShareImage(umImage);
					mController.setShareMedia(qzone);
					
					mController.postShare(activity, SHARE_MEDIA.QZONE, new SocializeListeners.SnsPostListener() {						
						@Override
						public void onStart() {
						}

						@Override
						public void onComplete(SHARE_MEDIA platform, int eCode,
								SocializeEntity entity) {

						}						
					});	
				}				
			}
		});
	}	
}
