/*
 * Polls the splash activity's handler until an interstitial ad has loaded, its load has failed, or
 * 6000 ms have passed since the activity's start time, and then shows the ad or launches the next
 * screen.
 */
package nu.ixvolin.mylibrary.activity;

import android.content.SharedPreferences;
import android.os.SystemClock;

class SplashAdWaiter implements Runnable {
    final SplashScreenActivity activity;
    final SharedPreferences preferences;

    SplashAdWaiter(SplashScreenActivity activity, SharedPreferences preferences) {
        this.activity = activity;
        this.preferences = preferences;
    }

    public static void startAdFlow(SplashAdWaiter splashAdWaiter, SharedPreferences preferences) {
        splashAdWaiter.runShowAd(preferences);
    }

    private void runShowAd(SharedPreferences preferences) {
        activity.showAd(preferences);
    }

    // Polls until the ad is loaded or has failed, or the timeout has passed.
    @Override
    public void run() {
        if (activity.interstitialAd != null) {
            long elapsed = SystemClock.uptimeMillis() - activity.startUptime;
            // An early ad is held so the splash stays up at least 300 ms: an ad found at 120 ms is
            // shown 180 ms later through startAdFlow.
            if (elapsed < 300L) {
                activity.handler.postDelayed(() -> startAdFlow(this, preferences), 300L - elapsed);
            } else {
                activity.showAd(preferences);
            }
        } else if (activity.adLoadFailed) {
            activity.readyToLaunch = true;
            activity.launchNextScreen();
            activity.finish();
        } else if (SystemClock.uptimeMillis() - activity.startUptime < 6000L) {
            // Re-posts itself every 100 ms while neither outcome has arrived.
            activity.handler.postDelayed(this, 100L);
        } else {
            activity.readyToLaunch = true;
            activity.launchNextScreen();
            activity.finish();
        }

    }
}
