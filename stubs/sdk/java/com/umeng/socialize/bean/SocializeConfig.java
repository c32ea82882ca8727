// Stand-in for the Umeng social SDK: which platforms the share board offers, and in what order.
package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SocializeConfig {
    private List<SHARE_MEDIA> platforms = Arrays.asList(SHARE_MEDIA.values());
    private List<SHARE_MEDIA> order = platforms;

    public void setPlatforms(SHARE_MEDIA... platforms) { this.platforms = Arrays.asList(platforms); }
    public void setPlatformOrder(SHARE_MEDIA... order) { this.order = Arrays.asList(order); }

    /** The offered platforms, in the set order. */
    public List<SHARE_MEDIA> getPlatforms() {
        List<SHARE_MEDIA> list = new ArrayList<SHARE_MEDIA>(order);
        list.retainAll(platforms);
        return list;
    }
}
