// Stand-in for the Baidu map SDK: the start-up call; nothing needs initialising.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {
    public static void initialize(Context context) { }
}
