/*
 * Hosts the app's main screen and ties billing, ads, in-app updates and the on/off switch
 * together. onCreate sets the layout and prefs. setupViews then checks the stored purchase to
 * choose the free path (exempt action ids, banner, interstitial) or the pro path, and wires the
 * tab pager and the switch. BillingManager reports purchases to billingListener, which stores or
 * clears the purchase JSON and signature and calls refreshProState. That call re-verifies them on
 * the main thread and updates the ad views and the current settings page. Interstitial and
 * rewarded ads reload after each show or failure, and both write last_millis when shown.
 */
package nu.taltatia.bar.activity;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.actionpicker.ActionCatalog;
import app.res.IconResolver;
import app.res.MainPagerAdapter;
import app.settings.NavigationPreferencesFragment;
import app.settings.SettingsFragment;

import appsupport.AdHelper;
import appsupport.CrashReporter;
import appsupport.PermissionHelper;

import backpress.BackPressHandler;

import billing.BillingManager;
import billing.ProVersionFragment;
import billing.PurchaseVerifier;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.tabs.TabLayout;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;

import dialogs.UpdateProgressDialog;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nu.ixvolin.mylibrary.activity.NuKobAppCompatActivity;
import nu.taltatia.bar.R;
import nu.taltatia.floating.service.NavigationBarService;

/**
 * Main screen: a tabbed settings pager plus a switch kept in sync through the "nu.taltatia.one.is.on"
 * broadcast. Free users get banner, interstitial and rewarded ads. A verified stored purchase
 * removes them.
 */
public class MainActivity extends NuKobAppCompatActivity {

    /**
     * Copied from the parent's appUpdateManager in onCreate and null until then;
     * completeFlexibleUpdate and the 1103 result branch depend on it.
     */
    private AppUpdateManager updateManager = null;
    /**
     * Holds a loaded interstitial that has not been shown; it is set to null when one is shown or
     * a new load starts.
     */
    private InterstitialAd interstitialAd;
    /**
     * Gate checked by showInterstitialAd. It is cleared once a pro purchase is seen or verified,
     * and set again when the purchase list has no pro_version.
     */
    private boolean adsAllowed = true;
    /**
     * Tracks whether switchReceiver is registered, so each register or unregister call acts at
     * most once.
     */
    private boolean receiverRegistered = false;
    /**
     * Set when showRewardedAd finds no ad ready; it makes a later successful rewarded load tell
     * the user with a toast.
     */
    private boolean showLoadedToast;
    /**
     * When true, selecting any tab re-runs refreshProState; it is set from outside through
     * setReloadOnTab.
     */
    private boolean reloadOnTab = false;
    /**
     * True between onPause and onResume; it suppresses the rewarded-ad toast while the activity is
     * not in front.
     */
    private boolean paused;
    /**
     * Single ProVersionFragment reused by showDialogFragment and dismissed by refreshProState once
     * the purchase verifies.
     */
    private ProVersionFragment dialogFragment;
    /**
     * Its checked state is saved as switchOn in prefs, and its tag marks changes made in code.
     */
    private SwitchCompat themeSwitch;
    /**
     * The app-local "app" preferences; they are assigned in onCreate before setupViews reads
     * switchOn and isReset from them.
     */
    private SharedPreferences prefs;
    private BillingManager billingManager;
    /**
     * Loaded rewarded ad, or null while loading, after a failure, or once shown.
     */
    private RewardedAd rewardedAd;

    /**
     * Receives BillingManager callbacks; its UI work uses findViewById, so it relies on the layout
     * set in onCreate.
     */
    private final BillingManager.PurchaseListener billingListener = new BillingManager.PurchaseListener() {
        @Override
        public void onProPurchased() {
            // Only the page now shown is told, and only if it is a SettingsFragment.
            final ViewPager viewPager = findViewById(R.id.main_viewpager);
            if (viewPager != null) {
                final PagerAdapter adapter = viewPager.getAdapter();
                if (adapter instanceof MainPagerAdapter) {
                    final Fragment current = ((MainPagerAdapter) adapter).getFragment(viewPager.getCurrentItem());
                    if (current instanceof SettingsFragment) {
                        ((SettingsFragment) current).markBuyProPending();
                    }
                }
            }
        }

        @Override
        public void onPurchasesChanged(List<Purchase> purchases) {
            final Context context = MainActivity.this;
            // Purchase data lives in preferences named after the app_name string, the same file
            // PurchaseVerifier checks in setupViews and refreshProState.
            final SharedPreferences appPrefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
            boolean isPro = false;
            // Scans every SKU of every purchase for pro_version; an empty list goes straight to
            // the free branch below.
            for (Purchase purchase : purchases) {
                for (String productId : purchase.getSkus()) {
                    if ("pro_version".equals(productId)) {
                        // The original JSON and signature are stored first so that the
                        // refreshProState call below can verify them.
                        appPrefs.edit()
                                .putString("json", purchase.getOriginalJson())
                                .putString("id", purchase.getSignature())
                                .apply();
                        refreshProState();
                        adsAllowed = false;
                        startProService(purchase.getOriginalJson(), purchase.getSignature());
                        isPro = true;
                        // This leaves only the SKU loop; later purchases are still scanned.
                        break;
                    }
                }
            }

            // No pro purchase: drop the stored proof, send the service the action with no extras,
            // turn ads back on and restore the exempt id set that setupViews uses for free users.
            if (!isPro) {
                appPrefs.edit().remove("json").remove("id").apply();
                startProService(null, null);
                adsAllowed = true;
                Set<Integer> exempt = new HashSet<>();
                exempt.add(5);
                exempt.add(17);
                exempt.add(24);
                exempt.add(18);
                ActionCatalog.setExemptIds(exempt);
            } else {
                // Pro users get no exempt set.
                ActionCatalog.setExemptIds(null);
            }
        }

        // Sends the nu.taltatia.one.pro.bought action to NavigationBarService, adding json and id
        // extras only when both are non-null.
        private void startProService(String json, String id) {
            final Intent i = new Intent(MainActivity.this, NavigationBarService.class);
            i.setAction("nu.taltatia.one.pro.bought");
            if (json != null && id != null) {
                i.putExtra("json", json).putExtra("id", id);
            }
            try {
                // The intent goes only to a service that is already running while the
                // accessibility service is enabled; otherwise nothing is sent, and any exception
                // is passed to CrashReporter.
                if (isProServiceRunning(MainActivity.this) && PermissionHelper.isAccessibilityServiceEnabled(MainActivity.this, getPackageName())) {
                    startService(i);
                }
            } catch (Exception e) {
                CrashReporter.recordException(e);
            }
        }

        // Walks the running services and returns true for one with this package and
        // NavigationBarService's class name. Null entries are skipped, and a null manager or any
        // exception gives false.
        boolean isProServiceRunning(Context context) {
            try {
                final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager == null) {
                    return false;
                }
                List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
                for (ActivityManager.RunningServiceInfo i : services) {
                    if (i == null || i.service == null) {
                        continue;
                    }
                    if (i.service.getPackageName()
                            .equals(context.getPackageName())) {
                        if (NavigationBarService.class
                                .getName()
                                .equals(i.service.getClassName())) {
                            return true;
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
            return false;
        }
    };

    private final BroadcastReceiver switchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the isOn extra counts as on.
            applySwitchState(intent.getBooleanExtra("isOn", true));
        }
    };

    /**
     * Asks the update manager to finish an update that has fully downloaded. It does nothing
     * before onCreate sets the manager, and any error is only printed.
     */
    private void completeFlexibleUpdate() {
        if (updateManager != null) {
            try {
                updateManager.completeUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Announces the switch to accessibility with the fixed description "check"; it runs on resume
     * and whenever the window gains focus.
     */
    private void refreshSwitchAccessibility() {
        if (themeSwitch != null) {
            themeSwitch.setContentDescription("check");
            themeSwitch.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        }
    }

    /**
     * Needs the layout and prefs from onCreate. The stored purchase is verified once here: the
     * free branch sets exempt ids 5, 17, 18 and 24, loads the banner and starts the interstitial
     * load, while a valid purchase clears the exempt set.
     */
    private void setupViews() {
        boolean isValid = PurchaseVerifier.verifyStoredPurchase(getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE), getString(R.string.app_id) + "A");
        if (!isValid) {
            Set<Integer> exempt = new HashSet<>();
            exempt.add(5);
            exempt.add(17);
            exempt.add(24);
            exempt.add(18);
            ActionCatalog.setExemptIds(exempt);
            FrameLayout banner = findViewById(R.id.ad_view_container_main);
            try {
                // A banner load error is printed and skipped, so the rest of the screen is still
                // set up.
                AdHelper.loadBannerAd(banner, getString(R.string.ad_id_banner), getWindowManager());
            } catch (Exception e) {
                e.printStackTrace();
            }
            loadInterstitialAd();
        } else {
            ActionCatalog.setExemptIds(null);
        }

        final ViewPager viewPager = findViewById(R.id.main_viewpager);
        if (viewPager != null) {
            viewPager.setOffscreenPageLimit(0);
            viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));
            final TabLayout tabs = findViewById(R.id.main_tabs);
            if (tabs != null) {
                tabs.setupWithViewPager(viewPager);
                // Leaving a tab is what triggers interstitials, so every tab change tries one,
                // subject to showInterstitialAd's own checks.
                tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {
                    }

                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        if (MainActivity.this.reloadOnTab) {
                            refreshProState();
                        }
                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {
                        showInterstitialAd();
                    }
                });
            }
        }

        themeSwitch = findViewById(R.id.switch_0);
        // Defaults to on when switchOn was never saved.
        themeSwitch.setChecked(prefs.getBoolean("switchOn", true));
        themeSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
            // A TRUE tag means applySwitchState made this change from a broadcast, so the tag is
            // cleared and the value is neither saved nor announced.
            if (themeSwitch.getTag() != null && (Boolean) themeSwitch.getTag()) {
                themeSwitch.setTag(null);
                return;
            }
            prefs.edit().putBoolean("switchOn", b).apply();

            // The announced description carries the new state; for example, turning the switch off
            // announces switchOn,false.
            themeSwitch.setContentDescription("switchOn," + b);
            themeSwitch.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        });

        // Needs both the launching intent's isReset extra and the stored isReset flag. The flag is
        // cleared after the announcement, so the announcement fires once.
        if (getIntent() != null && getIntent().getBooleanExtra("isReset", false) && prefs.getBoolean("isReset", false)) {
            // Runs 600 ms later on a handler bound to the main thread, where setupViews is called
            // from onCreate.
            new Handler().postDelayed(() -> {
                themeSwitch.setContentDescription("isReset");
                themeSwitch.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                prefs.edit().putBoolean("isReset", false).apply();
            }, 600);
        }
    }

    private void loadInterstitialAd() {
        // Clearing first keeps a stale ad from being shown while the next one loads. A failed load
        // retries every 2000 ms until the activity is destroyed.
        interstitialAd = null;
        AdHelper.loadInterstitialAd(this, getString(R.string.ad_id_interstitial),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        new Handler().postDelayed(() -> {
                            if (!isDestroyed()) loadInterstitialAd();
                        }, 2000);
                    }

                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        super.onAdLoaded(ad);
                        // Only stored for showInterstitialAd; nothing is shown when the ad loads.
                        MainActivity.this.interstitialAd = ad;
                    }
                });
    }

    /**
     * Maps Play install states onto the progress dialog: percent while downloading, completing the
     * update on DOWNLOADED, and closing the dialog on cancel or failure. Other states are ignored.
     */
    private void onInstallStateChanged(UpdateProgressDialog dialog, InstallState state) {
        if (state.installStatus() == InstallStatus.DOWNLOADING) {
            long bytesDownloaded = state.bytesDownloaded();
            long totalBytes = state.totalBytesToDownload();
            // The totalBytes > 0 check avoids dividing by zero before the size is known.
            // Multiplying first keeps integer precision: 2,500,000 of 10,000,000 bytes gives
            // 250,000,000 / 10,000,000 = 25, where dividing first would give 0.
            if (dialog != null && dialog.isShowing() && totalBytes > 0) {
                // Update progress bar or text from 0% to 100%
                dialog.setProgressPercent(100 * bytesDownloaded / totalBytes);
            }
        } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
            completeFlexibleUpdate();
        } else if (state.installStatus() == InstallStatus.CANCELED || state.installStatus() == InstallStatus.FAILED) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * The reward item itself is not read; earning one only saves the theme lock hour.
     */
    private void onRewardEarned(RewardItem rewardItem) {
        saveThemeLockTime();
    }

    /**
     * On TIRAMISU and later the receiver is registered as not exported, so only this app's
     * broadcasts reach it; older versions use the plain overload, which has no such flag.
     */
    private void registerSwitchReceiver() {
        if (!receiverRegistered) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(switchReceiver, new IntentFilter("nu.taltatia.one.is.on"), Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(switchReceiver, new IntentFilter("nu.taltatia.one.is.on"));
            }
            receiverRegistered = true;
        }
    }

    /**
     * Clears the old ad, then loads a new one with AdHelper's request. A failed load retries after
     * 2000 ms, but only while IconResolver.isEnabled holds, the same check onCreate uses to start
     * loading.
     */
    private void loadRewardedAd() {
        rewardedAd = null;
        String adUnitId = getString(R.string.ad_id_reward);
        RewardedAd.load(this, adUnitId, AdHelper.buildAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                new Handler().postDelayed(() -> {
                    if (IconResolver.isEnabled(MainActivity.this)) {
                        loadRewardedAd();
                    }
                }, 2000);
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                super.onAdLoaded(ad);
                MainActivity.this.rewardedAd = ad;
                // The toast appears only after a tap in showRewardedAd found no ad, and never
                // while paused.
                if (showLoadedToast && !paused) {
                    Toast.makeText(MainActivity.this, "Video is loaded. You can unlock theme now.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Stores only the hour of day, 0 to 23, under date_lock_theme in the "lock" preferences; at
     * 14:30 it saves 14.
     */
    private void saveThemeLockTime() {
        Calendar valueCal = Calendar.getInstance();
        int hour = valueCal.get(Calendar.HOUR_OF_DAY);
        getSharedPreferences("lock", Context.MODE_PRIVATE).edit().putInt("date_lock_theme", hour).apply();
    }

    /**
     * Does nothing if the receiver is not registered, so onPause and onResume can both call it.
     */
    private void unregisterSwitchReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(switchReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Returns early when the state already matches. setChecked with the same value fires no
     * listener, so a tag set here would stay and swallow the next user toggle.
     */
    private void applySwitchState(boolean isOn) {
        if (themeSwitch == null) return;
        if (isOn == themeSwitch.isChecked()) {
            return;
        }

        // The tag makes the change listener skip saving this programmatic change.
        themeSwitch.setTag(Boolean.TRUE);
        themeSwitch.setChecked(isOn);
    }

    /**
     * Posts to the main looper so the view updates run on the UI thread whoever calls it. It
     * re-verifies the stored purchase, then switches the screen to the pro UI if valid or the free
     * UI if not.
     */
    private void refreshProState() {
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Context context = MainActivity.this;
                boolean isValid = PurchaseVerifier.verifyStoredPurchase(context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE), context.getString(R.string.app_id) + "A");
                if (isValid) {
                    // Pro: drop any loaded interstitial, block future ones and close an open
                    // purchase dialog.
                    interstitialAd = null;
                    adsAllowed = false;
                    if (dialogFragment != null && dialogFragment.isVisible()) {
                        try {
                            dialogFragment.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    TextView adsInfo = findViewById(R.id.ads_info);
                    // ads_info is used without a null check, so the layout must contain it.
                    adsInfo.setText(context.getString(R.string.ads_info_pro));
                    FrameLayout banner = findViewById(R.id.ad_view_container_main);
                    if (banner != null) {
                        banner.removeAllViews();
                        banner.setVisibility(View.GONE);
                    }

                    // A verified purchase also saves the theme lock hour, just as an earned reward
                    // does.
                    saveThemeLockTime();
                    ViewPager viewPager = findViewById(R.id.main_viewpager);
                    if (viewPager != null) {
                        PagerAdapter adapter = viewPager.getAdapter();
                        if (adapter instanceof MainPagerAdapter) {
                            MainPagerAdapter mainPagerAdapter = (MainPagerAdapter) adapter;
                            Fragment current = mainPagerAdapter.getFragment(viewPager.getCurrentItem());
                            if (current instanceof SettingsFragment) {
                                ((SettingsFragment) current).refreshProState();
                            }
                            // Page index 1 is reloaded only if it is a
                            // NavigationPreferencesFragment that is attached.
                            Fragment nav = mainPagerAdapter.getFragment(1);
                            if (nav instanceof NavigationPreferencesFragment && nav.isAdded()) {
                                ((NavigationPreferencesFragment) nav).reloadAdPreview();
                            }
                        }
                    }
                } else {
                    // Free: restore the free-app text and make the banner container visible; only
                    // the current SettingsFragment is refreshed.
                    TextView adsInfo = findViewById(R.id.ads_info);
                    adsInfo.setText(context.getString(R.string.ads_info_free_app));
                    FrameLayout frameLayout = findViewById(R.id.ad_view_container_main);
                    if (frameLayout != null) {
                        frameLayout.setVisibility(View.VISIBLE);
                    }
                    ViewPager viewPager = findViewById(R.id.main_viewpager);
                    if (viewPager != null) {
                        PagerAdapter adapter = viewPager.getAdapter();
                        if (adapter instanceof MainPagerAdapter) {
                            Fragment current = ((MainPagerAdapter) adapter).getFragment(viewPager.getCurrentItem());
                            if (current instanceof SettingsFragment) {
                                ((SettingsFragment) current).refreshProState();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Returns the manager made in onCreate, or null before onCreate runs.
     */
    public BillingManager getBillingManager() {
        return billingManager;
    }

    /**
     * Shows a ready rewarded ad and records last_millis at show time. The callbacks clear the ad
     * once it is shown, and load a new one after dismissal or a failed show, both only while
     * IconResolver.isEnabled holds. With no ad ready it asks the user to wait and sets
     * showLoadedToast.
     */
    public void showRewardedAd() {
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    if (IconResolver.isEnabled(MainActivity.this)) {
                        loadRewardedAd();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    if (IconResolver.isEnabled(MainActivity.this)) {
                        loadRewardedAd();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    rewardedAd = null;
                }
            });
            rewardedAd.show(MainActivity.this, rewardItem -> onRewardEarned(rewardItem));
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            Calendar valueCal = Calendar.getInstance();
            preferences.edit().putLong("last_millis", valueCal.getTimeInMillis()).apply();
        } else {
            Toast.makeText(this, "Can't load video. Please try again in a few seconds.", Toast.LENGTH_SHORT).show();
            showLoadedToast = true;
        }
    }

    public void setReloadOnTab(boolean reloadOnTab) {
        this.reloadOnTab = reloadOnTab;
    }

    /**
     * Reuses one dialog instance and skips show while it is already added, so repeated calls do
     * not stack dialogs.
     */
    public void showDialogFragment() {
        if (dialogFragment == null) {
            dialogFragment = new ProVersionFragment();
        }
        if (!dialogFragment.isAdded()) {
            dialogFragment.show(getSupportFragmentManager(), "dialog");
        }
    }

    /**
     * Shows an ad only when ads are allowed, one is loaded, and AdHelper.isAdDue approves given
     * the default preferences and 40000. The show time is then written as last_millis to those
     * same preferences.
     */
    public void showInterstitialAd() {
        if (!adsAllowed) {
            return;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (interstitialAd != null
                && AdHelper.isAdDue(preferences, false, 40000)) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    super.onAdDismissedFullScreenContent();
                    // The next interstitial loads only after this one is dismissed or fails to
                    // show.
                    loadInterstitialAd();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError error) {
                    super.onAdFailedToShowFullScreenContent(error);
                    loadInterstitialAd();
                }

                @Override
                public void onAdImpression() {
                    super.onAdImpression();
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    super.onAdShowedFullScreenContent();
                    interstitialAd = null;
                }
            });
            interstitialAd.show(this);
            // Cleared at once as well as in onAdShowedFullScreenContent, so a second call before
            // that callback cannot show the same ad.
            interstitialAd = null;
            Calendar valueCal = Calendar.getInstance();
            preferences.edit().putLong("last_millis", valueCal.getTimeInMillis()).apply();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An accepted 1103 is handled here alone: the parent's branch would open a second dialog and complete again.
        if (requestCode != 1103 || resultCode != RESULT_OK) super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1103 && resultCode == RESULT_OK) {
            try {
                // The progress dialog follows the flexible update download through
                // onInstallStateChanged. Any Exception or Error here, such as a null
                // updateManager, is ignored.
                UpdateProgressDialog progressDialog = new UpdateProgressDialog(MainActivity.this);
                progressDialog.show();
                InstallStateUpdatedListener installStateUpdatedListener = state -> {
                    onInstallStateChanged(progressDialog, state);
                };
                updateManager.registerListener(installStateUpdatedListener);
            } catch (Exception | Error e) {

            }

        }
    }

    @Override
    public void onBackPressed() {
        if (!BackPressHandler.handleBackPressed(this)) {
            // Default back handling unless the handler consumed the press.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The parent's onCreate made the update manager that this activity's 1103 branch listens to.
        updateManager = appUpdateManager;
        // The layout must be set before setupViews, which looks up its views.
        setContentView(R.layout.activity_main);
        MobileAds.initialize(getApplicationContext());
        billingManager = new BillingManager(this, billingListener);
        // Must be assigned before setupViews, which reads switchOn and isReset from it.
        prefs = getSharedPreferences("app", Context.MODE_PRIVATE);
        setupViews();
        // Rewarded ads load only while IconResolver.isEnabled holds.
        if (IconResolver.isEnabled(this)) {
            loadRewardedAd();
        }
    }

    @Override
    public void onDestroy() {
        // The billing connection is ended before the activity is torn down.
        if (billingManager != null) {
            billingManager.endConnection();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Marks the activity as paused for the rewarded-ad toast check, and stops listening for
        // switch broadcasts until the next resume.
        paused = true;
        super.onPause();
        unregisterSwitchReceiver();
    }

    @Override
    protected void onResume() {
        paused = false;
        // Without the accessibility service enabled, WelcomeActivity is opened on top, and this
        // activity still finishes its resume.
        if (!PermissionHelper.isAccessibilityServiceEnabled(this, getPackageName())) {
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
        }
        // Re-registers the switch receiver while the activity is in front; the flag makes the
        // extra unregister do nothing when onPause already ran.
        unregisterSwitchReceiver();
        registerSwitchReceiver();
        refreshSwitchAccessibility();
        super.onResume();
        // Purchases are queried again only after the billing client reported OK, so
        // billingListener gets the current purchase list on each return.
        if (billingManager != null && billingManager.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            billingManager.queryPurchases();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Re-announces the switch each time focus comes back.
        if (hasFocus) {
            refreshSwitchAccessibility();
        }
        super.onWindowFocusChanged(hasFocus);
    }

}
