// Stand-in for Google Mobile Ads' com.google.android.gms.ads.admanager.AdManagerAdView: an Ad Manager banner
// view. loadAd "succeeds" asynchronously on the main looper: the view shows a plain placeholder text and tells
// its AdListener onAdLoaded(); no network. A destroyed view loads nothing.
package com.google.android.gms.ads.admanager;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * loadAd ignores the request and never fails; the stored app event listener is never called, and
 * destroy makes later loads and any pending one do nothing.
 */
public class AdManagerAdView extends FrameLayout {
    private AdListener adListener;
    private AppEventListener appEventListener;
    private String adUnitId;
    private AdSize[] adSizes;
    private boolean manualImpressionsEnabled;
    private boolean loading;
    private boolean destroyed;

    public AdManagerAdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setAppEventListener(AppEventListener appEventListener) {
        this.appEventListener = appEventListener;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        this.adSizes = adSizes;
        requestLayout();
    }

    public AdSize getAdSize() {
        return adSizes != null && adSizes.length > 0 ? adSizes[0] : null;
    }

    public void setManualImpressionsEnabled(boolean manualImpressionsEnabled) {
        this.manualImpressionsEnabled = manualImpressionsEnabled;
    }

    public boolean isLoading() {
        return loading;
    }

    public void loadAd(AdManagerAdRequest adRequest) {
        if (destroyed) {
            return;
        }
        loading = true;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || !loading) {
                return;
            }
            removeAllViews();
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Test ad " + getAdSize());
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            loading = false;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    /**
     * Only logs, where the real view reports the impression.
     */
    public void recordManualImpression() {
        if (manualImpressionsEnabled) {
            Log.d("AdManagerAdView", "manual impression (stand-in) " + adUnitId);
        }
    }

    /**
     * Does nothing here; the real view pauses its extra processing.
     */
    public void pause() {
    }

    public void destroy() {
        destroyed = true;
        loading = false;
        removeAllViews();
    }
}
