package com.obnomex.p4p.policies.images;

import android.app.Activity;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

/**
 * App-wide policy for loading images/thumbnails.
 */
public abstract class ImagesPolicy {

    private static final String TAG = "P4PLib2";

    /**
     * Creates an empty ImagePolicy.
     */
    public ImagesPolicy() {
    }

    /**
     * Loads the image for the given url into the given view.
     *
     * @see #loadImage(Activity, String, Object, ImageView, int)
     */
    public abstract void loadImage(@NonNull String url,
                                   @Nullable Object cacheSignature,
                                   @Nullable ImageView target);

    /**
     * Loads the image for the given url into the given view.
     *
     * @see #loadImage(Activity, String, Object, ImageView, int)
     */
    public abstract void loadImage(Activity context,
                                   @NonNull String url,
                                   @Nullable Object cacheSignature,
                                   @Nullable ImageView target);

    /**
     * Loads the image for the given url into the given view, showing the placeholder while loading and on error.
     */
    public abstract void loadImage(Activity context,
                                   @NonNull String url,
                                   @Nullable Object cacheSignature,
                                   @Nullable ImageView target,
                                   @DrawableRes int placeholderResId);

    /**
     * Loads the image for the given url into the given view, showing the placeholder while loading and on error,
     * and reports the result to the listener.
     *
     * @see #loadImage(Activity, String, Object, ImageView, int)
     */
    public abstract void loadImage(Activity context,
                                   @NonNull String url,
                                   @Nullable Object cacheSignature,
                                   @Nullable ImageView target,
                                   @DrawableRes int placeholderResId,
                                   @Nullable ImageLoadingListener listener);

    /**
     * Loads a local file into the view. The Glide implementation does nothing when the activity or
     * file is null.
     */
    public abstract void fromFile(Activity context,
                                  File file,
                                  ImageView view);

    /**
     * Loads the url as a bitmap that is not bound to any view and reports it to the listener, with
     * the url as id. The signature is part of the cache key, so a new signature for the same url
     * forces a fresh load instead of a cache hit.
     */
    public abstract void loadBitmap(String url, Object signature,
                                    BitmapLoadingListener listener);
}
