package common;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Interstitial loading for SplashScreenActivity.
 */
public final class AdLoader {

    private AdLoader() {
    }

    /**
     * Starts loading an interstitial with a default request; the result arrives in callback.
     */
    public static void loadInterstitial(Activity activity, String adUnitId, InterstitialAdLoadCallback callback) {
        InterstitialAd.load(activity, adUnitId, new AdRequest.Builder().build(), callback);
    }
}
