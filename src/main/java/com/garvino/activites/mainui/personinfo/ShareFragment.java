/*
 * Offers invitation sharing by SMS and through the social SDK's WEIXIN, QQ and WEIXIN_CIRCLE
 * platforms. onCreateView only binds the four text views. onActivityCreated then calls setShare,
 * which needs the host activity, its "phone_no" intent extra and the current profile. setShare
 * builds one invitation URL and gets one shared UMSocialService controller, and every click
 * handler captures both. Each social click puts its own share media on that controller and posts
 * at once, so the controller always holds the media of the latest click.
 */
package com.garvino.activites.mainui.personinfo;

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
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;
import com.garvino.activites.R;
import com.garvino.activites.Root;
import com.garvino.activites.constant.IntentExtraConst;
import com.garvino.activites.util.ProjectUtil;
import com.garvino.activites.util.SocialApi;

public class ShareFragment extends SherlockFragment {

	private static final String Tag = "ShareFragment";
	private TextView messageShareTextView, wechatShareTextView,
			qqShareTextView, wechatMomentsTextView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(Tag, "on create view");
		View view = inflater.inflate(R.layout.fragment_share, container, false);

		messageShareTextView = (TextView) view
				.findViewById(R.id.messageShareTextView);
		wechatShareTextView = (TextView) view
				.findViewById(R.id.wechatShareTextView);
		qqShareTextView = (TextView) view.findViewById(R.id.qqShareTextView);
		wechatMomentsTextView = (TextView) view
				.findViewById(R.id.wechatMomentsTextView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because it needs the host activity and its intent,
		// and the views are already bound by this point.
		setShare();
	}

	private void setShare() {
		final Activity activity = getActivity();
		// Null when the host intent lacks the extra; the value is passed as the SMS recipient.
		final String phoneNO = activity.getIntent().getStringExtra(IntentExtraConst.PHONE_NO);
		Log.d(Tag, "phone no:" + phoneNO);
		final UMSocialService mController = SocialApi.sharedInstance(activity)
				.getController();

		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity,
				"YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
		// Registers the QQ single sign-on handler with the SDK before any QQ post below.
		qqSsoHandler.addToSocialSDK();

		// Built once and shared by all four buttons: the server URL, then "app/invitation?id=",
		// then the current user's id.
		final String sharedUrl = Root.getInstance(activity).getServerUrl()
				+ "app/invitation?id="
				+ ProjectUtil.getProfile(activity).getUserId();
		
		// Default text on the shared controller; each social button replaces it with complete
		// media of its own before posting.
		mController.setShareContent("我只是想跟你一起玩，没有你，一切都是浮云。");
 
		messageShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Uri smsToUri = Uri.parse("smsto:");
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
				// The smsto: address routes the intent to the messaging app; the address and
				// sms_body extras fill in the recipient and the formatted invitation with the
				// link.
				sendIntent.putExtra("address", phoneNO);
				sendIntent.putExtra("sms_body", String.format(
						"发现一款约活动神器：来趴。我们一起玩。%s", sharedUrl));
				activity.startActivity(sendIntent);
			}
		});

		wechatShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WeiXinShareContent weixinContent = new WeiXinShareContent();
				weixinContent.setShareContent("我只是想跟你一起玩，没有你，一切都是浮云。");
				weixinContent.setTitle("来趴-约活动神器get");
				weixinContent.setTargetUrl(sharedUrl);
				weixinContent.setShareImage(new UMImage(activity,
						R.drawable.ic_launcher));
				// Must be set before postShare, because the shared controller posts whatever media
				// it currently holds.
				mController.setShareMedia(weixinContent);

				mController.postShare(activity, SHARE_MEDIA.WEIXIN,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
									int eCode, SocializeEntity entity) {
								// The listener removes itself once the post ends, whatever eCode
								// says, so repeated clicks do not pile listeners onto the shared
								// controller.
								mController.unregisterListener(this);
							}

						});

			}
		});

		qqShareTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				QQShareContent qqShareContent = new QQShareContent();
				qqShareContent.setShareImage(new UMImage(activity,
						R.drawable.ic_launcher));
				qqShareContent.setShareContent("我只是想跟你一起玩，没有你，一切都是浮云。");
				qqShareContent.setTitle("来趴-约活动神器get");
				qqShareContent.setTargetUrl(sharedUrl);
				mController.setShareMedia(qqShareContent);

				mController.postShare(activity, SHARE_MEDIA.QQ,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {
							}

							@Override
							public void onComplete(SHARE_MEDIA platform,
									int eCode, SocializeEntity entity) {
								mController.unregisterListener(this);
							}

						});

			}
		});

		wechatMomentsTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				CircleShareContent circleMedia = new CircleShareContent();
				circleMedia.setShareImage(new UMImage(activity,
						R.drawable.ic_launcher));
				circleMedia.setTargetUrl(sharedUrl);
				// Moments posts use a different title from the WEIXIN and QQ shares.
				circleMedia.setTitle("你来还是不来，我都一直在这里等你。死宅勿点。");
				circleMedia.setShareContent("我只是想跟你一起玩，没有你，一切都是浮云。");
				mController.setShareMedia(circleMedia);

				mController.postShare(activity, SHARE_MEDIA.WEIXIN_CIRCLE,
						new SocializeListeners.SnsPostListener() {

							@Override
							public void onStart() {

							}

							@Override
							public void onComplete(SHARE_MEDIA share_media,
									int i, SocializeEntity socializeEntity) {
								mController.unregisterListener(this);
							}
						});

			}
		});

	}

}
