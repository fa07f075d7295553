/*
 * Routes app start by accessibility state. With the service enabled, it forwards to MainActivity
 * directly for a verified purchase, or through an open-ad splash for free users, then finishes;
 * otherwise it shows the accessibility setup fragment.
 */
package nu.taltatia.bar.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import appsupport.AdHelper;
import appsupport.PermissionHelper;

import billing.PurchaseVerifier;

import app.settings.AccessibilitySetupFragment;

import nu.ixvolin.mylibrary.activity.SplashScreenOpenAdActivity;
import nu.taltatia.bar.R;

import splash.SplashExtras;

public class WelcomeActivity extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Ads are initialized before anything else, including super.onCreate.
        AdHelper.initializeAds(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        if (PermissionHelper.isAccessibilityServiceEnabled(this, getPackageName())) {
            boolean isValid = PurchaseVerifier.verifyStoredPurchase(getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE), getString(R.string.app_id) + "A");
            if (isValid) {
                Intent intent = new Intent(WelcomeActivity.this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            } else {
                Intent splashScreenOpenAdActivity = new Intent(this, SplashScreenOpenAdActivity.class);
                splashScreenOpenAdActivity.putExtra(SplashExtras.EXTRA_TEXT, getString(R.string.ads_info_free_app));
                // The MainActivity intent is passed under EXTRA_NEXT_INTENT as a URI string.
                splashScreenOpenAdActivity.putExtra(SplashExtras.EXTRA_NEXT_INTENT, new Intent(this, MainActivity.class).toUri(0));
                splashScreenOpenAdActivity.putExtra(SplashExtras.EXTRA_IMAGE, R.drawable.splash_open);
                startActivity(splashScreenOpenAdActivity);
            }
            // Finishes in both cases, so going back from the next screen does not return here.
            finish();
        } else if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.slide_right_in, R.anim.slide_left_out)
                    .add(R.id.welcome_fragment_frame_layout, new AccessibilitySetupFragment())
                    .commit();
        }
    }

}
