/*
 * Wraps the item_kiosk_date_filter layout, whose root is itself a TextView and the only bound
 * view. bind performs no lookup by id: it rejects a null root and casts it, so itemIssueDate and
 * getRoot are the same object.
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

public final class ItemKioskDateFilterBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView itemIssueDate;

  private ItemKioskDateFilterBinding(@NonNull TextView rootView, @NonNull TextView itemIssueDate) {
    this.rootView = rootView;
    this.itemIssueDate = itemIssueDate;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemKioskDateFilterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemKioskDateFilterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_kiosk_date_filter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemKioskDateFilterBinding bind(@NonNull View rootView) {
    // Needed because the casts below accept null; without it the binding would hold null in both
    // @NonNull fields.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Any root class other than TextView throws ClassCastException here.
    TextView itemIssueDate = (TextView) rootView;

    return new ItemKioskDateFilterBinding((TextView) rootView, itemIssueDate);
  }
}
