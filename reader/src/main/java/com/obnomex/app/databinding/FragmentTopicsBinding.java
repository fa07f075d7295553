/*
 * Gives callers typed, non-null references to the root and the nine required child views of the
 * fragment_topics layout, so they need no repeated id lookups. Both inflate overloads build the
 * view tree and hand its root to bind. bind finds each child by id in a fixed order and calls the
 * private constructor only after all nine were found, so every instance has all of its fields set.
 * If a child is absent, bind throws a NullPointerException that names the first id it could not
 * find.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentTopicsBinding implements ViewBinding {
  /**
   * The inflated layout root, kept private and returned by getRoot with its concrete
   * ConstraintLayout type.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout tmgsEmptyView;

  @NonNull
  public final ProgressBar tmgsProgressView;

  @NonNull
  public final RecyclerView tmgsRecyclerView;

  @NonNull
  public final LinearLayout topicsFilter;

  @NonNull
  public final Button topicsFilterMarkedBtn;

  @NonNull
  public final Button topicsFilterUnmarkedBtn;

  @NonNull
  public final ConstraintLayout topicsInfoHeader;

  @NonNull
  public final TextView topicsInfoText;

  @NonNull
  public final ImageButton topicsSettingsCloseBtn;

  /**
   * Private, so instances come only from bind, after every reference has been checked for null.
   */
  private FragmentTopicsBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout tmgsEmptyView, @NonNull ProgressBar tmgsProgressView,
      @NonNull RecyclerView tmgsRecyclerView, @NonNull LinearLayout topicsFilter,
      @NonNull Button topicsFilterMarkedBtn, @NonNull Button topicsFilterUnmarkedBtn,
      @NonNull ConstraintLayout topicsInfoHeader, @NonNull TextView topicsInfoText,
      @NonNull ImageButton topicsSettingsCloseBtn) {
    this.rootView = rootView;
    this.tmgsEmptyView = tmgsEmptyView;
    this.tmgsProgressView = tmgsProgressView;
    this.tmgsRecyclerView = tmgsRecyclerView;
    this.topicsFilter = topicsFilter;
    this.topicsFilterMarkedBtn = topicsFilterMarkedBtn;
    this.topicsFilterUnmarkedBtn = topicsFilterUnmarkedBtn;
    this.topicsInfoHeader = topicsInfoHeader;
    this.topicsInfoText = topicsInfoText;
    this.topicsSettingsCloseBtn = topicsSettingsCloseBtn;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a tree with no parent, so the root element's own layout params are not applied, and the
   * caller must add getRoot() to a container itself.
   */
  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTopicsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so that inflate returns the layout's own root instead of parent. A
    // non-null parent still supplies layout params, and attaching is then done by hand before
    // binding.
    View root = inflater.inflate(R.layout.fragment_topics, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTopicsBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id for the error message.
    int id;
    missingId: {
      // Lookups run in this order, so the message names the first gap. For example, with both
      // tmgs_progress_view and topics_info_text absent, the break happens at tmgs_progress_view
      // and topics_info_text is never searched.
      id = R.id.tmgs_empty_view;
      // findChildViewById searches below the root, not the root itself, and returns null instead
      // of throwing when no view has the id.
      LinearLayout tmgsEmptyView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsEmptyView == null) {
        break missingId;
      }

      id = R.id.tmgs_progress_view;
      ProgressBar tmgsProgressView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsProgressView == null) {
        break missingId;
      }

      id = R.id.tmgs_recycler_view;
      RecyclerView tmgsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsRecyclerView == null) {
        break missingId;
      }

      id = R.id.topics_filter;
      LinearLayout topicsFilter = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilter == null) {
        break missingId;
      }

      id = R.id.topics_filter_marked_btn;
      Button topicsFilterMarkedBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilterMarkedBtn == null) {
        break missingId;
      }

      id = R.id.topics_filter_unmarked_btn;
      Button topicsFilterUnmarkedBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsFilterUnmarkedBtn == null) {
        break missingId;
      }

      id = R.id.topics_info_header;
      ConstraintLayout topicsInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (topicsInfoHeader == null) {
        break missingId;
      }

      id = R.id.topics_info_text;
      TextView topicsInfoText = ViewBindings.findChildViewById(rootView, id);
      if (topicsInfoText == null) {
        break missingId;
      }

      id = R.id.topics_settings_close_btn;
      ImageButton topicsSettingsCloseBtn = ViewBindings.findChildViewById(rootView, id);
      if (topicsSettingsCloseBtn == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ConstraintLayout; any other root type throws
      // ClassCastException here, after all children were found.
      return new FragmentTopicsBinding((ConstraintLayout) rootView, tmgsEmptyView,
          tmgsProgressView, tmgsRecyclerView, topicsFilter, topicsFilterMarkedBtn,
          topicsFilterUnmarkedBtn, topicsInfoHeader, topicsInfoText, topicsSettingsCloseBtn);
    }
    // This line is reached only through a break, so id still holds the lookup that failed.
    // getResourceName turns it into the package:type/entry form, such as package:id/topics_filter,
    // for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a binding with an unset
    // field.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
