// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds, with only the members the apps call.
// Initialisation does no network work; it reports completion asynchronously on the main looper, with the one
// (stand-in) SDK adapter ready.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private static float appVolume = 1f;
    private static boolean appMuted = false;

    private MobileAds() {
    }

    public static void initialize(Context context) {
        initialize(context, null);
    }

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        if (listener == null) {
            return;
        }
        final Map<String, AdapterStatus> adapters = Collections.singletonMap(
                "com.google.android.gms.ads.MobileAds", (AdapterStatus) () -> AdapterStatus.State.READY);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(() -> adapters));
    }

    public static void setAppVolume(float volume) {
        appVolume = volume;
    }

    public static void setAppMuted(boolean muted) {
        appMuted = muted;
    }
}
