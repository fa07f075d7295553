/*
 * Binds the fragment_settings_gutschein layout, a ScrollView holding two parallel groups of views.
 * One group is the Gutschein views, the other the HavarieGutschein views, and each group has a
 * button layout, an input field, an info text, a progress bar and a send button. The Havarie group
 * also has its own container. inflate reads the layout and calls bind, which finds all eleven
 * views directly, with no included layouts, and builds the instance only when none is missing. The
 * fields are final and fixed at binding time.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSettingsGutscheinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The first five fields belong to the Gutschein group and the next six to the HavarieGutschein
   * group; the lookups in bind and the constructor parameters follow the same order.
   */
  @NonNull
  public final RelativeLayout SettingsGutscheinButtonLayout;

  @NonNull
  public final EditText SettingsGutscheinEditText;

  @NonNull
  public final TextView SettingsGutscheinInfoTextView;

  @NonNull
  public final ProgressBar SettingsGutscheinProgressBar;

  @NonNull
  public final Button SettingsGutscheinSendButton;

  @NonNull
  public final RelativeLayout SettingsHavarieGutscheinButtonLayout;

  /**
   * The only container field in either group, so code that shows or hides the Havarie views as a
   * whole can act on this one view.
   */
  @NonNull
  public final ConstraintLayout SettingsHavarieGutscheinContainer;

  @NonNull
  public final EditText SettingsHavarieGutscheinEditText;

  @NonNull
  public final TextView SettingsHavarieGutscheinInfoTextView;

  @NonNull
  public final ProgressBar SettingsHavarieGutscheinProgressBar;

  @NonNull
  public final Button SettingsHavarieGutscheinSendButton;

  /**
   * Private, with parameters in field order; bind is its only caller, after every lookup has
   * returned non-null.
   */
  private FragmentSettingsGutscheinBinding(@NonNull ScrollView rootView,
      @NonNull RelativeLayout SettingsGutscheinButtonLayout,
      @NonNull EditText SettingsGutscheinEditText,
      @NonNull TextView SettingsGutscheinInfoTextView,
      @NonNull ProgressBar SettingsGutscheinProgressBar,
      @NonNull Button SettingsGutscheinSendButton,
      @NonNull RelativeLayout SettingsHavarieGutscheinButtonLayout,
      @NonNull ConstraintLayout SettingsHavarieGutscheinContainer,
      @NonNull EditText SettingsHavarieGutscheinEditText,
      @NonNull TextView SettingsHavarieGutscheinInfoTextView,
      @NonNull ProgressBar SettingsHavarieGutscheinProgressBar,
      @NonNull Button SettingsHavarieGutscheinSendButton) {
    this.rootView = rootView;
    this.SettingsGutscheinButtonLayout = SettingsGutscheinButtonLayout;
    this.SettingsGutscheinEditText = SettingsGutscheinEditText;
    this.SettingsGutscheinInfoTextView = SettingsGutscheinInfoTextView;
    this.SettingsGutscheinProgressBar = SettingsGutscheinProgressBar;
    this.SettingsGutscheinSendButton = SettingsGutscheinSendButton;
    this.SettingsHavarieGutscheinButtonLayout = SettingsHavarieGutscheinButtonLayout;
    this.SettingsHavarieGutscheinContainer = SettingsHavarieGutscheinContainer;
    this.SettingsHavarieGutscheinEditText = SettingsHavarieGutscheinEditText;
    this.SettingsHavarieGutscheinInfoTextView = SettingsHavarieGutscheinInfoTextView;
    this.SettingsHavarieGutscheinProgressBar = SettingsHavarieGutscheinProgressBar;
    this.SettingsHavarieGutscheinSendButton = SettingsHavarieGutscheinSendButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsGutscheinBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root is inflated detached and without layout params from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsGutscheinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the inflater only uses parent for layout params; a true
    // attachToParent then adds the view explicitly and needs parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_settings_gutschein, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsGutscheinBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    // Each step records its id before searching, so a break carries the first missing id out to
    // the error code below.
    missingId: {
      id = R.id.SettingsGutscheinButtonLayout;
      RelativeLayout SettingsGutscheinButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinButtonLayout == null) {
        break missingId;
      }

      id = R.id.SettingsGutscheinEditText;
      EditText SettingsGutscheinEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinEditText == null) {
        break missingId;
      }

      id = R.id.SettingsGutscheinInfoTextView;
      TextView SettingsGutscheinInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinInfoTextView == null) {
        break missingId;
      }

      id = R.id.SettingsGutscheinProgressBar;
      ProgressBar SettingsGutscheinProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinProgressBar == null) {
        break missingId;
      }

      id = R.id.SettingsGutscheinSendButton;
      Button SettingsGutscheinSendButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsGutscheinSendButton == null) {
        break missingId;
      }

      // Here the lookups move from the Gutschein group to the HavarieGutschein group; a missing
      // Gutschein view is therefore reported before any missing Havarie view.
      id = R.id.SettingsHavarieGutscheinButtonLayout;
      RelativeLayout SettingsHavarieGutscheinButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinButtonLayout == null) {
        break missingId;
      }

      id = R.id.SettingsHavarieGutscheinContainer;
      // The container is required too, so a layout without it fails even if every Havarie child
      // exists.
      ConstraintLayout SettingsHavarieGutscheinContainer = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinContainer == null) {
        break missingId;
      }

      id = R.id.SettingsHavarieGutscheinEditText;
      EditText SettingsHavarieGutscheinEditText = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinEditText == null) {
        break missingId;
      }

      id = R.id.SettingsHavarieGutscheinInfoTextView;
      TextView SettingsHavarieGutscheinInfoTextView = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinInfoTextView == null) {
        break missingId;
      }

      id = R.id.SettingsHavarieGutscheinProgressBar;
      ProgressBar SettingsHavarieGutscheinProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinProgressBar == null) {
        break missingId;
      }

      id = R.id.SettingsHavarieGutscheinSendButton;
      Button SettingsHavarieGutscheinSendButton = ViewBindings.findChildViewById(rootView, id);
      if (SettingsHavarieGutscheinSendButton == null) {
        break missingId;
      }

      // All eleven views were found, so the binding is created; the ScrollView cast throws
      // ClassCastException if the layout's root has another type.
      return new FragmentSettingsGutscheinBinding((ScrollView) rootView,
          SettingsGutscheinButtonLayout, SettingsGutscheinEditText, SettingsGutscheinInfoTextView,
          SettingsGutscheinProgressBar, SettingsGutscheinSendButton,
          SettingsHavarieGutscheinButtonLayout, SettingsHavarieGutscheinContainer,
          SettingsHavarieGutscheinEditText, SettingsHavarieGutscheinInfoTextView,
          SettingsHavarieGutscheinProgressBar, SettingsHavarieGutscheinSendButton);
    }
    // Reached only by break. If SettingsGutscheinProgressBar and SettingsHavarieGutscheinEditText
    // were both absent, the check stops at the progress bar, the fourth lookup, and the message
    // names only that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
