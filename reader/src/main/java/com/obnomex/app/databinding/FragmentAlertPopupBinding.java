/*
 * Wraps the fragment_alert_popup layout so callers reach its three text views through typed fields
 * instead of repeated lookups. A caller can inflate the layout through either inflate overload,
 * both of which end in bind, or pass an already-inflated root straight to bind. bind resolves each
 * required child by id and throws with the missing id's resource name, so a constructed binding
 * never holds a null view.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentAlertPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView closeRedBtn;

  @NonNull
  public final TextView loginConfirmationHeaderText;

  @NonNull
  public final TextView loginConfirmationText;

  private FragmentAlertPopupBinding(@NonNull FrameLayout rootView, @NonNull TextView closeRedBtn,
      @NonNull TextView loginConfirmationHeaderText, @NonNull TextView loginConfirmationText) {
    this.rootView = rootView;
    this.closeRedBtn = closeRedBtn;
    this.loginConfirmationHeaderText = loginConfirmationHeaderText;
    this.loginConfirmationText = loginConfirmationText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAlertPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment, so the root keeps only the layout params its own
    // XML gives it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlertPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with false and then adding the view by hand keeps inflation and attachment as
    // separate steps, while a non-null parent still supplies the root's layout params. Passing
    // attachToParent as true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_alert_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlertPopupBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup skip the constructor and jump to the error path,
    // with id still holding the id that failed.
    missingId: {
      id = R.id.close_red_btn;
      TextView closeRedBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeRedBtn == null) {
        break missingId;
      }

      id = R.id.loginConfirmationHeaderText;
      TextView loginConfirmationHeaderText = ViewBindings.findChildViewById(rootView, id);
      if (loginConfirmationHeaderText == null) {
        break missingId;
      }

      id = R.id.loginConfirmationText;
      TextView loginConfirmationText = ViewBindings.findChildViewById(rootView, id);
      if (loginConfirmationText == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a FrameLayout; any other root type
      // throws ClassCastException here.
      return new FragmentAlertPopupBinding((FrameLayout) rootView, closeRedBtn,
          loginConfirmationHeaderText, loginConfirmationText);
    }
    // Reached only through a break, so id names the first missing child, checked in the order
    // close button, header text, body text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
