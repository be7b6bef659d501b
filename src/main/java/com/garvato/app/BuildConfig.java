package com.garvato.app;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvato.app";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 12018000;
    public static final String VERSION_NAME = "12.18.0";

    public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
    public static final String FACEBOOK_CLIENT_TOKEN = "YOUR_FACEBOOK_CLIENT_TOKEN";
}
