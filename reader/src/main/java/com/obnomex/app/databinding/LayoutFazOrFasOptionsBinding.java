/*
 * Binds the layout_faz_or_fas_options layout, whose root is a ConstraintLayout, to two TextViews
 * with ids first_option and subheader. Both inflate overloads end in bind, which resolves
 * first_option and then subheader and builds the object only when both exist. A missing view ends
 * in NullPointerException carrying the resource name of the first id that failed.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class LayoutFazOrFasOptionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView firstOption;

  @NonNull
  public final TextView subheader;

  private LayoutFazOrFasOptionsBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView firstOption, @NonNull TextView subheader) {
    this.rootView = rootView;
    this.firstOption = firstOption;
    this.subheader = subheader;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and the root is added by hand only when attachToParent
    // is true. A null parent in that case fails at addView.
    View root = inflater.inflate(R.layout.layout_faz_or_fas_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFazOrFasOptionsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // id is assigned before each lookup, so after a break it holds the failing id. If both views
    // are missing, first_option is reported because it is checked first.
    missingId: {
      id = R.id.first_option;
      TextView firstOption = ViewBindings.findChildViewById(rootView, id);
      if (firstOption == null) {
        break missingId;
      }

      id = R.id.subheader;
      TextView subheader = ViewBindings.findChildViewById(rootView, id);
      if (subheader == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout. Another root type gives
      // ClassCastException here.
      return new LayoutFazOrFasOptionsBinding((ConstraintLayout) rootView, firstOption, subheader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
