/*
 * Adjusts the base network policy so downloads use mobile data only while a stored preference
 * allows it. A session start posts the network type when it differs from the last one reported.
 */
package com.obnomex.app.policies;

import com.obnomex.app.FAZApp;
import com.obnomex.events.EV;
import com.obnomex.p4p.policies.network.NetworkPolicy;

public class FAZNetworkPolicy extends NetworkPolicy {

    @Override
    public boolean hasNetworkForDownload() {
        // NONE blocks downloads, MOBILE follows the preference, and every other network type
        // allows them.
        switch (getActiveNetwork()) {
            default:
                return true;
            case NONE:
                return false;
            case MOBILE:
                return getSettingMobileNetworkOn();
        }
    }

    @Override
    public void onAppSessionStarted() {
        super.onAppSessionStarted();

        try {
            NETWORK newNet = getActiveNetwork();
            // Posts only when the type differs from the last reported one; any failure is ignored.
            if (newNet != mLastReportedNetwork) {
                mLastReportedNetwork = newNet;
                EV.post("evNetworkMonitorStatusUpdate", newNet);
            }
        } catch (Throwable t) {
        }
    }

    public void setSettingMobileNetwork(boolean useMobileNetwork) {
        // commit() writes the value before fireNetworkStatusUpdate runs.
        FAZApp.get().getPreferences("prefs").edit().putBoolean("prefMobileNetworkOn", useMobileNetwork).commit();
        fireNetworkStatusUpdate();
    }

    public boolean getSettingMobileNetworkOn() {
        // Defaults to true when nothing is stored.
        return FAZApp.get().getPreferences("prefs").getBoolean("prefMobileNetworkOn", true);
    }
}
