package com.obnomex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of buy_top_product_middle_button, which fragment_buy includes and binds through bind().
 * The layout is bound by its root only.
 */
public final class BuyTopProductMiddleButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private BuyTopProductMiddleButtonBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyTopProductMiddleButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BuyTopProductMiddleButtonBinding((FrameLayout) rootView);
  }
}
