/*
 * Turns the fragment_settings_issue_download layout into a typed holder of its views, with a
 * NestedScrollView as the root. Both inflate methods build the view tree and pass its root to
 * bind. bind looks up each required child by id in a fixed order and hands them all to the private
 * constructor. If any lookup comes back null, bind stops at once and throws a NullPointerException
 * naming that id, so a partly filled instance is never returned. The two separator entries are
 * stored as SettingsDividerBinding objects, built by that class's own bind from the views found.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Instances can only come from bind, because the constructor is private. Every field is final and
 * set once there, so a holder keeps pointing at the same views for its whole life.
 */
public final class FragmentSettingsIssueDownloadBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which returns it with its NestedScrollView type.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * A Guideline is a ConstraintLayout positioning helper, but bind requires it like any other
   * view, so removing it from the layout makes bind fail.
   */
  @NonNull
  public final Guideline settingsAutodeleteCenter;

  @NonNull
  public final Button settingsAutodeleteOffButton;

  @NonNull
  public final Button settingsAutodeleteOnButton;

  @NonNull
  public final TextView settingsAutodeleteTitle;

  @NonNull
  public final Guideline settingsAutodownloadCenter;

  @NonNull
  public final Button settingsAutodownloadOffButton;

  @NonNull
  public final Button settingsAutodownloadOnButton;

  @NonNull
  public final TextView settingsAutodownloadTitle;

  @NonNull
  public final FrameLayout settingsHistoricalRestore;

  @NonNull
  public final TextView settingsHistoricalRestoreButton;

  @NonNull
  public final ProgressBar settingsHistoricalRestoreProgressBar;

  /**
   * Holds the SettingsDividerBinding that bind created from the view with this id, not the view
   * itself.
   */
  @NonNull
  public final SettingsDividerBinding settingsHistoricalRestoreSeparator;

  @NonNull
  public final ConstraintLayout settingsSdcardButton;

  @NonNull
  public final SettingsDividerBinding settingsSdcardSeparator;

  /**
   * Reached only from bind after every lookup has succeeded; it stores the arguments without
   * checking them.
   */
  private FragmentSettingsIssueDownloadBinding(@NonNull NestedScrollView rootView,
      @NonNull Guideline settingsAutodeleteCenter, @NonNull Button settingsAutodeleteOffButton,
      @NonNull Button settingsAutodeleteOnButton, @NonNull TextView settingsAutodeleteTitle,
      @NonNull Guideline settingsAutodownloadCenter, @NonNull Button settingsAutodownloadOffButton,
      @NonNull Button settingsAutodownloadOnButton, @NonNull TextView settingsAutodownloadTitle,
      @NonNull FrameLayout settingsHistoricalRestore,
      @NonNull TextView settingsHistoricalRestoreButton,
      @NonNull ProgressBar settingsHistoricalRestoreProgressBar,
      @NonNull SettingsDividerBinding settingsHistoricalRestoreSeparator,
      @NonNull ConstraintLayout settingsSdcardButton,
      @NonNull SettingsDividerBinding settingsSdcardSeparator) {
    this.rootView = rootView;
    this.settingsAutodeleteCenter = settingsAutodeleteCenter;
    this.settingsAutodeleteOffButton = settingsAutodeleteOffButton;
    this.settingsAutodeleteOnButton = settingsAutodeleteOnButton;
    this.settingsAutodeleteTitle = settingsAutodeleteTitle;
    this.settingsAutodownloadCenter = settingsAutodownloadCenter;
    this.settingsAutodownloadOffButton = settingsAutodownloadOffButton;
    this.settingsAutodownloadOnButton = settingsAutodownloadOnButton;
    this.settingsAutodownloadTitle = settingsAutodownloadTitle;
    this.settingsHistoricalRestore = settingsHistoricalRestore;
    this.settingsHistoricalRestoreButton = settingsHistoricalRestoreButton;
    this.settingsHistoricalRestoreProgressBar = settingsHistoricalRestoreProgressBar;
    this.settingsHistoricalRestoreSeparator = settingsHistoricalRestoreSeparator;
    this.settingsSdcardButton = settingsSdcardButton;
    this.settingsSdcardSeparator = settingsSdcardSeparator;
  }

  /**
   * Returns the same root object that was passed to bind, typed as NestedScrollView rather than
   * plain View.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Shortcut for inflating with no parent and no attaching; placing the resulting root is left to
   * the caller.
   */
  @NonNull
  public static FragmentSettingsIssueDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * If attachToParent is true, parent must be non-null, since parent.addView is then called on it.
   */
  @NonNull
  public static FragmentSettingsIssueDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the inflater build layout params suited to the parent's type.
    // Passing false keeps the inflater from attaching, so attaching is decided in one place below.
    View root = inflater.inflate(R.layout.fragment_settings_issue_download, parent, false);
    // Attaching happens before bind, so if bind throws, the view is already inside the parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Expects the root of this layout. After all fourteen lookups succeed, rootView is cast to
   * NestedScrollView, so a root of any other type fails with ClassCastException.
   */
  @NonNull
  public static FragmentSettingsIssueDownloadBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // Lookups run in the order of the constructor's arguments, and id always holds the one being
    // tried, so when several views are missing the message names the first in this order. For
    // example, if settings_autodelete_off_button is absent, the first lookup succeeds, id becomes
    // the off button's id, and the break reports that id.
    missingId: {
      id = R.id.settings_autodelete_center;
      Guideline settingsAutodeleteCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteCenter == null) {
        break missingId;
      }

      id = R.id.settings_autodelete_off_button;
      Button settingsAutodeleteOffButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteOffButton == null) {
        break missingId;
      }

      id = R.id.settings_autodelete_on_button;
      Button settingsAutodeleteOnButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteOnButton == null) {
        break missingId;
      }

      id = R.id.settings_autodelete_title;
      TextView settingsAutodeleteTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodeleteTitle == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_center;
      Guideline settingsAutodownloadCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadCenter == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_off_button;
      Button settingsAutodownloadOffButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadOffButton == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_on_button;
      Button settingsAutodownloadOnButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadOnButton == null) {
        break missingId;
      }

      id = R.id.settings_autodownload_title;
      TextView settingsAutodownloadTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAutodownloadTitle == null) {
        break missingId;
      }

      id = R.id.settings_historical_restore;
      FrameLayout settingsHistoricalRestore = ViewBindings.findChildViewById(rootView, id);
      if (settingsHistoricalRestore == null) {
        break missingId;
      }

      id = R.id.settings_historical_restore_button;
      TextView settingsHistoricalRestoreButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsHistoricalRestoreButton == null) {
        break missingId;
      }

      id = R.id.settings_historical_restore_progress_bar;
      ProgressBar settingsHistoricalRestoreProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (settingsHistoricalRestoreProgressBar == null) {
        break missingId;
      }

      id = R.id.settings_historical_restore_separator;
      View historicalRestoreSeparatorView = ViewBindings.findChildViewById(rootView, id);
      if (historicalRestoreSeparatorView == null) {
        break missingId;
      }
      // The nested binding is built only after the presence check, so SettingsDividerBinding.bind
      // never receives null here.
      SettingsDividerBinding settingsHistoricalRestoreSeparator =
          SettingsDividerBinding.bind(historicalRestoreSeparatorView);

      id = R.id.settings_sdcard_button;
      ConstraintLayout settingsSdcardButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsSdcardButton == null) {
        break missingId;
      }

      id = R.id.settings_sdcard_separator;
      View sdcardSeparatorView = ViewBindings.findChildViewById(rootView, id);
      if (sdcardSeparatorView == null) {
        break missingId;
      }
      // Same pattern as the historical restore separator: check that the view exists, then wrap
      // it.
      SettingsDividerBinding settingsSdcardSeparator = SettingsDividerBinding.bind(sdcardSeparatorView);

      // The cast is the only check on the root's type, and it comes last, after all children have
      // been found.
      return new FragmentSettingsIssueDownloadBinding((NestedScrollView) rootView,
          settingsAutodeleteCenter, settingsAutodeleteOffButton, settingsAutodeleteOnButton,
          settingsAutodeleteTitle, settingsAutodownloadCenter, settingsAutodownloadOffButton,
          settingsAutodownloadOnButton, settingsAutodownloadTitle, settingsHistoricalRestore,
          settingsHistoricalRestoreButton, settingsHistoricalRestoreProgressBar,
          settingsHistoricalRestoreSeparator, settingsSdcardButton, settingsSdcardSeparator);
    }
    // getResourceName gives the full entry name, for example
    // "com.obnomex.app:id/settings_sdcard_button", so the message points at the exact id.
    String missingId = rootView.getResources().getResourceName(id);
    // String.concat joins the fixed prefix and the resource name. Throwing here, instead of
    // returning null, keeps the @NonNull promise of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
