package com.obnomex.app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of html_reader_ppd_bar_layout, which html_reader_top_bar_woche includes and binds through
 * bind(). The layout is bound by its root only.
 */
public final class HtmlReaderPpdBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  private HtmlReaderPpdBarLayoutBinding(@NonNull RelativeLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderPpdBarLayoutBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HtmlReaderPpdBarLayoutBinding((RelativeLayout) rootView);
  }
}
