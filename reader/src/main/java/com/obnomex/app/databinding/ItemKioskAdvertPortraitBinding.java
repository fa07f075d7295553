/*
 * Gives typed access to the image and name views of the item_kiosk_advert_portrait layout. bind
 * requires advert_image and advert_name under the given root and throws a NullPointerException
 * naming the first absent one; otherwise it casts the root to ConstraintLayout. Field names and
 * ids match the landscape binding, so both expose the same fields.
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

public final class ItemKioskAdvertPortraitBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView advertImage;

  @NonNull
  public final TextView advertName;

  private ItemKioskAdvertPortraitBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView advertImage, @NonNull TextView advertName) {
    this.rootView = rootView;
    this.advertImage = advertImage;
    this.advertName = advertName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Differs from the landscape binding only in the inflated resource; parent supplies layout
    // parameters, and attaching happens below only when attachToParent is true, which then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_kiosk_advert_portrait, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskAdvertPortraitBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id for the error below.
    int id;
    missingId: {
      // Checked first, so a layout missing both views reports advert_image.
      ImageView advertImage = ViewBindings.findChildViewById(rootView, R.id.advert_image);
      if (advertImage == null) {
        id = R.id.advert_image;
        break missingId;
      }

      TextView advertName = ViewBindings.findChildViewById(rootView, R.id.advert_name);
      if (advertName == null) {
        id = R.id.advert_name;
        break missingId;
      }

      // The ConstraintLayout cast runs last, so a wrong root class throws ClassCastException only
      // after both children were found.
      return new ItemKioskAdvertPortraitBinding((ConstraintLayout) rootView, advertImage,
          advertName);
    }
    // id holds advert_image or advert_name, whichever lookup failed first.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
