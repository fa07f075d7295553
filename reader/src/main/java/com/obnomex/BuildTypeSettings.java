package com.obnomex;

import okhttp3.OkHttpClient;

/**
 * What the build type adds to the app's HTTP clients. A release build adds no network interceptor.
 */
public final class BuildTypeSettings {

    private BuildTypeSettings() {
    }

    public static OkHttpClient.Builder addNetworkInterceptor(OkHttpClient.Builder builder) {
        return builder;
    }
}
