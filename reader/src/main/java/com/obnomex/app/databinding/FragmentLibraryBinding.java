/*
 * Binds the fragment_library layout, exposing its buttons, grid RecyclerView, and groups filter
 * views. Both inflate methods end in bind, which looks up each ID in order. Two views, the app bar
 * and the groups filter frame, may be absent and are stored as null; every other lookup is
 * required and aborts with the missing ID's resource name. Unlike the sibling bindings, the root
 * is kept as a plain View and is also stored a second time as libCoordinator.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentLibraryBinding implements ViewBinding {
  /**
   * Typed as View rather than a specific layout class, because bind passes rootView on without a
   * cast, so the root may be any view type.
   */
  @NonNull
  private final View rootView;

  /**
   * Null when the layout has no lib_app_bar; callers must check before use.
   */
  @Nullable
  public final AppBarLayout libAppBar;

  /**
   * Always the same object as rootView, because bind passes rootView for both constructor
   * arguments.
   */
  @NonNull
  public final View libCoordinator;

  @NonNull
  public final Button libEditBtn;

  @NonNull
  public final Button libEditCancelBtn;

  @NonNull
  public final Button libEditConfirmBtn;

  @NonNull
  public final RecyclerView libGrid;

  /**
   * May be null, yet libGroupsFilterContainer and libGroupsFilterScroll stay required, so a layout
   * without lib_groups_filter must still contain both of them.
   */
  @Nullable
  public final FrameLayout libGroupsFilter;

  @NonNull
  public final LinearLayout libGroupsFilterContainer;

  @NonNull
  public final HorizontalScrollView libGroupsFilterScroll;

  @NonNull
  public final Button libSettingsBtn;

  @NonNull
  public final Button libZeitraumBtn;

  private FragmentLibraryBinding(@NonNull View rootView, @Nullable AppBarLayout libAppBar,
      @NonNull View libCoordinator, @NonNull Button libEditBtn, @NonNull Button libEditCancelBtn,
      @NonNull Button libEditConfirmBtn, @NonNull RecyclerView libGrid,
      @Nullable FrameLayout libGroupsFilter, @NonNull LinearLayout libGroupsFilterContainer,
      @NonNull HorizontalScrollView libGroupsFilterScroll, @NonNull Button libSettingsBtn,
      @NonNull Button libZeitraumBtn) {
    this.rootView = rootView;
    this.libAppBar = libAppBar;
    this.libCoordinator = libCoordinator;
    this.libEditBtn = libEditBtn;
    this.libEditCancelBtn = libEditCancelBtn;
    this.libEditConfirmBtn = libEditConfirmBtn;
    this.libGrid = libGrid;
    this.libGroupsFilter = libGroupsFilter;
    this.libGroupsFilterContainer = libGroupsFilterContainer;
    this.libGroupsFilterScroll = libGroupsFilterScroll;
    this.libSettingsBtn = libSettingsBtn;
    this.libZeitraumBtn = libZeitraumBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params; the root is returned and attached below only if
    // requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional view, may be absent in some layout variants
      id = R.id.lib_app_bar;
      // A missing app bar just yields null; id is overwritten by the next lookup, so it never
      // reaches the exception.
      AppBarLayout libAppBar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lib_edit_btn;
      Button libEditBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditBtn == null) {
        break missingId;
      }

      id = R.id.lib_edit_cancel_btn;
      Button libEditCancelBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditCancelBtn == null) {
        break missingId;
      }

      id = R.id.lib_edit_confirm_btn;
      Button libEditConfirmBtn = ViewBindings.findChildViewById(rootView, id);
      if (libEditConfirmBtn == null) {
        break missingId;
      }

      id = R.id.lib_grid;
      RecyclerView libGrid = ViewBindings.findChildViewById(rootView, id);
      if (libGrid == null) {
        break missingId;
      }

      // Optional view, may be absent in some layout variants
      id = R.id.lib_groups_filter;
      // Same as the app bar: a null result is kept, and the later lookups continue.
      FrameLayout libGroupsFilter = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lib_groups_filter_container;
      LinearLayout libGroupsFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterContainer == null) {
        break missingId;
      }

      id = R.id.lib_groups_filter_scroll;
      // A view of another class under this ID fails with a ClassCastException on assignment, not
      // through the missing-ID path.
      HorizontalScrollView libGroupsFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterScroll == null) {
        break missingId;
      }

      id = R.id.lib_settings_btn;
      Button libSettingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (libSettingsBtn == null) {
        break missingId;
      }

      id = R.id.lib_zeitraum_btn;
      Button libZeitraumBtn = ViewBindings.findChildViewById(rootView, id);
      if (libZeitraumBtn == null) {
        break missingId;
      }

      // The root view itself serves as the coordinator
      return new FragmentLibraryBinding(rootView, libAppBar, rootView, libEditBtn, libEditCancelBtn,
          libEditConfirmBtn, libGrid, libGroupsFilter, libGroupsFilterContainer,
          libGroupsFilterScroll, libSettingsBtn, libZeitraumBtn);
    }
    // id here always names one of the required views, since both optional lookups are followed by
    // another assignment before any break.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
