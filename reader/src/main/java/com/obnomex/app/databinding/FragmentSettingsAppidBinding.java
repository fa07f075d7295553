/*
 * Maps the fragment_settings_appid layout, whose root is a ScrollView, to typed fields for its
 * text, input, button and layout views. Two separator slots are included layouts, each wrapped in
 * its own SettingsDividerBinding. inflate reads the layout and passes the root to bind. bind looks
 * up all eleven required views in a fixed order, binds the two included separators as it meets
 * them, and then hands everything to the private constructor. A layout lacking any of these views
 * makes bind throw, so a returned binding always has every field set.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsAppidBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView SettingsAppIdAppIdTextView;

  @NonNull
  public final LinearLayout SettingsAppIdBottomLayout;

  @NonNull
  public final EditText SettingsAppIdEditText;

  @NonNull
  public final LinearLayout SettingsAppIdMiddleLayout;

  /**
   * A separate SettingsDividerBinding instance from SettingsAppIdTopSeparator, built from a
   * different included view.
   */
  @NonNull
  public final SettingsDividerBinding SettingsAppIdMiddleSeparator;

  @NonNull
  public final Button SettingsAppIdRegisterButton;

  @NonNull
  public final Button SettingsAppIdSendEmailButton;

  @NonNull
  public final LinearLayout SettingsAppIdTopLayout;

  @NonNull
  public final SettingsDividerBinding SettingsAppIdTopSeparator;

  @NonNull
  public final Button SettingsAppIdUnregisterAllButton;

  @NonNull
  public final Button SettingsAppIdUnregisterButton;

  /**
   * Only bind calls this, after every lookup succeeded, which keeps the NonNull promise on each
   * field.
   */
  private FragmentSettingsAppidBinding(@NonNull ScrollView rootView,
      @NonNull TextView SettingsAppIdAppIdTextView, @NonNull LinearLayout SettingsAppIdBottomLayout,
      @NonNull EditText SettingsAppIdEditText, @NonNull LinearLayout SettingsAppIdMiddleLayout,
      @NonNull SettingsDividerBinding SettingsAppIdMiddleSeparator,
      @NonNull Button SettingsAppIdRegisterButton, @NonNull Button SettingsAppIdSendEmailButton,
      @NonNull LinearLayout SettingsAppIdTopLayout,
      @NonNull SettingsDividerBinding SettingsAppIdTopSeparator,
      @NonNull Button SettingsAppIdUnregisterAllButton,
      @NonNull Button SettingsAppIdUnregisterButton) {
    this.rootView = rootView;
    this.SettingsAppIdAppIdTextView = SettingsAppIdAppIdTextView;
    this.SettingsAppIdBottomLayout = SettingsAppIdBottomLayout;
    this.SettingsAppIdEditText = SettingsAppIdEditText;
    this.SettingsAppIdMiddleLayout = SettingsAppIdMiddleLayout;
    this.SettingsAppIdMiddleSeparator = SettingsAppIdMiddleSeparator;
    this.SettingsAppIdRegisterButton = SettingsAppIdRegisterButton;
    this.SettingsAppIdSendEmailButton = SettingsAppIdSendEmailButton;
    this.SettingsAppIdTopLayout = SettingsAppIdTopLayout;
    this.SettingsAppIdTopSeparator = SettingsAppIdTopSeparator;
    this.SettingsAppIdUnregisterAllButton = SettingsAppIdUnregisterAllButton;
    this.SettingsAppIdUnregisterButton = SettingsAppIdUnregisterButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAppidBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent: the root stays detached and gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAppidBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater sees parent only to create layout params, because attachToRoot is false;
    // attachment is done by the addView below, which requires a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings_appid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAppidBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    // A break from any null check exits here with id set to the view that failed, and the code
    // after the block turns that into the error message.
    missingId: {
      id = R.id.SettingsAppIdAppIdTextView;
      TextView SettingsAppIdAppIdTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdAppIdTextView == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdBottomLayout;
      LinearLayout SettingsAppIdBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdBottomLayout == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdEditText;
      EditText SettingsAppIdEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdEditText == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdMiddleLayout;
      LinearLayout SettingsAppIdMiddleLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdMiddleLayout == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdMiddleSeparator;
      // Found as a plain View first, because the separator is an included layout that is wrapped
      // by its own binding next.
      View SettingsAppIdMiddleSeparator = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdMiddleSeparator == null) {
        break missingId;
      }
      // The divider binding runs its own checks on the included layout and can throw before the
      // later buttons are searched.
      SettingsDividerBinding binding_SettingsAppIdMiddleSeparator = SettingsDividerBinding.bind(SettingsAppIdMiddleSeparator);

      id = R.id.SettingsAppIdRegisterButton;
      Button SettingsAppIdRegisterButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdRegisterButton == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdSendEmailButton;
      Button SettingsAppIdSendEmailButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdSendEmailButton == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdTopLayout;
      LinearLayout SettingsAppIdTopLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdTopLayout == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdTopSeparator;
      // Same two-step pattern as the middle separator: find the included root, then bind it.
      View SettingsAppIdTopSeparator = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdTopSeparator == null) {
        break missingId;
      }
      SettingsDividerBinding binding_SettingsAppIdTopSeparator = SettingsDividerBinding.bind(SettingsAppIdTopSeparator);

      id = R.id.SettingsAppIdUnregisterAllButton;
      Button SettingsAppIdUnregisterAllButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdUnregisterAllButton == null) {
        break missingId;
      }

      id = R.id.SettingsAppIdUnregisterButton;
      Button SettingsAppIdUnregisterButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAppIdUnregisterButton == null) {
        break missingId;
      }

      // The cast assumes a ScrollView root; another root type throws ClassCastException instead of
      // the missing-view error.
      return new FragmentSettingsAppidBinding((ScrollView) rootView, SettingsAppIdAppIdTextView,
          SettingsAppIdBottomLayout, SettingsAppIdEditText, SettingsAppIdMiddleLayout,
          binding_SettingsAppIdMiddleSeparator, SettingsAppIdRegisterButton,
          SettingsAppIdSendEmailButton, SettingsAppIdTopLayout, binding_SettingsAppIdTopSeparator,
          SettingsAppIdUnregisterAllButton, SettingsAppIdUnregisterButton);
    }
    // Reached only by break. If SettingsAppIdEditText and SettingsAppIdUnregisterButton were both
    // absent, the search stops at the edit text, the third lookup, so the message names only that
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
