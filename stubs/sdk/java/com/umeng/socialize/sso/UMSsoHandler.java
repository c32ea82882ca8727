// Stand-in for the Umeng social SDK: a platform sign-in handler; adding it lets the platform's shares run.
package com.umeng.socialize.sso;

public class UMSsoHandler {
    public void addToSocialSDK() { }
}
