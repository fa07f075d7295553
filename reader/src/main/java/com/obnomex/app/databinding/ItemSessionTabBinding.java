/*
 * Binds the item_session_tab layout, whose root is a LinearLayoutCompat, to a single TextView with
 * id button_title. Inflating goes through bind, which returns the object or throws
 * NullPointerException with the id's resource name when button_title is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionTabBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView buttonTitle;

  private ItemSessionTabBinding(@NonNull LinearLayoutCompat rootView,
      @NonNull TextView buttonTitle) {
    this.rootView = rootView;
    this.buttonTitle = buttonTitle;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionTabBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionTabBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is inflated with layout parameters from the parent but is not attached. It is
    // attached by addView only on request, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_session_tab, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionTabBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // With one lookup, a break here can only mean button_title was not found, so the message below
    // always names that id.
    missingId: {
      id = R.id.button_title;
      TextView buttonTitle = ViewBindings.findChildViewById(rootView, id);
      if (buttonTitle == null) {
        break missingId;
      }

      // The cast expects a LinearLayoutCompat root. A root of another type throws
      // ClassCastException.
      return new ItemSessionTabBinding((LinearLayoutCompat) rootView, buttonTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
