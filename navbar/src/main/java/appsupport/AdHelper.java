/*
 * Wraps Google Mobile Ads calls for the app: initialization that mutes ad audio once the SDK
 * reports ready, interstitial and adaptive-banner loading, and a SharedPreferences-based check of
 * whether enough time has passed for another ad. The banner path sizes an AdView to the display
 * width in dp, puts it in a FrameLayout, and retries a minute after each failed load. Interstitial
 * load failures thrown synchronously go to CrashReporter instead of propagating. isAdDue reads the
 * clock and delegates to isIntervalElapsed, which uses the "first_open" and "last_millis"
 * preference keys.
 */
package appsupport;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.ads.MobileAds;

import java.util.Calendar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import com.google.android.gms.ads.initialization.InitializationStatus;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public abstract class AdHelper {

    public static void initializeAds(Context context) {
        // The completion callback runs configureAdSettings, so volume and mute are set only after
        // initialization finishes.
        MobileAds.initialize(context, initializationStatus -> configureAdSettings(initializationStatus));
    }

    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private static int getScreenWidthDp(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;
        // Converts pixels to dp; e.g. 1080 px at density 2.75 gives 392.7, which the cast
        // truncates to 392.
        return (int) (widthPixels / density);
    }

    /**
     * Returns true only when more than millis ms have passed since the stored "last_millis". With
     * first-open tracking, the first call stores the current time, clears the flag and reports
     * false, so no ad is due on a first launch. This method writes "last_millis" only on that
     * first call. Example: last 1000, now 25000, millis 30000 gives 24000 ≤ 30000, so false. A
     * missing "last_millis" reads as -1, which makes the difference exceed any positive interval.
     */
    private static boolean isIntervalElapsed(SharedPreferences preferences, long currentMillis, boolean useFirstOpenTracking, int millis) {
        if (useFirstOpenTracking) {
            boolean firstOpen = preferences.getBoolean("first_open", true);
            if (firstOpen) {
                preferences.edit()
                        .putBoolean("first_open", false)
                        .putLong("last_millis", currentMillis)
                        .apply();
                return false;
            } else if (currentMillis - preferences.getLong("last_millis", -1L) <= millis) {
                return false;
            }
        } else if (currentMillis - preferences.getLong("last_millis", -1L) <= millis) {
            return false;
        }
        return true;
    }

    public static boolean isAdDue(SharedPreferences preferences, boolean useFirstOpenTracking, int millis) {
        long currentMillis = Calendar.getInstance().getTimeInMillis();
        return isIntervalElapsed(preferences, currentMillis, useFirstOpenTracking, millis);
    }

    private static void configureAdSettings(InitializationStatus initializationStatus) {
        try {
            // Any Exception or Error from these calls is swallowed so ad setup cannot crash the
            // app.
            MobileAds.setAppVolume(0f);
            MobileAds.setAppMuted(true);
        } catch (Exception | Error ignored) {
        }
    }

    public static boolean loadInterstitialAd(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        try {
            InterstitialAd.load(context, adUnitId, buildAdRequest(), callback);
            return true;
        } catch (Exception | Error e) {
            CrashReporter.recordException(e);
            return false;
        }
    }

    public static void loadBannerAd(FrameLayout frameLayout, String adUnitId, WindowManager windowManager) {
        // Clearing first keeps a single AdView in the container when this is called repeatedly.
        frameLayout.removeAllViews();
        Context context = frameLayout.getContext();
        AdView adView = new AdView(context);
        int screenWidthDp = getScreenWidthDp(windowManager);
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, screenWidthDp);
        // Falls back to the fixed standard banner size when no adaptive size can be computed for
        // the width.
        if (adSize == AdSize.INVALID) {
            adView.setAdSize(AdSize.BANNER);
        } else {
            adView.setAdSize(adSize);
        }
        adView.setAdUnitId(adUnitId);

        adView.setAdListener(new AdListener() {
            private static void reloadAd(AdView adView) {
                adView.loadAd(buildAdRequest());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Retries the same AdView after 60 seconds on the thread's looper; each further
                // failure schedules another retry, so retries repeat until a load succeeds.
                new Handler().postDelayed(() -> reloadAd(adView), 60000L);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Making the container visible only here means it is shown once an ad has actually
                // loaded.
                frameLayout.setVisibility(View.VISIBLE);
            }
        });

        frameLayout.addView(adView);
        adView.loadAd(buildAdRequest());
    }
}
