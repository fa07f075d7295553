/*
 * Tracks the device's connectivity and reports it as a NETWORK value on the event bus. Between
 * onAppSessionStarted and onAppSessionEnded the object is registered for the connectivity
 * broadcast. On each broadcast, onReceive skips transitional states, reads the active network
 * again through getActiveNetwork, and posts "evNetworkMonitorStatusUpdate" only when the result
 * differs from mLastReportedNetwork. fireNetworkStatusUpdate posts the current value on demand
 * without touching that field. getDeviceNetworkCapabilities lists the types of all networks the
 * system knows, and adds MOBILE when telephony reports a GSM or CDMA phone.
 */
package com.obnomex.p4p.policies.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;

import java.util.HashSet;
import java.util.Set;

public class NetworkPolicy extends BroadcastReceiver {
    private static final String TAG = "NetworkMonitor";

    /**
     * Coarse transport kinds: NONE means no connected active network, and OTHER covers any type
     * not mapped to one of the four named transports.
     */
    public enum NETWORK {
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,

        OTHER
    }

    /**
     * Last value posted by onReceive. It starts at NONE, so a first broadcast that still finds no
     * network posts nothing. fireNetworkStatusUpdate leaves it unchanged.
     */
    protected NETWORK mLastReportedNetwork = NETWORK.NONE;

    /**
     * Each constant maps to its own name, the same text that name() gives.
     */
    public static String networkToString(NETWORK network){
        switch (network){
            case WIFI:
                return "WIFI";
            case MOBILE:
                return "MOBILE";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
                return "OTHER";
            case ETHERNET:
                return "ETHERNET";
            case NONE:
                return "NONE";

            default:
                break;
        }

        return "OTHER";
    }

    /**
     * The service is looked up from the application context on every call; it is not cached.
     */
    protected ConnectivityManager cm() {
        return (ConnectivityManager) App.get().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private IntentFilter getBroadcastIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    /**
     * Connection state is checked before type, so a null or not-connected info gives NONE whatever
     * its type. A connected type outside the four mapped ones, such as a VPN, gives OTHER.
     */
    private NETWORK getNetworkShortStatus(NetworkInfo info) {
        if (info == null || !info.isConnected())
            return NETWORK.NONE;

        if(info.getType() == ConnectivityManager.TYPE_ETHERNET){
            return NETWORK.ETHERNET;
        }

        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return NETWORK.WIFI;

        if (info.getType() == ConnectivityManager.TYPE_BLUETOOTH)
            return NETWORK.BLUETOOTH;

        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
            return NETWORK.MOBILE;

        return NETWORK.OTHER;
    }

    /**
     * Posts the current active network unconditionally, even when it equals the last value
     * onReceive reported.
     */
    public void fireNetworkStatusUpdate() {
        EV.post("evNetworkMonitorStatusUpdate", this.getActiveNetwork());
    }

    /**
     * The system is queried again on each call, so two calls can differ if connectivity changes
     * between them.
     */
    public NETWORK getActiveNetwork() {
        return getNetworkShortStatus(cm().getActiveNetworkInfo());
    }

    /**
     * Each type is added once because the result is a set, and all unmapped types collapse into a
     * single OTHER entry.
     */
    public Set<NETWORK> getDeviceNetworkCapabilities(){
        ConnectivityManager mCM = cm();
        Set<NETWORK> items = new HashSet<NETWORK>();

        // collect the types of all networks currently known to the system
        Network[] networks = mCM.getAllNetworks();
        // When the system lists no networks, the empty set is returned and the telephony check
        // below is not run.
        if(networks != null && networks.length != 0){

            for(int i = 0; i < networks.length; i++){
                NetworkInfo nInfo;
                int type;

                nInfo = mCM.getNetworkInfo(networks[i]);
                // A network can vanish between listing and lookup; its info is then null and it is
                // skipped.
                if (nInfo == null)
                    continue;
                type = nInfo.getType();

                switch (type){
                    case ConnectivityManager.TYPE_WIFI:
                        items.add(NETWORK.WIFI);
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                        items.add(NETWORK.MOBILE);
                        break;
                    case ConnectivityManager.TYPE_BLUETOOTH:
                        items.add(NETWORK.BLUETOOTH);
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        items.add(NETWORK.ETHERNET);
                        break;

                    default:
                        items.add(NETWORK.OTHER);
                }
            }

            // no mobile network listed: check whether the device has telephony
            if( ! items.contains(NETWORK.MOBILE)){
                // Any failure here, such as a missing telephony service, leaves the set as
                // collected so far.
                try{
                    TelephonyManager tManager = (TelephonyManager) App.get().getSystemService(Context.TELEPHONY_SERVICE);
                    int phoneType = tManager.getPhoneType();
                    if (phoneType == TelephonyManager.PHONE_TYPE_CDMA || phoneType == TelephonyManager.PHONE_TYPE_GSM) {
                        //has mobile/cellular network capability
                        items.add(NETWORK.MOBILE);
                    }

                }catch (Throwable tt){
                    // the telephony check is optional
                }

            }
        }

        return items;
    }

    /**
     * These three checks all reduce to "active network is not NONE", so any connected type, MOBILE
     * included, satisfies each of them.
     */
    public boolean hasActiveNetwork() {
        return getActiveNetwork() != NETWORK.NONE;
    }

    public boolean hasNetworkForDownload() {
        return getActiveNetwork() != NETWORK.NONE;
    }

    public boolean hasNetworkForInit() {
        return hasActiveNetwork();
    }

    /**
     * Must follow onAppSessionStarted, because Android throws when asked to unregister a receiver
     * that is not registered.
     */
    public void onAppSessionEnded() {
        App.get().unregisterReceiver(this);
    }

    /**
     * Registers on the application context for the connectivity action, the only action onReceive
     * accepts.
     */
    public void onAppSessionStarted() {
        App.get().registerReceiver(this, getBroadcastIntentFilter());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            // Broadcasts with any other action are logged and ignored.
            if (!intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                App.log(TAG, "Invalid broadcast received: " + intent.getAction());
                return;
            }

            NetworkInfo next = cm().getActiveNetworkInfo();

            // Failover and transitional states (connecting, disconnecting, suspended, unknown)
            // land in this empty branch, so nothing is posted until the network settles.
            if (next != null
                    && (next.isFailover()
                    || next.getState() == NetworkInfo.State.DISCONNECTING
                    || next.getState() == NetworkInfo.State.CONNECTING
                    || next.getState() == NetworkInfo.State.UNKNOWN
                    || next.getState() == NetworkInfo.State.SUSPENDED)) {
            } else if (next == null
                    || next.isConnected()
                    || next.getState() == NetworkInfo.State.DISCONNECTED
                    || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                // The active network is read again rather than reusing next, and a null next maps
                // to NONE.
                NETWORK n = this.getActiveNetwork();

                // Only changes are posted. For example, a switch from WIFI to MOBILE posts MOBILE,
                // while a second broadcast still on MOBILE is only logged.
                if (n != mLastReportedNetwork) {
                    mLastReportedNetwork = n;
                    App.logf(TAG, "NETWORK_STATUS_UPDATE: "+networkToString(n));
                    EV.post("evNetworkMonitorStatusUpdate", n);
                } else {
                    App.logf(TAG, "NETWORK_STATUS_UPDATE(NOT REPORTED): "+networkToString(n));
                }
            }
        } catch (Throwable t) {
            // Any exception, including one from a null action, is logged here so that it does not
            // escape the receiver.
            App.log(TAG, "Error handling nm broadcast", t);
        }
    }
}
