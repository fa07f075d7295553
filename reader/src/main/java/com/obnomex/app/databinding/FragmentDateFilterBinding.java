/*
 * Binds the fragment_date_filter layout, exposing an ImageView and a RecyclerView under a
 * ConstraintLayout root. Both inflate methods end in bind, which requires both children and
 * reports the first one it cannot find by its resource name.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentDateFilterBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView contentUpArrow;

  @NonNull
  public final RecyclerView dateFilterRecyclerView;

  private FragmentDateFilterBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView contentUpArrow, @NonNull RecyclerView dateFilterRecyclerView) {
    this.rootView = rootView;
    this.contentUpArrow = contentUpArrow;
    this.dateFilterRecyclerView = dateFilterRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; attaching is left to the addView call below.
    View root = inflater.inflate(R.layout.fragment_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDateFilterBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run arrow first, then list; if both are missing, only content_up_arrow is named,
    // because the first break leaves the block.
    missingId: {
      id = R.id.content_up_arrow;
      ImageView contentUpArrow = ViewBindings.findChildViewById(rootView, id);
      if (contentUpArrow == null) {
        break missingId;
      }

      id = R.id.date_filter_recycler_view;
      // A view under this ID that is not a RecyclerView fails with a ClassCastException on
      // assignment, not with the missing-ID message.
      RecyclerView dateFilterRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (dateFilterRecyclerView == null) {
        break missingId;
      }

      // The cast requires a ConstraintLayout root.
      return new FragmentDateFilterBinding((ConstraintLayout) rootView, contentUpArrow,
          dateFilterRecyclerView);
    }
    // id holds whichever lookup failed, so the message names exactly that view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
