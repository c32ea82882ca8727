package com.garvino.umeng_social;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvino.umeng_social";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";

    /**
     * @deprecated Use {@link #APPLICATION_ID} instead
     */
    @Deprecated
    public static final String PACKAGE_NAME = APPLICATION_ID;
}
