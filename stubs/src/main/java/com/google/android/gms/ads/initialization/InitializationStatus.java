// Stand-in for Google Mobile Ads' com.google.android.gms.ads.initialization.InitializationStatus. The navbar app
// only receives it; it has no members here.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
