/*
 * Binds the settings_issue_type layout, a ConstraintLayout root that holds two Buttons, a
 * LinearLayout and a title TextView. The inflate overloads create the view tree and end in bind.
 * bind resolves each child by id in a fixed order and either builds the binding with all four
 * views or throws, naming the first id it could not find. Instances hold only final references and
 * never change.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SettingsIssueTypeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button settingsIssuetypeEpaperButton;

  @NonNull
  public final Button settingsIssuetypeHtmlButton;

  @NonNull
  public final LinearLayout settingsIssuetypeLayout;

  @NonNull
  public final TextView settingsIssuetypeTitle;

  /**
   * Private; reached only from bind after all four lookups have succeeded.
   */
  private SettingsIssueTypeBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button settingsIssuetypeEpaperButton, @NonNull Button settingsIssuetypeHtmlButton,
      @NonNull LinearLayout settingsIssuetypeLayout, @NonNull TextView settingsIssuetypeTitle) {
    this.rootView = rootView;
    this.settingsIssuetypeEpaperButton = settingsIssuetypeEpaperButton;
    this.settingsIssuetypeHtmlButton = settingsIssuetypeHtmlButton;
    this.settingsIssuetypeLayout = settingsIssuetypeLayout;
    this.settingsIssuetypeTitle = settingsIssuetypeTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no container layout params are applied and the view is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsIssueTypeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflater returns the new root that bind expects; parent can still
    // provide layout params, and the attach below requires it to be non-null.
    View root = inflater.inflate(R.layout.settings_issue_type, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsIssueTypeBinding bind(@NonNull View rootView) {
    int id;
    // Any null lookup breaks out of this block to the error code, skipping the constructor call.
    missingId: {
      // If the epaper button is found but settings_issuetype_html_button is missing, id holds the
      // html button's id at the break and the message names it.
      id = R.id.settings_issuetype_epaper_button;
      Button settingsIssuetypeEpaperButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeEpaperButton == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_html_button;
      Button settingsIssuetypeHtmlButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeHtmlButton == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_layout;
      LinearLayout settingsIssuetypeLayout = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeLayout == null) {
        break missingId;
      }

      id = R.id.settings_issuetype_title;
      TextView settingsIssuetypeTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsIssuetypeTitle == null) {
        break missingId;
      }

      // The root is cast without a check; a root other than ConstraintLayout throws
      // ClassCastException here.
      return new SettingsIssueTypeBinding((ConstraintLayout) rootView,
          settingsIssuetypeEpaperButton, settingsIssuetypeHtmlButton, settingsIssuetypeLayout,
          settingsIssuetypeTitle);
    }
    // Converts the stored id into its resource name so that the exception message identifies the
    // missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
