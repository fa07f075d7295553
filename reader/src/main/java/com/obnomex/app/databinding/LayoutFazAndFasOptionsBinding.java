/*
 * Wraps the layout_faz_and_fas_options layout, whose root is a LinearLayout, without exposing any
 * child views. bind only null-checks and casts the root, so callers reach inner views through
 * getRoot.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class LayoutFazAndFasOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private LayoutFazAndFasOptionsBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout parameters only. Attaching happens in the next step when
    // requested, and then the parent must not be null.
    View root = inflater.inflate(R.layout.layout_faz_and_fas_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutFazAndFasOptionsBinding bind(@NonNull View rootView) {
    // No ids are looked up, so this null check is the only failure path besides the LinearLayout
    // cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new LayoutFazAndFasOptionsBinding((LinearLayout) rootView);
  }
}
