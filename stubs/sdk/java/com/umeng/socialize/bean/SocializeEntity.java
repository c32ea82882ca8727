// Stand-in for the Umeng social SDK: what one share posted (platform, title, text, link, image).
package com.umeng.socialize.bean;

import com.umeng.socialize.media.UMImage;

public class SocializeEntity {
    public final SHARE_MEDIA platform;
    public final String title, text, targetUrl;
    public final UMImage image;

    public SocializeEntity(SHARE_MEDIA platform, String title, String text, String targetUrl, UMImage image) {
        this.platform = platform;
        this.title = title;
        this.text = text;
        this.targetUrl = targetUrl;
        this.image = image;
    }
}
