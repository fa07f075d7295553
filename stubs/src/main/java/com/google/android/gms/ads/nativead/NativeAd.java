// Stand-in for the Google Mobile Ads native-ad API (com.google.android.gms.ads.nativead.NativeAd):
// only the members the app calls. Ads are never fetched; AdLoader hands out a plain placeholder ad.
package com.google.android.gms.ads.nativead;

public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public abstract String getHeadline();

    public abstract String getBody();

    public abstract String getCallToAction();

    public abstract void destroy();
}
