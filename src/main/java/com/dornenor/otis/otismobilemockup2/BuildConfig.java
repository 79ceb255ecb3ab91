package com.dornenor.otis.otismobilemockup2;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.dornenor.uat.th.odzilla";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "odzillaUATTH";
    public static final int VERSION_CODE = 257;
    public static final String VERSION_NAME = "2.8.2.UAT.TH";
}
