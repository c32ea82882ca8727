// Stand-in for the Umeng social SDK: the content of a share to one platform (title, text, image, link).
package com.umeng.socialize.media;

import com.umeng.socialize.bean.SHARE_MEDIA;

public abstract class BaseShareContent {
    public final SHARE_MEDIA platform;
    public String title, text, targetUrl;
    public UMImage image;

    protected BaseShareContent(SHARE_MEDIA platform) { this.platform = platform; }

    public void setTitle(String title) { this.title = title; }
    public void setShareContent(String text) { this.text = text; }
    public void setShareImage(UMImage image) { this.image = image; }
    public void setTargetUrl(String targetUrl) { this.targetUrl = targetUrl; }
}
