// Stand-in for the Umeng social SDK: the WeChat sign-in handler (friends, or Moments after setToCircle(true)).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) { }

    public void setToCircle(boolean toCircle) { this.toCircle = toCircle; }
}
