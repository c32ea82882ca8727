// Stand-in for the Umeng update SDK: never finds an update (no network, no UI).
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static void setAppkey(String appkey) { }

    public static void update(Context context) { }
}
