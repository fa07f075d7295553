/*
 * Binds the fragment_settings_issue_type layout, whose root is a NestedScrollView, to a holder of
 * seven required child views. inflate builds the tree and passes it to bind. bind looks up each id
 * in the order of the constructor's arguments and stops with a NullPointerException at the first
 * one not found. Two entries, settingsIssuetypeFas and settingsIssuetypeFaz, are stored as
 * SettingsIssueTypeBinding objects, each built from its own view.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Only bind creates instances, through the private constructor, and each field is final and
 * non-null once the instance exists.
 */
public final class FragmentSettingsIssueTypeBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Guideline settingsAvArticlesCenter;

  @NonNull
  public final Button settingsAvArticlesOffButton;

  @NonNull
  public final Button settingsAvArticlesOnButton;

  @NonNull
  public final TextView settingsAvArticlesTitle;

  /**
   * This field and the next share the type SettingsIssueTypeBinding, but they wrap two distinct
   * views found under different ids.
   */
  @NonNull
  public final SettingsIssueTypeBinding settingsIssuetypeFas;

  @NonNull
  public final SettingsIssueTypeBinding settingsIssuetypeFaz;

  @NonNull
  public final TextView settingsIssuetypeInfo;

  private FragmentSettingsIssueTypeBinding(@NonNull NestedScrollView rootView,
      @NonNull Guideline settingsAvArticlesCenter, @NonNull Button settingsAvArticlesOffButton,
      @NonNull Button settingsAvArticlesOnButton, @NonNull TextView settingsAvArticlesTitle,
      @NonNull SettingsIssueTypeBinding settingsIssuetypeFas,
      @NonNull SettingsIssueTypeBinding settingsIssuetypeFaz,
      @NonNull TextView settingsIssuetypeInfo) {
    this.rootView = rootView;
    this.settingsAvArticlesCenter = settingsAvArticlesCenter;
    this.settingsAvArticlesOffButton = settingsAvArticlesOffButton;
    this.settingsAvArticlesOnButton = settingsAvArticlesOnButton;
    this.settingsAvArticlesTitle = settingsAvArticlesTitle;
    this.settingsIssuetypeFas = settingsIssuetypeFas;
    this.settingsIssuetypeFaz = settingsIssuetypeFaz;
    this.settingsIssuetypeInfo = settingsIssuetypeInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as calling the three-argument inflate with a null parent and attachToParent false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the root's layout params here. Attaching is done
    // separately below and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings_issue_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A root of any type other than NestedScrollView is rejected only at the final cast, after all
   * seven lookups have succeeded.
   */
  @NonNull
  public static FragmentSettingsIssueTypeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    missingId: {
      id = R.id.settings_av_articles_center;
      Guideline settingsAvArticlesCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesCenter == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_off_button;
      Button settingsAvArticlesOffButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesOffButton == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_on_button;
      Button settingsAvArticlesOnButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesOnButton == null) {
        break missingId;
      }

      id = R.id.settings_av_articles_title;
      TextView settingsAvArticlesTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsAvArticlesTitle == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_fas;
      View issuetypeFasView = ViewBindings.findChildViewById(rootView, id);
      if (issuetypeFasView == null) {
        break missingId;
      }
      // Wrapping follows the null check, so SettingsIssueTypeBinding.bind is only handed a view
      // that was found.
      SettingsIssueTypeBinding settingsIssuetypeFas = SettingsIssueTypeBinding.bind(issuetypeFasView);

      id = R.id.settings_issuetype_faz;
      View issuetypeFazView = ViewBindings.findChildViewById(rootView, id);
      if (issuetypeFazView == null) {
        break missingId;
      }
      SettingsIssueTypeBinding settingsIssuetypeFaz = SettingsIssueTypeBinding.bind(issuetypeFazView);

      // settings_issuetype_info is checked last, so its id appears in the message only when every
      // earlier view was found.
      id = R.id.settings_issuetype_info;
      TextView settingsIssuetypeInfo = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeInfo == null) {
        break missingId;
      }

      return new FragmentSettingsIssueTypeBinding((NestedScrollView) rootView,
          settingsAvArticlesCenter, settingsAvArticlesOffButton, settingsAvArticlesOnButton,
          settingsAvArticlesTitle, settingsIssuetypeFas, settingsIssuetypeFaz,
          settingsIssuetypeInfo);
    }
    // The message carries the full name, for example "com.obnomex.app:id/settings_issuetype_info".
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null keeps the @NonNull promise of bind.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
