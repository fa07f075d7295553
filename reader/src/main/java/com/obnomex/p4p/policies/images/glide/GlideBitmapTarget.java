/*
 * Glide target that sends the bitmap results for one url to a BitmapLoadingListener and stores
 * Glide's request in that listener's tag for the url rather than in the target.
 */
package com.obnomex.p4p.policies.images.glide;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.obnomex.p4p.policies.images.BitmapLoadingListener;

final class GlideBitmapTarget implements Target<Bitmap> {

    final BitmapLoadingListener listener;
    final String url;

    GlideBitmapTarget(BitmapLoadingListener listener, String url) {
        this.listener = listener;
        this.url = url;
    }

    @Nullable
    @Override
    public Request getRequest() {
        return (Request) listener.getTag(url);
    }

    @Override
    public void getSize(@NonNull SizeReadyCallback cb) {
        // Reporting SIZE_ORIGINAL right away asks Glide to decode at the source's full size, with
        // no downsampling.
        cb.onSizeReady(SIZE_ORIGINAL, SIZE_ORIGINAL);
    }

    @Override
    public void onLoadCleared(@Nullable Drawable placeholder) {
        // A cleared load is reported as a null bitmap, telling the listener to drop the bitmap it
        // was given earlier.
        listener.bitmapLoaded(url, null);
    }

    @Override
    public void onLoadFailed(@Nullable Drawable errorDrawable) {
        listener.bitmapLoadFailed(url);
    }

    @Override
    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
        listener.bitmapLoaded(url, resource);
    }

    @Override
    public void removeCallback(@NonNull SizeReadyCallback cb) {

    }

    @Override
    public void setRequest(@Nullable Request request) {
        listener.setTag(url, request);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onLoadStarted(@Nullable Drawable placeholder) {

    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }
}
