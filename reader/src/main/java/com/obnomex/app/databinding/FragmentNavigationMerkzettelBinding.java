/*
 * Wraps the fragment_navigation_merkzettel layout in a typed holder. It inflates the layout, looks
 * up its one required child, a FrameLayout, and keeps the root and that child in final fields.
 * Both inflate overloads end in bind, and bind also accepts a view inflated elsewhere, so every
 * instance passes the same check. A missing child fails at once with a NullPointerException that
 * names the resource.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentNavigationMerkzettelBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout navigationMerkzettelContainer;

  /**
   * Private, so bind is the only way in, and an instance exists only after the child was found.
   */
  private FragmentNavigationMerkzettelBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout navigationMerkzettelContainer) {
    this.rootView = rootView;
    this.navigationMerkzettelContainer = navigationMerkzettelContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationMerkzettelBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNavigationMerkzettelBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is handed over only so the inflater can build layout params. Attaching is left to
    // the addView below, so attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_navigation_merkzettel, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationMerkzettelBinding bind(@NonNull View rootView) {
    int id;
    // The labelled block lets a failed lookup break straight to the error path, with id still
    // holding the ID that was not found.
    missingId: {
      id = R.id.navigation_merkzettel_container;
      FrameLayout navigationMerkzettelContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationMerkzettelContainer == null) {
        break missingId;
      }

      // The layout root must be a RelativeLayout, or this cast throws ClassCastException.
      return new FragmentNavigationMerkzettelBinding((RelativeLayout) rootView,
          navigationMerkzettelContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
