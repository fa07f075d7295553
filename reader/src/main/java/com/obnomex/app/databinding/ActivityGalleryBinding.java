/*
 * Gives typed access to the gallery layout's close button and content container. inflate creates
 * the layout and passes it to bind, which looks both views up by id and throws on the first id it
 * cannot find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ActivityGalleryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton galleryCloseBtn;

  @NonNull
  public final FrameLayout galleryContainer;

  private ActivityGalleryBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton galleryCloseBtn, @NonNull FrameLayout galleryContainer) {
    this.rootView = rootView;
    this.galleryCloseBtn = galleryCloseBtn;
    this.galleryContainer = galleryContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is added to the parent afterward, so the inflated root, not the parent, is what
    // bind receives.
    View root = inflater.inflate(R.layout.activity_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before each lookup so the exception after the block names the missing
      // view; for example, with the close button found but no container, the message names the
      // gallery_container resource.
      id = R.id.gallery_close_btn;
      ImageButton galleryCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (galleryCloseBtn == null) {
        break missingId;
      }

      id = R.id.gallery_container;
      FrameLayout galleryContainer = ViewBindings.findChildViewById(rootView, id);
      if (galleryContainer == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so a root of another type fails with
      // ClassCastException.
      return new ActivityGalleryBinding((RelativeLayout) rootView, galleryCloseBtn,
          galleryContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
