/*
 * Binds the fragment_html_resorts_list layout: a FrameLayout root holding one required
 * RecyclerView. Both inflate methods create the tree and call bind, which finds the list or throws
 * with the ID's resource name.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentHtmlResortsListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView resortsList;

  private FragmentHtmlResortsListBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView resortsList) {
    this.rootView = rootView;
    this.resortsList = resortsList;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentHtmlResortsListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentHtmlResortsListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the layout root is returned; with attachToParent true, the parent
    // must be non-null for addView below.
    View root = inflater.inflate(R.layout.fragment_html_resorts_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHtmlResortsListBinding bind(@NonNull View rootView) {
    int id;
    // Only one ID is checked, so any exception thrown from this method always names resortsList.
    missingId: {
      id = R.id.resortsList;
      RecyclerView resortsList = ViewBindings.findChildViewById(rootView, id);
      if (resortsList == null) {
        break missingId;
      }

      // The cast requires the layout root to be a FrameLayout; another root type throws a
      // ClassCastException.
      return new FragmentHtmlResortsListBinding((FrameLayout) rootView, resortsList);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
