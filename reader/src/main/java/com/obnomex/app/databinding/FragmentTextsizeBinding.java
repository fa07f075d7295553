/*
 * Binds the fragment_textsize layout. The inflate overloads build it and pass the root to bind,
 * which looks up eleven child views by id and throws with the resource name of the first one
 * absent. Otherwise bind stores typed references in final fields through the private constructor.
 * The root must be a ConstraintLayout, and so must the separate child found under
 * settings_textsize_popup_layout.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentTextsizeBinding implements ViewBinding {
  /**
   * Private root, exposed through getRoot. settingsTextsizePopupLayout is found by lookup below
   * this root and is a separate object, not the root itself.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView contentDownArrow;

  /**
   * The two anchor fields are typed plain View: bind only checks that something exists under these
   * ids, whatever its class.
   */
  @NonNull
  public final View contentDownArrowAnchor;

  @NonNull
  public final ImageView contentDownUp;

  @NonNull
  public final View contentUpArrowAnchor;

  @NonNull
  public final View settingsSeekBarCenterDivider;

  @NonNull
  public final View settingsSeekBarLeftDivider;

  @NonNull
  public final View settingsSeekBarRightDivider;

  @NonNull
  public final ImageView settingsTextsizeLargeA;

  @NonNull
  public final ConstraintLayout settingsTextsizePopupLayout;

  @NonNull
  public final SeekBar settingsTextsizeSeekbar;

  @NonNull
  public final ImageView settingsTextsizeSmallA;

  /**
   * Private, reached only from bind once every argument has passed its null check. It stores the
   * references and nothing else.
   */
  private FragmentTextsizeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView contentDownArrow, @NonNull View contentDownArrowAnchor,
      @NonNull ImageView contentDownUp, @NonNull View contentUpArrowAnchor,
      @NonNull View settingsSeekBarCenterDivider, @NonNull View settingsSeekBarLeftDivider,
      @NonNull View settingsSeekBarRightDivider, @NonNull ImageView settingsTextsizeLargeA,
      @NonNull ConstraintLayout settingsTextsizePopupLayout, @NonNull SeekBar settingsTextsizeSeekbar,
      @NonNull ImageView settingsTextsizeSmallA) {
    this.rootView = rootView;
    this.contentDownArrow = contentDownArrow;
    this.contentDownArrowAnchor = contentDownArrowAnchor;
    this.contentDownUp = contentDownUp;
    this.contentUpArrowAnchor = contentUpArrowAnchor;
    this.settingsSeekBarCenterDivider = settingsSeekBarCenterDivider;
    this.settingsSeekBarLeftDivider = settingsSeekBarLeftDivider;
    this.settingsSeekBarRightDivider = settingsSeekBarRightDivider;
    this.settingsTextsizeLargeA = settingsTextsizeLargeA;
    this.settingsTextsizePopupLayout = settingsTextsizePopupLayout;
    this.settingsTextsizeSeekbar = settingsTextsizeSeekbar;
    this.settingsTextsizeSmallA = settingsTextsizeSmallA;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTextsizeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater always runs with attachToRoot false, so bind receives the layout's own root. A
   * non-null parent still supplies layout params, and attachToParent true requires a non-null
   * parent for the addView call.
   */
  @NonNull
  public static FragmentTextsizeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_textsize, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Uses the same labelled-block scheme as the settings binding: eleven lookups in field order,
   * with the first null deciding the error message. For example, a layout lacking both
   * contentDownUp and settings_textsize_seekbar reports contentDownUp. The root is cast only in
   * the constructor call, after all lookups pass.
   */
  @NonNull
  public static FragmentTextsizeBinding bind(@NonNull View rootView) {
    // Each lookup records its id first so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.contentDownArrow;
      ImageView contentDownArrow = ViewBindings.findChildViewById(rootView, id);
      if (contentDownArrow == null) {
        break missingId;
      }

      id = R.id.contentDownArrowAnchor;
      View contentDownArrowAnchor = ViewBindings.findChildViewById(rootView, id);
      if (contentDownArrowAnchor == null) {
        break missingId;
      }

      id = R.id.contentDownUp;
      ImageView contentDownUp = ViewBindings.findChildViewById(rootView, id);
      if (contentDownUp == null) {
        break missingId;
      }

      id = R.id.contentUpArrowAnchor;
      View contentUpArrowAnchor = ViewBindings.findChildViewById(rootView, id);
      if (contentUpArrowAnchor == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_center_divider;
      View settingsSeekBarCenterDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarCenterDivider == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_left_divider;
      View settingsSeekBarLeftDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarLeftDivider == null) {
        break missingId;
      }

      id = R.id.settings_seek_bar_right_divider;
      View settingsSeekBarRightDivider = ViewBindings.findChildViewById(rootView, id);
      if (settingsSeekBarRightDivider == null) {
        break missingId;
      }

      id = R.id.settings_textsize_large_a;
      ImageView settingsTextsizeLargeA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeLargeA == null) {
        break missingId;
      }

      id = R.id.settings_textsize_popup_layout;
      ConstraintLayout settingsTextsizePopupLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizePopupLayout == null) {
        break missingId;
      }

      id = R.id.settings_textsize_seekbar;
      SeekBar settingsTextsizeSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSeekbar == null) {
        break missingId;
      }

      id = R.id.settings_textsize_small_a;
      ImageView settingsTextsizeSmallA = ViewBindings.findChildViewById(rootView, id);
      if (settingsTextsizeSmallA == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly. Several neighbouring parameters share
      // the types View or ImageView, so a swap would compile and bind the wrong view.
      return new FragmentTextsizeBinding((ConstraintLayout) rootView, contentDownArrow,
          contentDownArrowAnchor, contentDownUp, contentUpArrowAnchor, settingsSeekBarCenterDivider,
          settingsSeekBarLeftDivider, settingsSeekBarRightDivider, settingsTextsizeLargeA,
          settingsTextsizePopupLayout, settingsTextsizeSeekbar, settingsTextsizeSmallA);
    }
    // id still holds the first absent child's id, and getResourceName turns it into the
    // package:id/entry form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
