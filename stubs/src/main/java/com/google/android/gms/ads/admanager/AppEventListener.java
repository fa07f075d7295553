// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AppEventListener: receives the app events
// (name, info) an Ad Manager creative sends. The stand-in's placeholder ads send none.
package com.google.android.gms.ads.admanager;

public interface AppEventListener {
    void onAppEvent(String name, String info);
}
