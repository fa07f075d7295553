/*
 * Gives typed access to the controls of the ad debug dialog: three check boxes and one text field
 * under a LinearLayout root. Inflating builds the layout and passes its root to bind, which
 * requires all four children and only then calls the private constructor, so no field of a
 * finished binding is null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class AdDebugDialogBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; typed LinearLayout because bind casts the root to that class.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox AdDebugDialogAdDebugModeCheckbox;

  @NonNull
  public final CheckBox AdDebugDialogFileLogCheckbox;

  @NonNull
  public final CheckBox AdDebugDialogJSDebugModeCheckbox;

  @NonNull
  public final EditText AdDebugDialogKeywordEditText;

  private AdDebugDialogBinding(@NonNull LinearLayout rootView,
      @NonNull CheckBox AdDebugDialogAdDebugModeCheckbox,
      @NonNull CheckBox AdDebugDialogFileLogCheckbox,
      @NonNull CheckBox AdDebugDialogJSDebugModeCheckbox,
      @NonNull EditText AdDebugDialogKeywordEditText) {
    this.rootView = rootView;
    this.AdDebugDialogAdDebugModeCheckbox = AdDebugDialogAdDebugModeCheckbox;
    this.AdDebugDialogFileLogCheckbox = AdDebugDialogFileLogCheckbox;
    this.AdDebugDialogJSDebugModeCheckbox = AdDebugDialogJSDebugModeCheckbox;
    this.AdDebugDialogKeywordEditText = AdDebugDialogKeywordEditText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static AdDebugDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static AdDebugDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the dialog root that bind needs; attaching
    // happens by hand below.
    View root = inflater.inflate(R.layout.ad_debug_dialog, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AdDebugDialogBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported below.
    int id;
    // Lookups run in field order, so with several children absent the error names the first, e.g.
    // the mode check box before the keyword field.
    missingId: {
      id = R.id.ad_debug_dialog_ad_debug_mode_checkbox;
      CheckBox AdDebugDialogAdDebugModeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogAdDebugModeCheckbox == null) {
        break missingId;
      }

      id = R.id.ad_debug_dialog_file_log_checkbox;
      CheckBox AdDebugDialogFileLogCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogFileLogCheckbox == null) {
        break missingId;
      }

      id = R.id.ad_debug_dialog_js_debug_mode_checkbox;
      CheckBox AdDebugDialogJSDebugModeCheckbox = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogJSDebugModeCheckbox == null) {
        break missingId;
      }

      id = R.id.ad_debug_dialog_keyword_edit_text;
      EditText AdDebugDialogKeywordEditText = ViewBindings.findChildViewById(rootView, id);
      if (AdDebugDialogKeywordEditText == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the root is not a LinearLayout, even after all
      // four children were found.
      return new AdDebugDialogBinding((LinearLayout) rootView, AdDebugDialogAdDebugModeCheckbox,
          AdDebugDialogFileLogCheckbox, AdDebugDialogJSDebugModeCheckbox,
          AdDebugDialogKeywordEditText);
    }
    // id still holds the last id tried, the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
