// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.AdapterStatus: the initialisation
// state of one mediation adapter, as InitializationStatus.getAdapterStatusMap() lists them.
package com.google.android.gms.ads.initialization;

public interface AdapterStatus {
    enum State {
        NOT_READY, READY
    }

    State getInitializationState();
}
