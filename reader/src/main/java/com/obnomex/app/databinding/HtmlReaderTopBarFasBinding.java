package com.obnomex.app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of html_reader_top_bar_fas, which html_reader_activity_fas includes and binds through
 * bind(). The layout is bound by its root only.
 */
public final class HtmlReaderTopBarFasBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private HtmlReaderTopBarFasBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderTopBarFasBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HtmlReaderTopBarFasBinding((RelativeLayout) rootView);
  }
}
