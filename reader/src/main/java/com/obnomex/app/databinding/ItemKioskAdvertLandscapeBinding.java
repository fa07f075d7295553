/*
 * Gives typed access to the image and name views of the item_kiosk_advert_landscape layout.
 * inflate creates the layout and passes its root to bind, which requires advert_image and
 * advert_name, throws on the first missing one, and casts the root to ConstraintLayout. It uses
 * the same ids as the portrait binding, so both expose the same fields.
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

public final class ItemKioskAdvertLandscapeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView advertImage;

  @NonNull
  public final TextView advertName;

  private ItemKioskAdvertLandscapeBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemKioskAdvertLandscapeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskAdvertLandscapeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Only the layout resource differs from the portrait binding; attachToRoot stays false so bind
    // receives the new root, and attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.item_kiosk_advert_landscape, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskAdvertLandscapeBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id for the error below.
    int id;
    missingId: {
      // advert_image is checked before advert_name, so with both absent the message names
      // advert_image.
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

      // A root that is not a ConstraintLayout throws ClassCastException here, after both lookups
      // succeed.
      return new ItemKioskAdvertLandscapeBinding((ConstraintLayout) rootView, advertImage,
          advertName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
