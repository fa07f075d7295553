/*
 * Binds the item_library layout to final fields. The inflate overloads build the tree from
 * R.layout.item_library and delegate to bind, which resolves seven required children under a
 * ConstraintLayout root in a fixed order and fails on the first absent one. Its child IDs match
 * ItemLibraryBeilageBinding one for one. The difference is that cover is bound as
 * FitFolderImageView from com.obnomex.uilib, so the layout's cover view must be of that class or a
 * subclass.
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
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.uilib.FitFolderImageView;

public final class ItemLibraryBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * A FitFolderImageView, not a plain image view; a cover of another class makes bind throw
   * ClassCastException at the cover lookup.
   */
  @NonNull
  public final FitFolderImageView cover;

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

  private ItemLibraryBinding(@NonNull ConstraintLayout rootView, @NonNull FitFolderImageView cover,
      @NonNull FrameLayout coversContainer, @NonNull TextView issueDate,
      @NonNull LinearLayout updatedButtons, @NonNull TextView updatedButtonsDownload,
      @NonNull TextView updatedButtonsOpen, @NonNull FrameLayout updatedLabel) {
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
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches the root itself; attaching is a separate addView when attachToParent
   * is true, which needs a non-null parent.
   */
  @NonNull
  public static ItemLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.cover;
      // The generic result of findChildViewById is cast to FitFolderImageView at this assignment,
      // so a wrong view class fails here, before the null check.
      FitFolderImageView cover = ViewBindings.findChildViewById(rootView, id);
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

      // rootView is cast to ConstraintLayout only here; with a different root class, every lookup
      // may succeed and the call still throws ClassCastException.
      return new ItemLibraryBinding((ConstraintLayout) rootView, cover, coversContainer, issueDate,
          updatedButtons, updatedButtonsDownload, updatedButtonsOpen, updatedLabel);
    }
    // Throws NullPointerException rather than returning null, so callers never receive a binding
    // with absent fields; e.g. a layout without updatedLabel gets an error naming that ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
