package com.obnomex.app.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of html_reader_overview, which html_reader_activity and html_reader_activity_fas include
 * and bind through bind(). The layout is bound by its root only.
 */
public final class HtmlReaderOverviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  private HtmlReaderOverviewBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderOverviewBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new HtmlReaderOverviewBinding((FrameLayout) rootView);
  }
}
