package com.pridefen.prod;

public final class BuildConfig {

    /**
     * Application id.
     *
     */
    public static final String APPLICATION_ID = "com.pridefen.prod";
    /**
     * Build type: debug or release.
     *
     */
    public static final String BUILD_TYPE = "release";
    public static final String OAK = "YOUR_OAK";
    public static final String UTSVersion = "39454546393931";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 10300;
    public static final String VERSION_NAME = "1.3.0";
}
