/*
 * Binds the layout_multisession_logout_done layout, whose root is a ConstraintLayout, to an
 * ImageView close button and to a container field. Only close_button is looked up by id. The
 * container is the root view itself, so logoutDoneContainer and getRoot return the same object.
 * bind throws NullPointerException with the resource name when close_button is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class LayoutMultisessionLogoutDoneBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView closeButton;

  @NonNull
  public final ConstraintLayout logoutDoneContainer;

  private LayoutMultisessionLogoutDoneBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView closeButton, @NonNull ConstraintLayout logoutDoneContainer) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.logoutDoneContainer = logoutDoneContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches. When attachToParent is true, the root is added to the parent
    // below, which must then be non-null.
    View root = inflater.inflate(R.layout.layout_multisession_logout_done, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutMultisessionLogoutDoneBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.close_button;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      // The container is the root itself rather than a child found by id. A lookup would not be
      // needed, and bind does not make one.
      ConstraintLayout logoutDoneContainer = (ConstraintLayout) rootView;

      // The root is cast twice, once for the root field and once for the container. Both casts
      // fail with ClassCastException if the root is not a ConstraintLayout.
      return new LayoutMultisessionLogoutDoneBinding((ConstraintLayout) rootView, closeButton,
          logoutDoneContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
