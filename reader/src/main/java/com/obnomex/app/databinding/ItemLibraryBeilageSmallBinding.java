/*
 * Binds the item_library_beilage_small layout. It covers the same seven children as
 * ItemLibraryBeilageBinding plus coversPlaceholder and coversSpacing, nine in all. Either inflate
 * overload inflates R.layout.item_library_beilage_small and hands the root to bind. bind looks up
 * each child by ID beneath a ConstraintLayout root, aborts with NullPointerException at the first
 * absent ID, and otherwise builds a binding whose fields are all final.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemLibraryBeilageSmallBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView cover;

  @NonNull
  public final FrameLayout coversContainer;

  /**
   * Looked up as a FrameLayout just like coversContainer; the two are separate IDs and both must
   * be present.
   */
  @NonNull
  public final FrameLayout coversPlaceholder;

  /**
   * Typed as android.widget.Space; a layout that puts another view class under coversSpacing makes
   * bind throw ClassCastException at that lookup.
   */
  @NonNull
  public final Space coversSpacing;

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

  /**
   * Takes arguments in the same order bind resolves them. Because both lists are positional,
   * adding a child means updating the field, the constructor and the return call together.
   */
  private ItemLibraryBeilageSmallBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView cover, @NonNull FrameLayout coversContainer,
      @NonNull FrameLayout coversPlaceholder, @NonNull Space coversSpacing,
      @NonNull TextView issueDate, @NonNull LinearLayout updatedButtons,
      @NonNull TextView updatedButtonsDownload, @NonNull TextView updatedButtonsOpen,
      @NonNull FrameLayout updatedLabel) {
    this.rootView = rootView;
    this.cover = cover;
    this.coversContainer = coversContainer;
    this.coversPlaceholder = coversPlaceholder;
    this.coversSpacing = coversSpacing;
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
  public static ItemLibraryBeilageSmallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * With attachToParent false, the root is returned detached even if parent is given. With true,
   * parent must be non-null, because addView is called on it directly.
   */
  @NonNull
  public static ItemLibraryBeilageSmallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_beilage_small, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBeilageSmallBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    // Each lookup reassigns id before searching, so the value left in id when the block is broken
    // out of is exactly the absent one; e.g. R.id.coversSpacing when only that child is absent.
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

      id = R.id.coversPlaceholder;
      FrameLayout coversPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (coversPlaceholder == null) {
        break missingId;
      }

      id = R.id.coversSpacing;
      Space coversSpacing = ViewBindings.findChildViewById(rootView, id);
      if (coversSpacing == null) {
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

      return new ItemLibraryBeilageSmallBinding((ConstraintLayout) rootView, cover, coversContainer,
          coversPlaceholder, coversSpacing, issueDate, updatedButtons, updatedButtonsDownload,
          updatedButtonsOpen, updatedLabel);
    }
    // Reachable only through break; the message combines the fixed text with the resource name of
    // the absent ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
