package nu.ixvolin.mylibrary.adopen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

/**
 * Application subclass that owns the single app open ad manager. The ad unit id comes from
 * manifest meta-data and must be present.
 */
public class MyApplication extends Application {

    // App open ad.
    private AppOpenAdManager adManager;

    @Override
    public void onCreate() {

        super.onCreate();

        try {
            // Any failure here ends in the same RuntimeException and stops app startup: a missing
            // metaData bundle, a missing key, or the explicit throw below, which the catch
            // rethrows.
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle aBundle = ai.metaData;
            String APP_OPEN_AD_UNIT_ID = aBundle.getString("nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID");

            // throw error if Admob ID not set
            if (APP_OPEN_AD_UNIT_ID == null) {
                throw new RuntimeException("Dear developer. Don't forget to configure <meta-data android:name=\"nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID\" android:value=\"ca-app-XXX\"/> in your AndroidManifest.xml file.");
            }

            adManager = new AppOpenAdManager(APP_OPEN_AD_UNIT_ID);

        } catch (Exception e) {
            throw new RuntimeException("Dear developer. Don't forget to configure <meta-data android:name=\"nu.ixvolin.lib.APP_OPEN_AD_UNIT_ID\" android:value=\"ca-app-XXX\"/> in your AndroidManifest.xml file.");
        }

    }

    /**
     * Show the ad if one isn't already showing.
     */
    public boolean showAdIfAvailable(final Activity activity, final Callback callback) {
        // Returns false without loading anything if onCreate has not created the manager yet.
        if (adManager != null) {
            return adManager.showAd(activity, callback);
        }
        return false;
    }

    /**
     * Inner class that loads and shows app open ads.
     */
    private class AppOpenAdManager {

        /**
         * At most one ad is held. It is cleared after use so that a new one can be loaded.
         */
        private AppOpenAd appOpenAd = null;
        private boolean isLoading = false;
        private boolean isShowingAd = false;

        /**
         * Epoch milliseconds of the last successful load. It stays 0 until then, but appOpenAd is
         * null in that case anyway.
         */
        private long loadTime = 0;

        private String adUnitId;

        /**
         * Constructor.
         */
        public AppOpenAdManager(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * Check if ad exists and can be shown.
         */
        private boolean isAdAvailable() {
            // A loaded ad is only used within four hours of loading.
            return appOpenAd != null && wasLoadedWithinHours(4);
        }

        /**
         * Load an ad.
         *
         * @param context the context of the activity that loads the ad
         */
        private void loadAd(Context context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return;
            }

            // Set before the request so that showAd calls during the load return early. The
            // failure callback clears it so a later call can retry.
            isLoading = true;

            AdRequest request = new AdRequest.Builder().build();
            AppOpenAd.load(
                    context,
                    adUnitId,
                    request,
                    1,
                    new  AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            isLoading = false;
                        }

                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoading = false;
                            // This time starts the four hour window checked by isAdAvailable.
                            loadTime = (new Date()).getTime();
                        }
                    });
        }

        /**
         * Check if ad was loaded less than n hours ago.
         */
        private boolean wasLoadedWithinHours(long numHours) {
            // Example: four hours is 4 * 3,600,000 = 14,400,000 ms, so an ad loaded 14,399,999 ms
            // ago still counts as available.
            long dateDifference = (new Date()).getTime() - loadTime;
            long numMilliSecondsPerHour = 3600000;
            return dateDifference < (numMilliSecondsPerHour * numHours);
        }

        /**
         * Show the ad if one isn't already showing.
         */
        private boolean showAd(final Activity activity, final Callback callback) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                return false;
            }

            // If the app open ad is not available yet, load the ad.
            if (!isAdAvailable()) {
                // Returns false and never invokes callback here. The caller gets onFinished only
                // after an ad was actually shown.
                loadAd(activity);
                return false;
            }

            // Both callback bodies clear appOpenAd before calling loadAd. If it stayed set,
            // isAdAvailable would still be true and the reload would be skipped.
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;

                            callback.onFinished();
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Set the reference to null so isAdAvailable() returns false.
                            appOpenAd = null;
                            isShowingAd = false;

                            callback.onFinished();
                            loadAd(activity);
                        }
                    });
            // Set before the call below, so a showAd call made while this ad is up returns false.
            isShowingAd = true;
            appOpenAd.show(activity);

            return true;
        }
    }


    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    public interface Callback {

        /**
         * Call the current callback.
         */
        void onFinished();

    }

}
