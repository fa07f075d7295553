/*
 * Binds the item_library_group layout by inflating it or taking an existing root, checking that
 * the ConstraintLayout root holds a TextView with id lib_groups_filter_text_view, and returning an
 * object that exposes both views. Both inflate overloads end in bind, so every instance comes out
 * of the same lookup.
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

public final class ItemLibraryGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView libGroupsFilterTextView;

  private ItemLibraryGroupBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView libGroupsFilterTextView) {
    this.rootView = rootView;
    this.libGroupsFilterTextView = libGroupsFilterTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never allowed to attach. The parent is passed only so the root gets layout
    // parameters from it, and attaching is done by hand below. A true attachToParent with a null
    // parent fails at addView.
    View root = inflater.inflate(R.layout.item_library_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryGroupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      id = R.id.lib_groups_filter_text_view;
      TextView libGroupsFilterTextView = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterTextView == null) {
        break missingId;
      }

      return new ItemLibraryGroupBinding((ConstraintLayout) rootView, libGroupsFilterTextView);
    }
    // Only the break reaches this point. getResourceName turns the int id into its resource name
    // for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
