/*
 * Binds the zoomed gallery layout's close button, share button and content container to typed
 * fields. bind checks them in the order close, container, share and throws on the first that is
 * absent, naming its id; both inflate overloads end in bind.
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

public final class ActivityGalleryZoomBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton galleryCloseBtn;

  @NonNull
  public final FrameLayout galleryContainer;

  @NonNull
  public final ImageButton galleryShareBtn;

  private ActivityGalleryZoomBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton galleryCloseBtn, @NonNull FrameLayout galleryContainer,
      @NonNull ImageButton galleryShareBtn) {
    this.rootView = rootView;
    this.galleryCloseBtn = galleryCloseBtn;
    this.galleryContainer = galleryContainer;
    this.galleryShareBtn = galleryShareBtn;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityGalleryZoomBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGalleryZoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so that the returned view is the layout root; a true flag then adds it to
    // parent, which must be non-null.
    View root = inflater.inflate(R.layout.activity_gallery_zoom, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGalleryZoomBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; it is read only after a break, to build the error message.
    int id;
    missingId: {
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

      // With both earlier views present but no share button, this is the id that gets reported.
      id = R.id.gallery_share_btn;
      ImageButton galleryShareBtn = ViewBindings.findChildViewById(rootView, id);
      if (galleryShareBtn == null) {
        break missingId;
      }

      // The root is cast to RelativeLayout, so any other root type throws ClassCastException.
      return new ActivityGalleryZoomBinding((RelativeLayout) rootView, galleryCloseBtn,
          galleryContainer, galleryShareBtn);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
