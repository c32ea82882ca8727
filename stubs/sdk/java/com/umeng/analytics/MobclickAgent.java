// Stand-in for the Umeng analytics SDK: records nothing; online config parameters come from system properties.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    public static void onResume(Context context) { }

    public static void onPause(Context context) { }

    public static void onPageStart(String page) { }

    public static void onPageEnd(String page) { }

    public static void updateOnlineConfig(Context context) { }

    /** The online parameter named key: system property stub.umeng.&lt;key&gt;, "" when unset. */
    public static String getConfigParams(Context context, String key) {
        return System.getProperty("stub.umeng." + key, "");
    }
}
