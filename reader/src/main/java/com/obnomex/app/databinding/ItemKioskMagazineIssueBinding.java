/*
 * Binds the item_kiosk_magazine_issue layout, whose FrameLayout root doubles as the
 * magazineCoversContainer field. bind resolves magazineCoverContainer by ID, wraps the
 * magazineCoverProgress view in an ItemIssueDownloadingOverlayBinding, and builds the unchanging
 * binding. ItemKioskIssueBinding.bind calls it for its beilageIssue child.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemKioskMagazineIssueBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ConstraintLayout magazineCoverContainer;

  /**
   * A nested binding for the magazineCoverProgress view, not the view itself.
   */
  @NonNull
  public final ItemIssueDownloadingOverlayBinding magazineCoverProgress;

  @NonNull
  public final FrameLayout magazineCoversContainer;

  private ItemKioskMagazineIssueBinding(@NonNull FrameLayout rootView,
      @NonNull ConstraintLayout magazineCoverContainer,
      @NonNull ItemIssueDownloadingOverlayBinding magazineCoverProgress,
      @NonNull FrameLayout magazineCoversContainer) {
    this.rootView = rootView;
    this.magazineCoverContainer = magazineCoverContainer;
    this.magazineCoverProgress = magazineCoverProgress;
    this.magazineCoversContainer = magazineCoversContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_magazine_issue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskMagazineIssueBinding bind(@NonNull View rootView) {
    // Looks up each required child in turn; the first one missing is reported by its ID.
    int id;
    missingId: {
      id = R.id.magazineCoverContainer;
      ConstraintLayout magazineCoverContainer = ViewBindings.findChildViewById(rootView, id);
      if (magazineCoverContainer == null) {
        break missingId;
      }

      id = R.id.magazineCoverProgress;
      View magazineCoverProgress = ViewBindings.findChildViewById(rootView, id);
      if (magazineCoverProgress == null) {
        break missingId;
      }
      // Any exception thrown inside ItemIssueDownloadingOverlayBinding.bind propagates unchanged,
      // so failures in the overlay subtree are not reported through this method's missing-ID
      // message.
      ItemIssueDownloadingOverlayBinding magazineCoverProgressBinding = ItemIssueDownloadingOverlayBinding.bind(magazineCoverProgress);

      // Not looked up: the root itself fills this role, so magazineCoversContainer and getRoot()
      // return the same object. The root must be a FrameLayout, or the cast throws
      // ClassCastException.
      FrameLayout magazineCoversContainer = (FrameLayout) rootView;

      return new ItemKioskMagazineIssueBinding((FrameLayout) rootView, magazineCoverContainer,
          magazineCoverProgressBinding, magazineCoversContainer);
    }
    // id still holds whichever of the two looked-up IDs was absent; the root-derived field can
    // never trigger this path.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
