// Stand-in for Google Mobile Ads' com.google.android.gms.ads.LoadAdError: the error of a failed ad load. The
// stand-in loads never fail, so only a test creates one.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
