/*
 * Binds the item_library_date_filter layout, whose root is a single TextView with no children to
 * look up; that one view is stored both as the root and as itemIssueDate.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class ItemLibraryDateFilterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * The same object as the root returned by getRoot().
   */
  @NonNull
  public final TextView itemIssueDate;

  private ItemLibraryDateFilterBinding(@NonNull TextView rootView,
      @NonNull TextView itemIssueDate) {
    this.rootView = rootView;
    this.itemIssueDate = itemIssueDate;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLibraryDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLibraryDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_library_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLibraryDateFilterBinding bind(@NonNull View rootView) {
    // bind checks for null explicitly despite the @NonNull annotation, so a null view fails with a
    // NullPointerException whose message is rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Casting a root that is not a TextView throws ClassCastException here.
    TextView itemIssueDate = (TextView) rootView;

    return new ItemLibraryDateFilterBinding((TextView) rootView, itemIssueDate);
  }
}
