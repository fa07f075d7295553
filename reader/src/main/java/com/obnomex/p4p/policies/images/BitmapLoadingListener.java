/*
 * Callback for bitmap loads keyed by id, which also holds one tag object per id.
 */
package com.obnomex.p4p.policies.images;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;

public interface BitmapLoadingListener {
    boolean bitmapLoaded(String id, Bitmap bitmap);

    boolean bitmapLoadFailed(String id);

    void setTag(String id, Object tag);

    @Nullable
    Object getTag(String id);
}
