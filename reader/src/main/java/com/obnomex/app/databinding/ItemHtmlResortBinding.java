/*
 * Wraps the item_html_resort layout, whose root is itself the only bound view, a TextView. bind
 * does no id lookup: it checks the root for null and casts it, so resortItem and getRoot return
 * the same object.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class ItemHtmlResortBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView resortItem;

  private ItemHtmlResortBinding(@NonNull TextView rootView, @NonNull TextView resortItem) {
    this.rootView = rootView;
    this.resortItem = resortItem;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHtmlResortBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHtmlResortBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_html_resort, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHtmlResortBinding bind(@NonNull View rootView) {
    // Without this check a null root would pass both casts and yield a binding holding null
    // despite the @NonNull fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root of any class other than TextView throws ClassCastException here.
    TextView resortItem = (TextView) rootView;

    return new ItemHtmlResortBinding((TextView) rootView, resortItem);
  }
}
