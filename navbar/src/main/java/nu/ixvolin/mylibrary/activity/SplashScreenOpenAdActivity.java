/*
 * Shows a splash background for up to six seconds while asking the application object to show an
 * app-open ad. Every 500 ms tick calls tryShowAd. When the application is not MyApplication, this
 * moves on at once. Otherwise, once showAdIfAvailable reports an ad on screen, the timer is
 * cancelled and the ad's finish callback launches the next screen. When the timer ends without an
 * ad showing, it launches directly; onPause drops the timer and onResume restarts it unless an ad
 * is up.
 */
package nu.ixvolin.mylibrary.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import java.net.URISyntaxException;
import java.util.Calendar;

import appsupport.LayoutIds;
import appsupport.ViewIds;

import nu.ixvolin.mylibrary.adopen.MyApplication;

//Denna klass tar emot intent med följande data:
//call_uri
//background_res
@SuppressLint("CustomSplashScreen")
public class SplashScreenOpenAdActivity extends Activity {
    public static String callUriKey = "call_uri";
    public static String backgroundResKey = "background_res";
    String callUri = null;
    CountDownTimer countDownTimer = null;
    /**
     * True while the application reports an ad on screen; it blocks further attempts and the
     * timer's own launch.
     */
    private boolean adShowing = false;

    private void tryShowAd() {
        Application application = getApplication();
        // Without the application class that can show app-open ads, the splash ends on the first
        // tick.
        if (! (application instanceof MyApplication)) {
            launchNextScreen();
            return;
        }
        if (adShowing) return;
        // showAdIfAvailable returns whether an ad is now showing; its callback clears the flag and
        // leaves the splash when the ad ends.
        adShowing = ((MyApplication) application).showAdIfAvailable(this, new MyApplication.Callback() {
            @Override
            public void onFinished() {
                adShowing = false;
                launchNextScreen();
            }
        });
        if (adShowing) {
            // Cancelling stops further ticks once an ad is up, and the show time is recorded under
            // "last_millis".
            countDownTimer.cancel();
            Calendar calendar = Calendar.getInstance();
            PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("last_millis", calendar.getTimeInMillis()).apply();
        }


    }
    private void startCountdown(long waitSeconds) {
        //start count down for launch next activity
        countDownTimer =
                new CountDownTimer(waitSeconds * 1000, 500) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        tryShowAd();
                    }
                    @Override
                    public void onFinish() {
                        if (!adShowing) launchNextScreen();
                    }
                }.start();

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
        int backgroundResId= intent.getIntExtra(backgroundResKey ,-1);
        callUri = intent.getStringExtra(callUriKey);
        setContentView(LayoutIds.splashScreen);
        View backgroundView = (ImageView) findViewById(ViewIds.splashBackground);
        // Both guards are needed: the layout may lack the background view, and -1 marks a missing
        // extra.
        if (backgroundView != null && backgroundResId != -1) {
            backgroundView.setBackgroundResource(backgroundResId);
        }
        startCountdown(6);
    }
    @Override
    protected void onPause() {
        super.onPause();
        countDownTimer.cancel();
        // onResume takes the null timer as its cue to start a new six-second countdown.
        countDownTimer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped while an ad is showing, because the ad's finish callback then handles leaving
        // the splash.
        if (countDownTimer == null && !adShowing) startCountdown(6);
    }
}
