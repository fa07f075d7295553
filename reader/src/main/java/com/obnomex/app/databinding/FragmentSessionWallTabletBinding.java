/*
 * Gives typed access to the fifteen required views of the fragment_session_wall_tablet layout. Of
 * these, fourteen are plain views and sessionDetails is an included section wrapped in an
 * ItemSessionDetailsBinding. inflate reads the layout, optionally attaches it to a parent and then
 * calls bind. bind resolves every id in a fixed order, stops at the first one it cannot find, and
 * otherwise passes all references to the private constructor. Once built, the binding never
 * changes: each field is final and points at the views of the tree it was bound to.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSessionWallTabletBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button allSessionsButton;

  @NonNull
  public final ConstraintLayout allSessionsContainer;

  @NonNull
  public final RecyclerView allSessionsList;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final Button deleteOldestButton;

  @NonNull
  public final LinearLayoutCompat firstContainer;

  /**
   * A ConstraintLayout helper view, looked up like the others so that a layout without it fails in
   * bind.
   */
  @NonNull
  public final Guideline guideline;

  @NonNull
  public final ConstraintLayout oldestSessionContainer;

  @NonNull
  public final TextView oldestSessionDescription;

  @NonNull
  public final ImageView oldestSessionImage;

  @NonNull
  public final RecyclerView questionsList;

  @NonNull
  public final Button removeSelectedButton;

  @NonNull
  public final TextView rightSectionTitle;

  /**
   * Only this member is an included layout; the other fourteen are the views themselves.
   */
  @NonNull
  public final ItemSessionDetailsBinding sessionDetails;

  @NonNull
  public final TextView subtitle;

  /**
   * Parameters follow the field order and are filled only by bind, so adding a view means changing
   * the fields, this constructor and the return in bind together.
   */
  private FragmentSessionWallTabletBinding(@NonNull FrameLayout rootView,
      @NonNull Button allSessionsButton, @NonNull ConstraintLayout allSessionsContainer,
      @NonNull RecyclerView allSessionsList, @NonNull ImageView closeButton,
      @NonNull Button deleteOldestButton, @NonNull LinearLayoutCompat firstContainer,
      @NonNull Guideline guideline, @NonNull ConstraintLayout oldestSessionContainer,
      @NonNull TextView oldestSessionDescription, @NonNull ImageView oldestSessionImage,
      @NonNull RecyclerView questionsList, @NonNull Button removeSelectedButton,
      @NonNull TextView rightSectionTitle, @NonNull ItemSessionDetailsBinding sessionDetails,
      @NonNull TextView subtitle) {
    this.rootView = rootView;
    this.allSessionsButton = allSessionsButton;
    this.allSessionsContainer = allSessionsContainer;
    this.allSessionsList = allSessionsList;
    this.closeButton = closeButton;
    this.deleteOldestButton = deleteOldestButton;
    this.firstContainer = firstContainer;
    this.guideline = guideline;
    this.oldestSessionContainer = oldestSessionContainer;
    this.oldestSessionDescription = oldestSessionDescription;
    this.oldestSessionImage = oldestSessionImage;
    this.questionsList = questionsList;
    this.removeSelectedButton = removeSelectedButton;
    this.rightSectionTitle = rightSectionTitle;
    this.sessionDetails = sessionDetails;
    this.subtitle = subtitle;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessionWallTabletBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root is not attached and gets no layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSessionWallTabletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater uses parent only to build layout params,
    // and attaching happens below only on request; a null parent with attachToParent true would
    // fail at addView.
    View root = inflater.inflate(R.layout.fragment_session_wall_tablet, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSessionWallTabletBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    // Each lookup stores its id before searching, so a break leaves id holding the first id that
    // came back null.
    missingId: {
      id = R.id.allSessionsButton;
      Button allSessionsButton = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsButton == null) {
        break missingId;
      }

      id = R.id.allSessionsContainer;
      ConstraintLayout allSessionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsContainer == null) {
        break missingId;
      }

      id = R.id.allSessionsList;
      RecyclerView allSessionsList = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsList == null) {
        break missingId;
      }

      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.deleteOldestButton;
      Button deleteOldestButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteOldestButton == null) {
        break missingId;
      }

      id = R.id.firstContainer;
      LinearLayoutCompat firstContainer = ViewBindings.findChildViewById(rootView, id);
      if (firstContainer == null) {
        break missingId;
      }

      id = R.id.guideline;
      // Fails the same way as a visible view if absent, even though a guideline only positions
      // other views.
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);
      if (guideline == null) {
        break missingId;
      }

      id = R.id.oldestSessionContainer;
      ConstraintLayout oldestSessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionContainer == null) {
        break missingId;
      }

      id = R.id.oldestSessionDescription;
      TextView oldestSessionDescription = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionDescription == null) {
        break missingId;
      }

      id = R.id.oldestSessionImage;
      ImageView oldestSessionImage = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionImage == null) {
        break missingId;
      }

      id = R.id.questionsList;
      RecyclerView questionsList = ViewBindings.findChildViewById(rootView, id);
      if (questionsList == null) {
        break missingId;
      }

      id = R.id.removeSelectedButton;
      Button removeSelectedButton = ViewBindings.findChildViewById(rootView, id);
      if (removeSelectedButton == null) {
        break missingId;
      }

      id = R.id.rightSectionTitle;
      TextView rightSectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (rightSectionTitle == null) {
        break missingId;
      }

      id = R.id.sessionDetails;
      View sessionDetails = ViewBindings.findChildViewById(rootView, id);
      if (sessionDetails == null) {
        break missingId;
      }
      // Nested bind repeats the missing-view check inside the included layout and can throw its
      // own error before the remaining views are searched.
      ItemSessionDetailsBinding binding_sessionDetails = ItemSessionDetailsBinding.bind(sessionDetails);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      // The root cast assumes a FrameLayout at the top of the layout; another root type throws
      // ClassCastException instead of the missing-view error.
      return new FragmentSessionWallTabletBinding((FrameLayout) rootView, allSessionsButton,
          allSessionsContainer, allSessionsList, closeButton, deleteOldestButton, firstContainer,
          guideline, oldestSessionContainer, oldestSessionDescription, oldestSessionImage,
          questionsList, removeSelectedButton, rightSectionTitle, binding_sessionDetails, subtitle);
    }
    // Only reachable by break. With oldestSessionImage and subtitle both absent, the check stops
    // at oldestSessionImage, ten lookups in, and getResourceName turns its id into the
    // package:type/entry name shown in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
