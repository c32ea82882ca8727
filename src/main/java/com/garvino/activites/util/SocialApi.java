/*
 * Wraps the share SDK's controller in one app-wide instance. The constructor registers WeChat and
 * Moments handlers, picks the four platforms shown on the share board and their order, turns on
 * full SDK logging, and attaches a post listener and a board listener. openShare then adds QQ and
 * QZone handlers, builds the activity's share link and image, sets separate content for each
 * platform and opens the board. dismissShareBoard closes the board again.
 */
package com.garvino.activites.util;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.models.ActivityModel;

import java.util.logging.Level;
import java.util.logging.Logger;

// 友盟分享的单例封装
public class SocialApi {

	/**
	 * Set by whichever accessor runs first; after that, both accessors return it and ignore the
	 * context they are given.
	 */
	static SocialApi socialApi;
	
	/**
	 * Every caller of the singleton shares this one controller for configuration, content and
	 * listeners.
	 */
	final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");
	
	private SocialApi(Context context) {
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(context,"YOUR_WEIXIN_APP_ID","YOUR_WEIXIN_APP_SECRET");
		wxHandler.addToSocialSDK();
		
		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(context, "YOUR_WEIXIN_APP_ID", "YOUR_WEIXIN_APP_SECRET");
		// The second handler is flagged for Moments, so that target is registered separately from
		// WeChat chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		
		// 设置要显示的微信、朋友圈、QQ、QQ空间平台
		mController.getConfig().setPlatforms(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE);
		// 设置微信、朋友圈、QQ空间、QQ的显示顺序
		mController.getConfig().setPlatformOrder(SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.QZONE, SHARE_MEDIA.QQ);

		// 打开分享的ALL级别的log
		Logger logger = Logger.getLogger("com.umeng.socialize.utils.Log");
		// Raises the share SDK's logger to ALL, so it emits every level it logs.
		logger.setLevel(Level.ALL);

		// 注册分享结果监听，分享完成后注销自身
		mController.registerListener(new SocializeListeners.SnsPostListener() {
					@Override
					public void onStart() {
					}

					@Override
					public void onComplete(SHARE_MEDIA platform, int stCode,
							SocializeEntity entity) {
						// The listener is registered only in the constructor, so once the first
						// share completes no post listener remains.
						mController.unregisterListener(this);
					}
				});

		// 这里设置分享按钮弹出窗口监听
		mController.setShareBoardListener(new SocializeListeners.UMShareBoardListener() {
			@Override
			public void onShow() {
			}

			@Override
			public void onDismiss() {
			}
		});
	}
	
	public UMSocialService getController()
	{
		return mController;
	}
	
	public static SocialApi sharedInstance (Context context)
	{
		// Passes the application context, while sharedInstanceByActivity passes the Activity
		// itself; the first call decides which one the WeChat handlers receive.
		if (socialApi == null)
			socialApi = new SocialApi(context.getApplicationContext());
		return socialApi;
	}
	
	public static SocialApi sharedInstanceByActivity (Activity context)
	{
		if (socialApi == null)
			socialApi = new SocialApi(context);
		return socialApi;
	}
	
	// 打开分享平台
	public void openShare ( Activity activity ,final ActivityModel activityModel ) {
		
		// QQ加空间
		//添加QQ支持
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// The QQ and QZone handlers are built with the Activity passed in, and they are added
		// again on every openShare call.
		qqSsoHandler.addToSocialSDK();
		
		//添加QZone平台
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity,"YOUR_QQ_APP_ID","YOUR_QQ_APP_KEY");
		qZoneSsoHandler.addToSocialSDK();
		
		// The server URL is joined with no separator, so for activity id 7 the link is that URL
		// followed directly by activity/7/shared.
		String sharedUrl = String.format("%sactivity/%s/shared",Root.getInstance(activity).getServerUrl(),activityModel.getActivityId());
		// 设置分享内容
		mController.setShareContent(String.format("来趴活动: %s %s",activityModel.getTitle(),sharedUrl));
		
		// qq分享标题
		String activity_title = activityModel.getTitle();
		// 设置分享的标题
		String sharedTitle = activity_title;
		// 设置分享到朋友圈的标题
		String circleTitle = String.format("“%s”，报名要速度！", activity_title);
		
		// 设置要分享的图片
		String coverImage = activityModel.getCovers().get(0);
		UMImage shareImage;
		// An empty first cover falls back to the launcher icon; any other value is passed to
		// UMImage as the image source string.
		if( coverImage.equals("")){
			shareImage = new UMImage(activity,R.drawable.ic_launcher);
			
		} else {
			shareImage = new UMImage(activity, coverImage);	
		}
		
		
		// 设置QQ分享信息
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(sharedTitle);
		qqShareContent.setShareContent("报名要速度，别后悔说我不带你玩带你飞。");
		qqShareContent.setShareImage(shareImage);
		qqShareContent.setTargetUrl(sharedUrl);
		// Each setShareMedia call supplies content for one platform type, so QQ, WeChat, QZone and
		// Moments each get their own title and text.
		mController.setShareMedia(qqShareContent);
		
		// 设置微信分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		weixinContent.setShareContent("报名要速度，别后悔说我不带你玩带你飞。");
		weixinContent.setTitle(activityModel.getTitle());
		weixinContent.setTargetUrl(sharedUrl);
		weixinContent.setShareImage(shareImage);
		mController.setShareMedia(weixinContent);
		
		//设置qq空间分享内容
		QZoneShareContent qzone  = new QZoneShareContent();
		// QZone and Moments use the circle-style title, while QQ and WeChat use the plain activity
		// title.
		qzone.setTitle(circleTitle);
		qzone.setShareContent("报名要速度，别后悔说我不带你玩带你飞。");
		qzone.setTargetUrl(sharedUrl);
		qzone.setShareImage(shareImage);
		mController.setShareMedia(qzone);

		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(circleTitle);
		
		// Both times are formatted with Date.toLocaleString, so the text follows the device
		// locale; each part starts on a new line.
		circleMedia.setShareContent("活动：" + activityModel.getTitle() + "。" +  "\n报名时间：" + activityModel.getJoinStartTime().toLocaleString() + "。" + "\n活动时间：" + activityModel.getStartTime().toLocaleString());
		circleMedia.setShareImage(shareImage);
		circleMedia.setTargetUrl(sharedUrl);
		mController.setShareMedia(circleMedia);
		
		// 打开分享面板
		mController.openShare(activity,false);
	}
	
	/**
	 * Closes the share board that openShare opened on this controller.
	 */
	public void dismissShareBoard() {
		mController.dismissShareBoard();
	}
}
