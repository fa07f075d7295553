/*
 * Binds the item_session_device layout, whose root is a ConstraintLayout, to two ImageViews and a
 * TextView: a delete button, a device image and a description. Either inflate overload produces
 * the root view and hands it to bind. bind resolves the three children by id and returns the
 * filled object, or throws NullPointerException naming the first id it could not find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionDeviceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView sessionDeleteButton;

  @NonNull
  public final TextView sessionDeviceDescription;

  @NonNull
  public final ImageView sessionDeviceImage;

  private ItemSessionDeviceBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView sessionDeleteButton, @NonNull TextView sessionDeviceDescription,
      @NonNull ImageView sessionDeviceImage) {
    this.rootView = rootView;
    this.sessionDeleteButton = sessionDeleteButton;
    this.sessionDeviceDescription = sessionDeviceDescription;
    this.sessionDeviceImage = sessionDeviceImage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here. When attachToParent is true, the root is added afterwards with
    // addView, which requires a non-null parent.
    View root = inflater.inflate(R.layout.item_session_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionDeviceBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      // Lookups run in field order: delete button, then description, then image. The first one
      // that returns null decides which id goes into the exception message.
      id = R.id.session_delete_button;
      ImageView sessionDeleteButton = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeleteButton == null) {
        break missingId;
      }

      id = R.id.session_device_description;
      TextView sessionDeviceDescription = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeviceDescription == null) {
        break missingId;
      }

      id = R.id.session_device_image;
      ImageView sessionDeviceImage = ViewBindings.findChildViewById(rootView, id);
      if (sessionDeviceImage == null) {
        break missingId;
      }

      // Every reference passed in has been null-checked above, so the @NonNull fields hold. The
      // cast assumes the layout root is a ConstraintLayout.
      return new ItemSessionDeviceBinding((ConstraintLayout) rootView, sessionDeleteButton,
          sessionDeviceDescription, sessionDeviceImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
