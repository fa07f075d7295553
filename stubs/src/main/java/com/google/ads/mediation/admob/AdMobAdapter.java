// Stand-in for Google Mobile Ads' com.google.ads.mediation.admob.AdMobAdapter: the reader only names the class,
// as the key of the network extras it adds to an ad request.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
