package com.obnomex.app.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

/**
 * Binding of p4p_tmgs_item_no_search_results, which fragment_search includes and binds through
 * bind(). The layout is bound by its root only.
 */
public final class P4pTmgsItemNoSearchResultsBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  private P4pTmgsItemNoSearchResultsBinding(@NonNull TextView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static P4pTmgsItemNoSearchResultsBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new P4pTmgsItemNoSearchResultsBinding((TextView) rootView);
  }
}
