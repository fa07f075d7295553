/*
 * Binds the settings_abos_item layout, a ConstraintLayout root that holds a title and a subtitle
 * TextView. Both inflate overloads inflate the layout and pass the root to bind. bind finds the
 * two text views by id and throws with the resource name of the missing id if either is absent.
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

public final class SettingsAbosItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView SettingsAboItemSubtitleTextView;

  @NonNull
  public final TextView SettingsAboItemTitleTextView;

  /**
   * Private, so every instance comes from bind with both text views already found.
   */
  private SettingsAbosItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView SettingsAboItemSubtitleTextView,
      @NonNull TextView SettingsAboItemTitleTextView) {
    this.rootView = rootView;
    this.SettingsAboItemSubtitleTextView = SettingsAboItemSubtitleTextView;
    this.SettingsAboItemTitleTextView = SettingsAboItemTitleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsAbosItemBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsAbosItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater returns the new root because attach is false, while parent can still supply
    // layout params; attaching happens below only on request, and then parent must be non-null.
    View root = inflater.inflate(R.layout.settings_abos_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsAbosItemBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The subtitle is checked before the title, so when both are missing the error names
      // SettingsAboItemSubtitleTextView.
      id = R.id.SettingsAboItemSubtitleTextView;
      TextView SettingsAboItemSubtitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAboItemSubtitleTextView == null) {
        break missingId;
      }

      id = R.id.SettingsAboItemTitleTextView;
      TextView SettingsAboItemTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsAboItemTitleTextView == null) {
        break missingId;
      }

      // A root that is not a ConstraintLayout fails with ClassCastException instead of the
      // missing-view message.
      return new SettingsAbosItemBinding((ConstraintLayout) rootView,
          SettingsAboItemSubtitleTextView, SettingsAboItemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
