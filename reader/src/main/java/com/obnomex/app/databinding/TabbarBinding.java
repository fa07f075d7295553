package com.obnomex.app.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of tabbar, which activity_main includes and binds through bind(). The layout is bound by
 * its root only.
 */
public final class TabbarBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private TabbarBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabbarBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new TabbarBinding((LinearLayout) rootView);
  }
}
