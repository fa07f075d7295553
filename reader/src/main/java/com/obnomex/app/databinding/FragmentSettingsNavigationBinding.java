/*
 * Binds the fragment_settings_navigation layout, rooted in a RelativeLayout, to a holder of nine
 * required views: header parts, close, back and settings buttons, a top bar and a FrameLayout
 * container. Views reach the holder only through bind, which looks up each id in turn. bind stops
 * at the first missing view with a NullPointerException naming it, and otherwise passes all of
 * them to the private constructor. No entry here is wrapped in a nested binding; every field holds
 * a view directly.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * The constructor is private, so bind is the only way to get an instance, and all fields stay
 * fixed to the views found at that time.
 */
public final class FragmentSettingsNavigationBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Typed as plain View, so only View methods are available on it without a cast; the lookup in
   * bind uses the same type.
   */
  @NonNull
  public final View backButton;

  @NonNull
  public final Button closeButton;

  @NonNull
  public final ImageView navigationHeaderLogo;

  @NonNull
  public final FrameLayout navigationHeaderRight;

  /**
   * Also a plain View; bind only checks that a view with this id exists.
   */
  @NonNull
  public final View navigationHeaderShadow;

  @NonNull
  public final TextView navigationHeaderTitle;

  @NonNull
  public final FrameLayout navigationSettingsContainer;

  @NonNull
  public final ConstraintLayout searchNavigationTopBar;

  @NonNull
  public final ImageView settingsButton;

  /**
   * Receives views that bind has already checked for null; it performs no checks of its own.
   */
  private FragmentSettingsNavigationBinding(@NonNull RelativeLayout rootView,
      @NonNull View backButton, @NonNull Button closeButton,
      @NonNull ImageView navigationHeaderLogo, @NonNull FrameLayout navigationHeaderRight,
      @NonNull View navigationHeaderShadow, @NonNull TextView navigationHeaderTitle,
      @NonNull FrameLayout navigationSettingsContainer,
      @NonNull ConstraintLayout searchNavigationTopBar, @NonNull ImageView settingsButton) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.closeButton = closeButton;
    this.navigationHeaderLogo = navigationHeaderLogo;
    this.navigationHeaderRight = navigationHeaderRight;
    this.navigationHeaderShadow = navigationHeaderShadow;
    this.navigationHeaderTitle = navigationHeaderTitle;
    this.navigationSettingsContainer = navigationSettingsContainer;
    this.searchNavigationTopBar = searchNavigationTopBar;
    this.settingsButton = settingsButton;
  }

  /**
   * Returns the same RelativeLayout object that bind was given.
   */
  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsNavigationBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here. A true attachToParent then adds the root with parent.addView,
    // so parent must be non-null in that case.
    View root = inflater.inflate(R.layout.fragment_settings_navigation, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The argument must be the RelativeLayout root of this layout. The cast at the end turns any
   * other type into a ClassCastException, but only once all nine children have been found.
   */
  @NonNull
  public static FragmentSettingsNavigationBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      // This id is spelled backButton, unlike the underscore style of the others, and the layout
      // must keep that exact id name for this lookup to compile.
      id = R.id.backButton;
      View backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.close_button;
      Button closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.navigation_header_logo;
      ImageView navigationHeaderLogo = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderLogo == null) {
        break missingId;
      }

      id = R.id.navigation_header_right;
      FrameLayout navigationHeaderRight = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderRight == null) {
        break missingId;
      }

      id = R.id.navigation_header_shadow;
      View navigationHeaderShadow = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderShadow == null) {
        break missingId;
      }

      id = R.id.navigation_header_title;
      TextView navigationHeaderTitle = ViewBindings.findChildViewById(rootView, id);
      if (navigationHeaderTitle == null) {
        break missingId;
      }

      id = R.id.navigation_settings_container;
      FrameLayout navigationSettingsContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationSettingsContainer == null) {
        break missingId;
      }

      id = R.id.search_navigation_top_bar;
      ConstraintLayout searchNavigationTopBar = ViewBindings.findChildViewById(rootView, id);
      if (searchNavigationTopBar == null) {
        break missingId;
      }

      // settings_button is tried last, so a layout missing several views reports an earlier one
      // instead.
      id = R.id.settings_button;
      ImageView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      return new FragmentSettingsNavigationBinding((RelativeLayout) rootView, backButton,
          closeButton, navigationHeaderLogo, navigationHeaderRight, navigationHeaderShadow,
          navigationHeaderTitle, navigationSettingsContainer, searchNavigationTopBar, settingsButton);
    }
    // The message names the full entry, for example "com.obnomex.app:id/settings_button".
    String missingId = rootView.getResources().getResourceName(id);
    // The message is built only on failure, so the resource-name lookup costs nothing when all
    // views are present.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
