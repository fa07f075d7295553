package com.obnomex.paylib.googleplay;

/**
 * Build constants of the Google Play pay library: the application id of the app it is built into
 * (the manifest package).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "net.faz.FAZAndroid";
}
