package com.obnomex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of buy_top_layout, which fragment_buy includes and binds through bind(). The layout is
 * bound by its root only.
 */
public final class BuyTopLayoutBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private BuyTopLayoutBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyTopLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BuyTopLayoutBinding((FrameLayout) rootView);
  }
}
