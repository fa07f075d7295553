/*
 * Wraps the fragment_navigation_library layout, a RelativeLayout root holding one required
 * FrameLayout container, behind a typed binding. Callers inflate it or bind an existing root; both
 * paths run bind, which throws if the container id is absent.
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

public final class FragmentNavigationLibraryBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout navigationLibraryContainer;

  private FragmentNavigationLibraryBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout navigationLibraryContainer) {
    this.rootView = rootView;
    this.navigationLibraryContainer = navigationLibraryContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationLibraryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNavigationLibraryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so the layout's own root comes back; attaching, when asked for,
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_navigation_library, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationLibraryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With a single lookup, any failure here leaves id as navigationLibraryContainer, which the
    // message then names.
    missingId: {
      id = R.id.navigationLibraryContainer;
      FrameLayout navigationLibraryContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationLibraryContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the passed root is not a RelativeLayout.
      return new FragmentNavigationLibraryBinding((RelativeLayout) rootView,
          navigationLibraryContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
