/*
 * Keeps the analytics TrackingManager switched on or off by the same rule as the IVW tracking.
 * With consent handling on, the stored prefP4PANALYTICSTrackingOn preference decides and a missing
 * value counts as off; otherwise FAZTrackingManager's setting applies. start, also called from
 * onAppCreated, applies that state once. setTrackingDisabled stores a change and applies it
 * directly.
 */
package com.obnomex.app.tracking;

import android.content.SharedPreferences;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.core.App;

public class P4PAnalyticsTrackingManager {
    P4PAnalyticsTrackingManager() {
    }

    public boolean isTrackingDisabled() {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences preferences = App.get().getDefaultPreferences();
            if (preferences.contains("prefP4PANALYTICSTrackingOn")) {
                return !preferences.getBoolean("prefP4PANALYTICSTrackingOn", false);
            } else {
                return true;
            }
        } else {
            return FAZTrackingManager.get().isTrackingDisabled();
        }
    }

    public void onAppCreated() {
        start();
    }

    public void setTrackingDisabled(boolean disabled) {
        if (ConsentManager.get().isConsentEnabled()) {
            final SharedPreferences preferences = App.get().getDefaultPreferences();
            SharedPreferences.Editor editor = preferences.edit();
            if (preferences.contains("prefP4PANALYTICSTrackingOn")) {
                // The stored value already matches, so TrackingManager is left as it is.
                if (disabled == !preferences.getBoolean("prefP4PANALYTICSTrackingOn", false)) {
                    return;
                }
                editor.putBoolean("prefP4PANALYTICSTrackingOn", !disabled).apply();
            } else {
                editor.putBoolean("prefP4PANALYTICSTrackingOn", !disabled).apply();
            }
        }
        // Also reached when consent handling is off, where nothing is stored but TrackingManager
        // is still switched.
        if (disabled) {
            TrackingManager.get().disableTracking();
        } else {
            TrackingManager.get().enableTracking();
        }
    }

    public void start() {
        // Skipped when no TrackingManager instance exists yet.
        if (TrackingManager.get() != null) {
            if (isTrackingDisabled()) {
                TrackingManager.get().disableTracking();
            } else {
                TrackingManager.get().enableTracking();
            }
        }
    }
}
