/*
 * Shows a caller-supplied layout as a splash for up to seven seconds, then shows an interstitial
 * ad if one has loaded and moves on to the next screen. onCreate starts the ad load with
 * one-second retries, inflates the layout and finds its first ProgressBar, then starts the
 * countdown. The first two seconds are plain splash. A tick in the next second reveals the
 * ProgressBar, and from there every tick calls loadAd, which shows the ad once it exists. The ad's
 * dismiss or failure callbacks, or the timer's end when no ad was shown, call launchNextScreen.
 * onPause drops the timer, and onResume rebuilds it only while no ad is up and time has not run
 * out.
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
import android.view.ViewGroup;
import android.widget.ProgressBar;

import java.net.URISyntaxException;
import java.util.Calendar;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import appsupport.AdHelper;

//Denna klass tar emot intent med följande data:
//interstitial_unit_id
//call_uri
//layout_res_id
@SuppressLint("CustomSplashScreen")
public class NewSplashScreenLayoutAdmobActivity extends Activity {
    public static String interstitialUnitIdKey = "interstitial_unit_id";
    public static String callUriKey = "call_uri";
    /**
     * Layout resource to inflate as the whole screen; -1 means no content view is set.
     */
    public static String layoutResIdKey = "layout_res_id";
    String callUri = null;
    private InterstitialAd interstitialAd = null;
    CountDownTimer countDownTimer = null;
    private boolean adLoading = false;
    private boolean timeExpired = false;
    /**
     * Ensures the loading view is made visible at most once.
     */
    private boolean overlayShown = false;
    /**
     * First ProgressBar found in the inflated layout, or null when there is none or no layout was
     * given.
     */
    View loadingView = null;

    /**
     * Shows the loaded interstitial and marks adLoading; returns at once while no ad has loaded,
     * leaving the countdown running.
     */
    private void loadAd() {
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
        interstitialAd.show(NewSplashScreenLayoutAdmobActivity.this);
        // Cancelling right after show stops later ticks from calling loadAd again.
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
                        //A timer is used to wait for a short time before loading an ad
                        Log.d("golf", "a = " + millisUntilFinished);
                        // Nothing happens while more than 5000 ms remain, so the first two of the
                        // seven seconds show only the layout.
                        if (millisUntilFinished > 5000) return;
                        // A tick between 5000 and 4000 ms remaining, for example at about 4500,
                        // reveals the loading view once; that tick and every later one also try to
                        // show the ad.
                        if (!overlayShown && millisUntilFinished > 4000) {
                            if (loadingView != null) loadingView.setVisibility(View.VISIBLE);
                            overlayShown = true;
                        }
                        loadAd();

                    }
                    @Override
                    public void onFinish() {
                        timeExpired = true;
                        // Without a shown ad the splash ends here; with one, the ad's callbacks
                        // launch instead.
                        if (!adLoading) launchNextScreen();
                    }
                }.start();

    }
    /**
     * Depth-first search in child order: returns the view itself if it is a ProgressBar, otherwise
     * the first match among its descendants, or null. Example: a FrameLayout holding a
     * LinearLayout with a TextView and a ProgressBar returns that ProgressBar after recursing into
     * the LinearLayout.
     */
    private ProgressBar findProgressBar(View view) {
            if (view instanceof ProgressBar) {
                return (ProgressBar)view;
            }

            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;
                int childCount = viewGroup.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    ProgressBar result = findProgressBar(viewGroup.getChildAt(i));
                    if (result != null) return result;
                }
            }
            return null;
    }

    /**
     * A null or unparsable call URI falls back to this app's launch intent; finish keeps the
     * splash off the back stack.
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
        int layoutResId = intent.getIntExtra(layoutResIdKey, -1);
        callUri = intent.getStringExtra(callUriKey);
        final String interstitialUnitId = intent.getStringExtra(interstitialUnitIdKey);
        if (interstitialUnitId != null) {
            AdHelper.loadInterstitialAd(this, interstitialUnitId, new InterstitialAdLoadCallback() {
                // Reuses this callback, so failures keep rescheduling loads until one succeeds or
                // the countdown ends.
                private void retryLoad(String interstitialUnitId) {
                    Log.d("golf", "try loading ads again");
                    AdHelper.loadInterstitialAd(NewSplashScreenLayoutAdmobActivity.this, interstitialUnitId, this);
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    // Once the countdown has finished, no retry is scheduled.
                    if (timeExpired) return;
                    Log.d("golf", "onAdFailedToLoad");
                    NewSplashScreenLayoutAdmobActivity.this.interstitialAd = null;
                    Handler handler = new Handler();
                    handler.postDelayed(() -> retryLoad(interstitialUnitId), 1000);
                }

                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    super.onAdLoaded(ad);
                    NewSplashScreenLayoutAdmobActivity.this.interstitialAd = ad;
                }
            });

        }
        // Inflated without a parent so its root becomes the content view; the ProgressBar is
        // looked up in that same tree before it is shown.
        if (layoutResId != -1) {
            View view = getLayoutInflater().inflate(layoutResId, null);
            loadingView = findProgressBar(view);
            setContentView(view);

        }

        startCountdown();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Nulling the timer is the signal onResume uses to restart it.
        if (countDownTimer != null) countDownTimer.cancel();
        countDownTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts a full seven seconds only after a pause, while no ad has been handed over and
        // the timer has not finished. The first resume after onCreate sees a live timer and does
        // nothing.
        if (countDownTimer == null && !adLoading && !timeExpired) startCountdown();
    }
}
