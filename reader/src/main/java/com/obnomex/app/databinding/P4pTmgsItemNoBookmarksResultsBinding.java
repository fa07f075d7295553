/*
 * Wraps the p4p_tmgs_item_no_bookmarks_results layout, a lone TextView root, in a ViewBinding.
 * Both inflate overloads end in bind, which casts the root and keeps it as the only field.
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

public final class P4pTmgsItemNoBookmarksResultsBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private P4pTmgsItemNoBookmarksResultsBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsItemNoBookmarksResultsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static P4pTmgsItemNoBookmarksResultsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false still gives root the parent's layout params before any addView,
    // and attaching requires a non-null parent.
    View root = inflater.inflate(R.layout.p4p_tmgs_item_no_bookmarks_results, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static P4pTmgsItemNoBookmarksResultsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView fails here with ClassCastException, and a null one was already
    // rejected above.
    return new P4pTmgsItemNoBookmarksResultsBinding((TextView) rootView);
  }
}
