package com.obnomex.app.tracking;

import android.app.Application;
import android.content.SharedPreferences;

import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.crashes.Crashes;
import com.obnomex.app.FAZApp;
import com.obnomex.p4p.core.App;

/**
 * App Center crash reporting (FAZBaseApp.outputException and the user-issues model report handled
 * errors to Crashes). Started with the app's App Center id; switched by the consent settings like
 * the other trackers.
 */
public class AppCenterTracking {

    private final Application mApp;

    AppCenterTracking(FAZApp app) {
        mApp = app;
    }

    public void start() {
        AppCenter.start(mApp, FAZApp.get().getAppCenterId(), Crashes.class);
        AppCenter.setEnabled(!isTrackingDisabled());
    }

    /**
     * With consent management on, the stored preference decides, and a missing preference counts
     * as disabled. Otherwise the FAZTrackingManager setting applies.
     */
    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            if (prefs.contains(FAZTrackingManager.PREF_APPCENTER_TRACKING_ON)) {
                return !prefs.getBoolean(FAZTrackingManager.PREF_APPCENTER_TRACKING_ON, false);
            }
            return true;
        }
        return FAZTrackingManager.get().isTrackingDisabled();
    }

    /**
     * The preference is written only when consent management is on; an unchanged value does
     * nothing.
     */
    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences prefs = App.get().getDefaultPreferences();
            if (prefs.contains(FAZTrackingManager.PREF_APPCENTER_TRACKING_ON)
                    && disabled == !prefs.getBoolean(FAZTrackingManager.PREF_APPCENTER_TRACKING_ON, false)) {
                return;
            }
            prefs.edit().putBoolean(FAZTrackingManager.PREF_APPCENTER_TRACKING_ON, !disabled).apply();
        }
        AppCenter.setEnabled(!disabled);
    }
}
