/*
 * Shows a splash screen for up to seven seconds while an interstitial ad loads, then shows the ad
 * if it is ready and moves on to the next screen. onCreate starts the ad load with retries, sets
 * the background and starts the countdown. Each tick in the last four seconds tries showAd, which
 * does nothing until an ad has loaded. After the ad is dismissed or fails to show,
 * launchNextScreen runs; if no ad was shown by the end of the countdown, the timer launches it
 * instead. The flags adLoading and timeExpired are shared between the timer, the ad callbacks and
 * the lifecycle methods, and they decide which of these paths may act.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.net.URISyntaxException;
import java.util.Calendar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import appsupport.AdHelper;
import appsupport.LayoutIds;
import appsupport.ViewIds;

//Denna klass tar emot intent med följande data:
//interstitial_unit_id
//call_uri
//background_res
@SuppressLint("CustomSplashScreen")
public class NewSplashScreenActivity extends Activity {
    /**
     * Extra keys callers put on the starting intent; the background extra holds a resource id, and
     * -1 means it is absent.
     */
    public static String interstitialUnitIdKey = "interstitial_unit_id";
    public static String callUriKey = "call_uri";
    public static String backgroundResKey = "background_res";
    String callUri = null;
    private InterstitialAd interstitialAd = null;
    CountDownTimer countDownTimer = null;
    /**
     * Set once showAd hands the ad over; after that only the ad callbacks move to the next screen,
     * and the timer neither launches nor restarts.
     */
    private boolean adLoading = false;
    /**
     * Set when the countdown finishes; stops further load retries.
     */
    private boolean timeExpired = false;
    private boolean paused = false;

    private void showAd() {
        // Ticks arrive here before the ad has loaded; returning keeps the countdown going so a
        // later tick can try again.
        if (interstitialAd == null) return;
        adLoading = true;
        interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent();

                launchNextScreen();

            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                super.onAdFailedToShowFullScreenContent(adError);
                launchNextScreen();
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
        interstitialAd.show(NewSplashScreenActivity.this);
        // Cancelling right after show stops later ticks from calling showAd again.
        countDownTimer.cancel();
        //then save milis in prederences
        Calendar calendar = Calendar.getInstance();
        // Records the time the ad was shown under "last_millis" in the default shared preferences.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_millis", calendar.getTimeInMillis()).apply();

    }
    private void startCountdown() {
        //start count down for launch next activity
        countDownTimer =
                new CountDownTimer(7000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Log.d("golf", "a = " + millisUntilFinished);
                        // Ticks with more than 4000 ms left are skipped. Out of 7000 ms, ad
                        // attempts therefore start about three seconds in and repeat every 500 ms
                        // until one is shown or the timer ends.
                        if (millisUntilFinished > 4000) return;
                        showAd();

                    }
                    @Override
                    public void onFinish() {
                        timeExpired = true;
                        // Without a shown ad the splash ends here; with one, the ad's dismiss or
                        // failure callback launches instead.
                        if (!adLoading) launchNextScreen();
                    }
                }.start();

    }
    /**
     * A null or unparsable call URI falls back to this app's own launch intent. finish removes the
     * splash so Back does not return to it.
     */
    private void launchNextScreen() {
        if (callUri == null) {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);
            startActivity(launchIntent);
        } else {
            try {
                Intent intent = Intent.parseUri(callUri, 0);
                startActivity(intent);
            } catch (URISyntaxException e) {
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getApplicationInfo().packageName);
                startActivity(launchIntent);
            }
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        int backgroundResId= intent.getIntExtra(backgroundResKey ,-1);
        callUri = intent.getStringExtra(callUriKey);
        final String interstitialUnitId = intent.getStringExtra(interstitialUnitIdKey);
        if (interstitialUnitId != null) {
            AdHelper.loadInterstitialAd(this, interstitialUnitId, new InterstitialAdLoadCallback() {
                // Passes this same callback again, so each failure schedules another attempt until
                // an ad loads or the countdown has ended.
                private void retryLoad(String interstitialUnitId) {
                    Log.d("golf", "try loading ads again");
                    AdHelper.loadInterstitialAd(NewSplashScreenActivity.this, interstitialUnitId, this);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    if (timeExpired) return;
                    //hit kommer vi endast innna timeExpired är false
                    Log.d("golf", "onAdFailedToLoad");
                    NewSplashScreenActivity.this.interstitialAd = null;
                    Handler handler = new Handler();
                    // Retries one second after each failure.
                    handler.postDelayed(() -> retryLoad(interstitialUnitId), 1000);
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    // The next tick with 4000 ms or less remaining picks this ad up and shows it.
                    NewSplashScreenActivity.this.interstitialAd = ad;
                }
            });

        }


        setContentView(LayoutIds.splashScreen);
        View backgroundView = (ImageView) findViewById(ViewIds.splashBackground);
        // Both guards are needed: the layout may lack the background view, and -1 marks a missing
        // extra.
        if (backgroundView != null && backgroundResId != -1) {
            backgroundView.setBackgroundResource(backgroundResId);
        }
        startCountdown();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Stops the timer while hidden so it cannot launch or show the ad in the background.
        countDownTimer.cancel();
        paused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause this restarts a full seven-second countdown unless an ad is already
        // showing. The first resume after onCreate skips it because paused is still false.
        if (paused && !adLoading) startCountdown();
        paused = false;
    }
}
