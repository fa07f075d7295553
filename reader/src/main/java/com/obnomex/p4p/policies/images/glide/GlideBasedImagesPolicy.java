package com.obnomex.p4p.policies.images.glide;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.ViewTarget;
import com.bumptech.glide.signature.EmptySignature;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;
import com.obnomex.p4p.policies.images.ImageLoadingListener;
import com.obnomex.p4p.policies.images.ImagesPolicy;
import com.obnomex.p4plib.R;

import java.io.File;

/**
 * App-wide policy for loading images/thumbnails. Currently based on {@link com.bumptech.glide.Glide}.
 */
public class GlideBasedImagesPolicy extends ImagesPolicy {

    private static final String TAG = "ImageManager";

    public GlideBasedImagesPolicy() {
        // Glide keeps its request on each target view under this resource id instead of the view's
        // plain tag, so app code can still call setTag on the same views.
        ViewTarget.setTagId(R.id.glide_tag);
    }

    /** The cache key for a signature; none (the URL alone) for a null signature. */
    private static Key cacheKey(@Nullable Object cacheSignature) {
        return cacheSignature != null ? new ObjectKey(cacheSignature) : EmptySignature.obtain();
    }

    @Override
    public void fromFile(Activity activity, File file, ImageView view) {
        // A null activity or file ends the call with nothing loaded and the view left as it is.
        if (activity == null || file == null)
            return;
        GlideApp.with(activity)
                .load(file)
                .into(view);
    }

    @Override
    public void loadBitmap(String url, Object signature, BitmapLoadingListener listener) {
        DiskCacheStrategy disk = url.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;
        GlideBitmapTarget bmpTarget = new GlideBitmapTarget(listener, url);
        // The request runs on the application context, so it is not tied to any activity's
        // lifecycle and the target alone decides what happens to the result.
        GlideApp.with(App.get())
                .asBitmap()
                .load(url)
                .signature(new ObjectKey(signature))
                .diskCacheStrategy(disk)
                .into(bmpTarget);
    }


    /**
     * {@link #loadImage(Activity, String, Object, ImageView)}.
     */
    @Override
    public void loadImage(@NonNull String url, @Nullable Object cacheSignature, @Nullable ImageView target) {
        // The url is rechecked despite @NonNull, and a null target also aborts because the context
        // comes from it.
        if (target == null || url == null) // just in case
            return;

        // Taking the context from the view ties the request to the lifecycle of whatever hosts
        // that view.
        final Context context = target.getContext();

        DiskCacheStrategy disk = url.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;
        GlideApp.with(context)
                .load(url)
                .signature(cacheKey(cacheSignature))
                .diskCacheStrategy(disk)
                .into(target);
    }

    @Override
    public void loadImage(Activity activity, @NonNull String url, @Nullable Object cacheSignature, @Nullable ImageView target) {
        if (activity == null || url == null) // just in case
            return;

        DiskCacheStrategy cache = url.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

        GlideApp.with(activity)
                .load(url)
                .signature(cacheKey(cacheSignature))
                .diskCacheStrategy(cache)
                .into(target);
    }

    @Override
    public void loadImage(Activity activity, @NonNull String url, @Nullable Object cacheSignature, @Nullable ImageView target, @DrawableRes int placeholderResId) {
        if (activity == null || url == null) { //just in case
            return;
        }

        DiskCacheStrategy cache = url.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;

        // The same placeholder resource is shown while loading and replaces the image if the load
        // fails.
        GlideApp.with(activity)
                .load(url)
                .signature(cacheKey(cacheSignature))
                .diskCacheStrategy(cache)
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .into(target);
    }

    @Override
    public void loadImage(Activity activity, @NonNull String url, @Nullable Object cacheSignature, @Nullable ImageView target, @DrawableRes int placeholderResId, @Nullable ImageLoadingListener listener) {
        if (activity == null || url == null) {
            return;
        }

        DiskCacheStrategy cache = url.startsWith("pdf://") ? DiskCacheStrategy.NONE : DiskCacheStrategy.ALL;
        // The GlideImageListener wrapper may consume success or failure, and then Glide no longer
        // applies the resource or the error placeholder to the target itself.
        GlideApp.with(activity)
                .load(url)
                .signature(cacheKey(cacheSignature))
                .diskCacheStrategy(cache)
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .listener(new GlideImageListener(listener, target))
                .into(target);
    }
}
