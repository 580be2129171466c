package com.garlevan.android.mikrotikhome;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.garlevan.android.mikrotikhome";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "1.0.9";
    public static final int VERSION_CODE = 19;
}
