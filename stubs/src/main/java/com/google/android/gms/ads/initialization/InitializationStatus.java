// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus: what
// MobileAds.initialize reports, the state of each mediation adapter by class name.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
