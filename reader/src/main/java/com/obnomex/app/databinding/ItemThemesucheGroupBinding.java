/*
 * Binds the item_themesuche_group layout, whose root is a ConstraintLayout, to one TextView with
 * id lib_groups_filter_text_view. The inflate overloads create the root and pass it to bind, which
 * returns the object or throws NullPointerException naming the missing id. The lookup and fields
 * match those used for item_library_group, but the resource inflated here is
 * item_themesuche_group.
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

public final class ItemThemesucheGroupBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView libGroupsFilterTextView;

  private ItemThemesucheGroupBinding(@NonNull ConstraintLayout rootView,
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
  public static ItemThemesucheGroupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemThemesucheGroupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation does not attach. A true attachToParent adds the root afterwards and requires a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_themesuche_group, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemThemesucheGroupBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    missingId: {
      // This id is shared with the library group item. The lookup is scoped to this root, so it
      // finds only this layout's view.
      id = R.id.lib_groups_filter_text_view;
      TextView libGroupsFilterTextView = ViewBindings.findChildViewById(rootView, id);
      if (libGroupsFilterTextView == null) {
        break missingId;
      }

      return new ItemThemesucheGroupBinding((ConstraintLayout) rootView, libGroupsFilterTextView);
    }
    // Only a failed lookup reaches this point, and id still holds lib_groups_filter_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
