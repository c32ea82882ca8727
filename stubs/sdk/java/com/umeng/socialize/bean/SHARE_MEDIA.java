// Stand-in for the Umeng social SDK: the platforms a share can go to, named as the share board shows them.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN("微信"), WEIXIN_CIRCLE("朋友圈"), QQ("QQ"), QZONE("QQ空间");

    private final String label;

    SHARE_MEDIA(String label) { this.label = label; }

    @Override
    public String toString() { return label; }
}
