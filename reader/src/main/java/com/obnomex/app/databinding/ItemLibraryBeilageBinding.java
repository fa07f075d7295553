/*
 * Binds the item_library_beilage layout. Either inflate overload builds the tree from
 * R.layout.item_library_beilage and passes it to bind, which finds seven required children by ID
 * under a ConstraintLayout root and stores them in final fields. The cover image here is a plain
 * AppCompatImageView, while ItemLibraryBinding binds the same cover ID as a FitFolderImageView, so
 * each layout must declare the class its binding expects. A layout lacking any of the seven IDs
 * makes bind throw NullPointerException naming the first absent one in lookup order.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemLibraryBeilageBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed as AppCompatImageView; if the cover view in the layout is of another class, bind fails
   * with ClassCastException at the cover lookup rather than with the missing-ID error.
   */
  @NonNull
  public final AppCompatImageView cover;

  @NonNull
  public final FrameLayout coversContainer;

  @NonNull
  public final TextView issueDate;

  @NonNull
  public final LinearLayout updatedButtons;

  @NonNull
  public final TextView updatedButtonsDownload;

  @NonNull
  public final TextView updatedButtonsOpen;

  @NonNull
  public final FrameLayout updatedLabel;

  private ItemLibraryBeilageBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cover, @NonNull FrameLayout coversContainer,
      @NonNull TextView issueDate, @NonNull LinearLayout updatedButtons,
      @NonNull TextView updatedButtonsDownload, @NonNull TextView updatedButtonsOpen,
      @NonNull FrameLayout updatedLabel) {
    this.rootView = rootView;
    this.cover = cover;
    this.coversContainer = coversContainer;
    this.issueDate = issueDate;
    this.updatedButtons = updatedButtons;
    this.updatedButtonsDownload = updatedButtonsDownload;
    this.updatedButtonsOpen = updatedButtonsOpen;
    this.updatedLabel = updatedLabel;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryBeilageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent supplies layout parameters during inflation but is attached to only when attachToParent
   * is true. In that case it must be non-null, or addView throws NullPointerException.
   */
  @NonNull
  public static ItemLibraryBeilageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_beilage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBeilageBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    // Lookups run in a fixed order, cover first and updatedLabel last; with both cover and
    // updatedLabel absent, only R.id.cover is reported.
    missingId: {
      id = R.id.cover;
      AppCompatImageView cover = ViewBindings.findChildViewById(rootView, id);
      if (cover == null) {
        break missingId;
      }

      id = R.id.coversContainer;
      FrameLayout coversContainer = ViewBindings.findChildViewById(rootView, id);
      if (coversContainer == null) {
        break missingId;
      }

      id = R.id.issueDate;
      TextView issueDate = ViewBindings.findChildViewById(rootView, id);
      if (issueDate == null) {
        break missingId;
      }

      id = R.id.updatedButtons;
      LinearLayout updatedButtons = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtons == null) {
        break missingId;
      }

      id = R.id.updatedButtonsDownload;
      TextView updatedButtonsDownload = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtonsDownload == null) {
        break missingId;
      }

      id = R.id.updatedButtonsOpen;
      TextView updatedButtonsOpen = ViewBindings.findChildViewById(rootView, id);
      if (updatedButtonsOpen == null) {
        break missingId;
      }

      id = R.id.updatedLabel;
      FrameLayout updatedLabel = ViewBindings.findChildViewById(rootView, id);
      if (updatedLabel == null) {
        break missingId;
      }

      // The root cast is done here, after all lookups, so a root that is not a ConstraintLayout is
      // detected only once every child has been found.
      return new ItemLibraryBeilageBinding((ConstraintLayout) rootView, cover, coversContainer,
          issueDate, updatedButtons, updatedButtonsDownload, updatedButtonsOpen, updatedLabel);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
