package com.obnomex.p4plib;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String LIBRARY_PACKAGE_NAME = "com.obnomex.p4plib";
    public static final String BUILD_TYPE = "release";
    public static final  String FLAVOR = "PdfGooglePlay";
    public static final String FLAVOR_system = "googlePlay";
    public static final String FLAVOR_api = "Pdf";
    public static final int APP_BUILD_DESTINATION_PLATFORM = 0;
    public static final int AppBuildType = 0;
    public static final boolean STAGING = Boolean.parseBoolean("false");
    public static final boolean FAIL_FAST = false;
}
