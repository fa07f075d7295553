// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdListener: banner ad events. Every method does
// nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    public void onAdLoaded() {
    }
}
