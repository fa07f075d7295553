/*
 * A splash activity reads an ad unit id, an optional background resource and an optional intent
 * URI from its launching intent. It then starts Mobile Ads initialization, loads an interstitial,
 * and posts a SplashAdWaiter that polls for the result. The load callbacks and the waiter
 * communicate only through the shared fields interstitialAd, adLoadFailed, startUptime and
 * readyToLaunch. Each ending (ad dismissed, ad failed to show, show threw, load failed, or
 * timeout) sets readyToLaunch, opens the next screen and finishes.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import common.AdLoader;
import common.Ids;
import common.Layouts;

import java.net.URISyntaxException;
import java.util.Calendar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

@SuppressLint("CustomSplashScreen")
public class SplashScreenActivity extends Activity {

    public static String INTERSTITIAL_UNIT_ID_KEY = "interstitial_unit_id";
    public static String CALL_URI_KEY = "call_uri";
    public static String BACKGROUND_RES_KEY = "background_res";
    public static String APP_NAME_KEY = "app_name";
    private final int timeoutMillis = 6000; // max time to wait for ad fetch
    InterstitialAd interstitialAd = null;
    /**
     * Long.MAX_VALUE until onCreate records the real start, which happens before the waiter is
     * first posted.
     */
    long startUptime = Long.MAX_VALUE;
    /**
     * Set by the load-failure callback and read by the waiter's polling loop.
     */
    volatile boolean adLoadFailed = false;
    final Handler handler = new Handler();
    boolean readyToLaunch = false;

    String callUri = null;

    /**
     * Requires a loaded interstitialAd, which the waiter checks before calling. Both the dismissed
     * and failed-to-show callbacks clear the ad and then leave the splash.
     */
    final void showAd(SharedPreferences preferences) {
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                readyToLaunch = true;
                interstitialAd = null;
                launchNextScreen();
                finish();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError error) {
                readyToLaunch = true;
                interstitialAd = null;
                launchNextScreen();
                finish();
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent();
            }
        });
        try {
            // Cleared so onResume does not launch while the ad is on screen; the dismiss or
            // failure callback sets it again.
            readyToLaunch = false;
            interstitialAd.show(SplashScreenActivity.this);
            // Stores the wall-clock time of the show, in milliseconds, under "last_millis" in the
            // preferences.
            Calendar calendar = Calendar.getInstance();
            preferences.edit()
                    .putLong("last_millis", calendar.getTimeInMillis())
                    .apply();
        } catch (Exception e) {
            // Any exception from show or from writing the preference falls back to launching
            // straight away.
            readyToLaunch = true;
            launchNextScreen();
            finish();
        }
    }

    /**
     * Opens callUri when one was supplied. Without one, or if it fails to parse, it opens this
     * package's own launch intent.
     */
    final void launchNextScreen() {
        if (callUri == null) {
            startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
        } else {
            try {
                startActivity(Intent.parseUri(callUri, 0));
            } catch (URISyntaxException uriSyntaxException) {
                startActivity(getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName));
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String interstitialUnitId = intent.getStringExtra(INTERSTITIAL_UNIT_ID_KEY);
        intent.getStringExtra(APP_NAME_KEY);
        // -1 marks that no background resource was passed; the image view then keeps its layout
        // background.
        int backgroundResource = intent.getIntExtra(BACKGROUND_RES_KEY, -1);
        callUri = intent.getStringExtra(CALL_URI_KEY);
        MobileAds.initialize(this.getApplicationContext(), new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
                try {
                    // Mutes ad audio. Any Exception or Error is swallowed so the load below still
                    // runs.
                    MobileAds.setAppVolume(0.0F);
                    MobileAds.setAppMuted(true);
                } catch (Exception e) {
                } catch (Error e) {
                }

                // The load starts only after initialization completes. Its outcome is left in
                // fields for the waiter to pick up, not acted on here.
                AdLoader.loadInterstitial(SplashScreenActivity.this, interstitialUnitId,
                        new InterstitialAdLoadCallback() {
                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                super.onAdFailedToLoad(loadAdError);
                                // The waiter sees adLoadFailed on its next poll and launches the
                                // next screen.
                                readyToLaunch = true;
                                adLoadFailed = true;
                                interstitialAd = null;
                            }

                            @Override
                            public void onAdLoaded(InterstitialAd ad) {
                                super.onAdLoaded(ad);
                                interstitialAd = ad;
                            }
                        }
                );
            }
        });

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(Layouts.splashScreen);
        ImageView background = findViewById(Ids.splashImage);
        if (background != null && backgroundResource != -1)  background.setBackgroundResource(backgroundResource);
        // Taken just before the first post, so both the 300 ms minimum and the 6000 ms timeout
        // count from this point.
        startUptime = SystemClock.uptimeMillis();
        handler.post(new SplashAdWaiter(this, preferences));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the activity resumes after an ending already set the flag, the launch and finish are
        // repeated here.
        if (readyToLaunch) {
            launchNextScreen();
            finish();
        }
    }
}
