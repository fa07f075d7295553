package com.obnomex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of buy_top_product_button, which fragment_buy includes twice (left and right product) and
 * binds through bind(). The layout is bound by its root only.
 */
public final class BuyTopProductButtonBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private BuyTopProductButtonBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BuyTopProductButtonBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new BuyTopProductButtonBinding((FrameLayout) rootView);
  }
}
