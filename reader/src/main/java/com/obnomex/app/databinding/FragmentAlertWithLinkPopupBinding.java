/*
 * Gives typed access to the fragment_alert_with_link_popup layout: a FrameLayout root and three
 * text views, looked up by the same ids that the plain alert popup binding uses. Both inflate
 * overloads funnel into bind, and bind can also be called on a root inflated elsewhere. Every view
 * is checked before construction, so a missing view shows up as an exception at bind time rather
 * than as a null later on.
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

public final class FragmentAlertWithLinkPopupBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView closeRedBtn;

  @NonNull
  public final TextView loginConfirmationHeaderText;

  @NonNull
  public final TextView loginConfirmationText;

  private FragmentAlertWithLinkPopupBinding(@NonNull FrameLayout rootView,
      @NonNull TextView closeRedBtn, @NonNull TextView loginConfirmationHeaderText,
      @NonNull TextView loginConfirmationText) {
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
  public static FragmentAlertWithLinkPopupBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and nothing is attached, so the root's layout params come from its XML
    // alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAlertWithLinkPopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params; attaching happens below
    // and only on request, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_alert_with_link_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAlertWithLinkPopupBinding bind(@NonNull View rootView) {
    int id;
    // Each miss breaks out of this block with id left at the failing id, which the error path
    // below turns into a readable name.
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

      // Throws ClassCastException if the layout's root is not a FrameLayout.
      return new FragmentAlertWithLinkPopupBinding((FrameLayout) rootView, closeRedBtn,
          loginConfirmationHeaderText, loginConfirmationText);
    }
    // getResourceName turns the numeric id into its package:type/name form for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
