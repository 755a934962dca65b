package com.milavel.driverclient;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.milavel.zebradriver";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "kolibri";
    public static final int VERSION_CODE = 436;
    public static final String VERSION_NAME = "4.0";
}
