/*
 * Bridges Glide request events to an optional ImageLoadingListener for one ImageView; a true
 * return tells Glide the event is handled.
 */
package com.obnomex.p4p.policies.images.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.obnomex.p4p.policies.images.ImageLoadingListener;

final class GlideImageListener implements RequestListener<Drawable> {

    final ImageLoadingListener imageListener;
    final ImageView imageView;

    GlideImageListener(ImageLoadingListener imageListener, ImageView imageView) {
        this.imageListener = imageListener;
        this.imageView = imageView;
    }

    @Override
    public final boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // With no listener, false lets Glide show its error placeholder as usual.
        return imageListener != null && imageListener.imageLoadFailed(imageView);
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        boolean consumed = false;
        if (imageListener != null) {
            // The drawable is set here because a listener returning true stops Glide from setting
            // it on the target; without a listener Glide sets it itself.
            imageView.setImageDrawable(resource);
            consumed = imageListener.imageLoaded(resource, imageView);
        }

        return consumed;
    }
}
