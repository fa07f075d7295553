// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdLoadCallback: the base of the full-screen ad load
// callbacks. Both methods do nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
