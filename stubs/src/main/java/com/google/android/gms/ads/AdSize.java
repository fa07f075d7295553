// Stand-in for Google Mobile Ads' com.google.android.gms.ads.AdSize: a banner size in dp. The anchored adaptive
// size is the given width with a plain 50 dp height (INVALID for a width below 1). Sizes of equal width and
// height are equal.
package com.google.android.gms.ads;

import android.content.Context;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);
    public static final AdSize INVALID = new AdSize(0, 0);

    final int width;
    final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        if (width < 1) {
            return INVALID;
        }
        return new AdSize(width, 50);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AdSize)) {
            return false;
        }
        AdSize other = (AdSize) o;
        return width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
