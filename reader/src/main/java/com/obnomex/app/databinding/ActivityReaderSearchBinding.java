/*
 * Wraps the reader search layout, which exposes no child views, so the binding holds only its
 * RelativeLayout root. inflate builds the layout and passes it to bind, which checks the root for
 * null and casts it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class ActivityReaderSearchBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private ActivityReaderSearchBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityReaderSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityReaderSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters; the root is added below when attachToParent is
    // true, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_reader_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityReaderSearchBinding bind(@NonNull View rootView) {
    // With no children to look up, the null check takes the place of per-id checks; a root that is
    // not a RelativeLayout still fails on the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityReaderSearchBinding((RelativeLayout) rootView);
  }
}
