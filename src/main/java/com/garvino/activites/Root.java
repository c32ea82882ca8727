/*
 * Holds process-wide settings created once. On first use it picks the development or production
 * server URLs from the app's UMENG_CHANNEL manifest metadata, initialises the Baidu map SDK,
 * builds one Baidu location client and sets up the global Universal Image Loader.
 * Root.getInstance(context) must run first, as WelcomeActivity does at launch. Until then the
 * no-argument getInstance returns null.
 */
package com.garvino.activites;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.SDKInitializer;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

/**
 * 全局变量和单实例使用
 *
 */

public class Root extends ContextWrapper {

    private static final String TAG = "ROOT";
    private String serverUrl= null;
    private String webSocketServerUrl = null;
    private String loginServerUrl = null;
    private String cityListServerUrl = null;
    private LocationClient locationClient;

    private static Root singleton = null;
    public static Root getInstance(Context context) {
        if (singleton == null) {
            synchronized (Root.class){
                if(singleton == null){
                    // The application context is wrapped, so the singleton never holds on to the
                    // activity that first asked for it.
                    singleton = new Root(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }
    public static Root getInstance() {
        return singleton;
    }

    public Root(Context context) {
        super(context);

        try {
            ApplicationInfo appInfo =  this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            String umeng_channel = appInfo.metaData.get("UMENG_CHANNEL").toString();
            Log.d(TAG, umeng_channel);

            // Only the channel value "develop" picks the dev URLs; any other value picks the
            // production ones. If the package lookup fails, all four URLs stay null.
            if ("develop".equals(umeng_channel)) {
                serverUrl = this.getString(R.string.config_dev_server_url);
                webSocketServerUrl = this.getString(R.string.config_dev_ws_server_url);
                loginServerUrl = this.getString(R.string.config_dev_login_server_url);
                cityListServerUrl = this.getString(R.string.config_dev_citylist);
            } else {
                serverUrl = this.getString(R.string.config_server_url);
                webSocketServerUrl = this.getString(R.string.config_ws_server_url);
                loginServerUrl = this.getString(R.string.config_login_server_url);
                cityListServerUrl = this.getString(R.string.config_citylist);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }


        SDKInitializer.initialize(getApplicationContext());

        // The location client is only configured here, not started. It uses high-accuracy mode, a
        // 1000 ms scan span, the "bd09ll" coordinate type and address lookup.
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        option.setScanSpan(1000);
        option.setProdName("laipa");
        option.setIsNeedAddress(true);
        this.locationClient = new LocationClient(getApplicationContext(), option);

        // Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2), and cache files are named by
        // the MD5 of the image URI. The disk cache holds up to 209,715,200 bytes, and the most
        // recently queued load runs first (LIFO).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .diskCacheSize(200 * 1024 * 1024) // 200 Mb
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        ImageLoader.getInstance().init(config);
    }

    public String getServerUrl(){
        return serverUrl;
    }

    public String getWebSocketServerUrl() {
        return webSocketServerUrl;
    }

    public String getLoginServerUrl() {
        return loginServerUrl;
    }

    public String getCityListServerUrl() {
        return cityListServerUrl;
    }

    public LocationClient getLocationClient() {
        return locationClient;
    }
}
