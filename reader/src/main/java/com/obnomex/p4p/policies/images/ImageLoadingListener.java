/*
 * Callback told when an image load into an ImageView succeeds or fails.
 */
package com.obnomex.p4p.policies.images;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public interface ImageLoadingListener {
    boolean imageLoaded(Drawable drawable, ImageView view);

    boolean imageLoadFailed(ImageView view);
}
