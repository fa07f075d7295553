/*
 * Wires the app to the Adjust SDK. The constructor creates the SDK and registers lifecycle
 * callbacks that forward resume and pause, and start() then enables or disables it from the
 * tracking setting. Event tokens are looked up in an adjustTags JSON setting by edition group and
 * product. Whether tracking is on comes from a stored preference when consent handling is active;
 * otherwise FAZTrackingManager decides.
 */
package com.obnomex.app.tracking;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.obnomex.app.policies.FAZUserIssuesPolicy;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.BundleProduct;
import com.obnomex.p4p.model.Group;

import org.json.JSONObject;

public class AdjustTrackingManager {

    private static final String DBG_TAG = "AdjustTrackingManager";
    private static final boolean DBG = false;


    /**
     * Forwards activity resume and pause to Adjust, which uses them for sessions; the other
     * callbacks do nothing.
     */
    private static final class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

        @Override
        public final void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public final void onActivityStarted(@NonNull Activity activity) {
        }

        @Override
        public final void onActivityResumed(@NonNull Activity activity) {
            Adjust.onResume();
        }

        @Override
        public final void onActivityPaused(@NonNull Activity activity) {
            Adjust.onPause();
        }

        @Override
        public final void onActivityStopped(@NonNull Activity activity) {
        }

        @Override
        public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        }

        @Override
        public final void onActivityDestroyed(@NonNull Activity activity) {
        }
    }

    /**
     * The parsed adjustTags setting, null until it has parsed.
     */
    private static JSONObject adjustTags = null;

    /**
     * Reads tags[groupKey][productKey]["completed"]. For example, a non-bundle product with period
     * 12 in a group where isFAS holds reads tags["FAS"][its product id]["completed"]. Any missing
     * level gives null.
     */
    static String getCompletedTag(Group g, AboProduct p) {
        if (p == null || g == null) return null;

        JSONObject tagsByPlusOrBundle = getAdjustTags();
        if (tagsByPlusOrBundle == null) return null;
        JSONObject tagsByGroup;
        // The bundle check comes first, so a bundle product uses KOMBI whatever its group. A group
        // that no check matches gives null.
        if (p instanceof BundleProduct) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("KOMBI");
        } else if (FAZUserIssuesPolicy.isFAZ(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("FAZ");
        } else if (FAZUserIssuesPolicy.isFAS(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("FAS");
        } else if (FAZUserIssuesPolicy.isWOCHE(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("WOCHE");
        } else {
            tagsByGroup = null;
        }
        if (tagsByGroup == null) return null;

        String productId = p.getProductId();
        // Period 1 uses the SINGLE entry and any other period the entry under the product id.
        // optString returns an empty string when the key is missing, which trackEvent treats as no
        // token.
        JSONObject tagsByProduct = tagsByGroup.optJSONObject(p.getSubscribtionPeriod() == 1 ? "SINGLE" : productId);
        if (tagsByProduct == null) return null;

        return tagsByProduct.optString("completed");
    }

    /**
     * Same lookup as getCompletedTag, reading "start" instead.
     */
    static String getStartTag(Group g, AboProduct p) {
        if (p == null || g == null) return null;

        JSONObject tagsByPlusOrBundle = getAdjustTags();
        if (tagsByPlusOrBundle == null) return null;
        JSONObject tagsByGroup;
        if (p instanceof BundleProduct) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("KOMBI");
        } else if (FAZUserIssuesPolicy.isFAZ(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("FAZ");
        } else if (FAZUserIssuesPolicy.isFAS(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("FAS");
        } else if (FAZUserIssuesPolicy.isWOCHE(g)) {
            tagsByGroup = tagsByPlusOrBundle.optJSONObject("WOCHE");
        } else {
            tagsByGroup = null;
        }
        if (tagsByGroup == null) return null;

        String productId = p.getProductId();
        JSONObject tagsByProduct = tagsByGroup.optJSONObject(p.getSubscribtionPeriod() == 1 ? "SINGLE" : productId);
        if (tagsByProduct == null) return null;

        return tagsByProduct.optString("start");
    }

    /**
     * Parsed once. If reading or parsing throws, the cache stays null and each later call tries
     * again.
     */
    private static JSONObject getAdjustTags() {
        if (adjustTags == null) {
            try {
                String str = App.get().getState().getP4PAppData().getSettings().getSetting("adjustTags", null);
                adjustTags = new JSONObject(str);
            } catch (Throwable e) {
                adjustTags = null;
            }
        }
        return adjustTags;
    }


    AdjustTrackingManager(Application a) {
        String appToken = "YOUR_ADJUST_APP_TOKEN";
        String environment = AdjustConfig.ENVIRONMENT_PRODUCTION;
        AdjustConfig config = new AdjustConfig(a, appToken, environment);

        config.setLogLevel(LogLevel.ERROR);
        config.setAppSecret(0L, 0L, 0L, 0L, 0L);
        // The SDK is created before the lifecycle listener is registered, so no resume or pause
        // reaches it before setup.
        Adjust.onCreate(config);

        a.registerActivityLifecycleCallbacks(new ActivityLifecycleListener());
    }


    public void start() {

        // The SDK's enabled state follows isTrackingDisabled at this point.
        Adjust.setEnabled(!isTrackingDisabled());
    }


    public void onNewIntent(Activity a, Intent i) {
        // Passes the intent's data URI to Adjust as an opened link; intents without data are
        // skipped.
        if (i == null || a == null) return;
        Uri uri = null;
        if ((uri = i.getData()) != null) {
            Adjust.appWillOpenUrl(uri, a.getApplicationContext());
        }
    }

    /**
     * Sends the event with the given Adjust token. A missing token (no tag configured for the
     * group or product) sends nothing.
     */
    public void trackEvent(String eventToken) {
        if (TextUtils.isEmpty(eventToken)) return;
        Adjust.trackEvent(new AdjustEvent(eventToken));
    }

    /**
     * Like trackEvent, with the purchase's price and currency as the event's revenue.
     */
    public void trackRevenue(String eventToken, double revenue, String currency) {
        if (TextUtils.isEmpty(eventToken)) return;
        AdjustEvent event = new AdjustEvent(eventToken);
        event.setRevenue(revenue, currency);
        Adjust.trackEvent(event);
    }

    public boolean isTrackingDisabled() {
        // With consent handling active, the stored preference decides, and a missing preference
        // counts as disabled.
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            if (prefs.contains("prefADOBETrackingOn")) {
                return !prefs.getBoolean("prefADOBETrackingOn", false);
            }
            return true;
        }
        return FAZTrackingManager.get().isTrackingDisabled();
    }

    public void setTrackingDisabled(boolean disabled) {
        // With consent handling active, the preference stores the opposite of disabled, and if it
        // already holds the requested state the method returns without touching the SDK. For
        // example, disabled=false with a stored true returns early, while disabled=true with a
        // stored true writes false and disables Adjust. Without consent handling nothing is stored
        // and the SDK is switched directly.
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            SharedPreferences.Editor editor = prefs.edit();
            if (!prefs.contains("prefADOBETrackingOn")) {
                editor.putBoolean("prefADOBETrackingOn", !disabled).apply();
            } else {
                if (disabled == !prefs.getBoolean("prefADOBETrackingOn", false)) {
                    return;
                }
                editor.putBoolean("prefADOBETrackingOn", !disabled).apply();
            }
        }
        if (disabled) {
            Adjust.setEnabled(false);
        } else {
            Adjust.setEnabled(true);
        }
    }
}
