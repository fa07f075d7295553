/*
 * Inflates or binds the fragment_navigation_themesuche layout and holds its RelativeLayout root
 * together with the FrameLayout registered as navigation_themensuche_container. Callers use
 * inflate for a fresh view or bind for one that already exists. Both paths run the same lookup,
 * which throws a NullPointerException carrying the resource name when the container is absent.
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

public final class FragmentNavigationThemesucheBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout navigationThemensucheContainer;

  private FragmentNavigationThemesucheBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout navigationThemensucheContainer) {
    this.rootView = rootView;
    this.navigationThemensucheContainer = navigationThemensucheContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentNavigationThemesucheBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, no layout params from a container are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentNavigationThemesucheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_navigation_themesuche, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentNavigationThemesucheBinding bind(@NonNull View rootView) {
    int id;
    // On a failed lookup the break skips the constructor and reaches the throw with id set to the
    // missing container's ID.
    missingId: {
      id = R.id.navigation_themensuche_container;
      FrameLayout navigationThemensucheContainer = ViewBindings.findChildViewById(rootView, id);
      if (navigationThemensucheContainer == null) {
        break missingId;
      }

      // The root of the layout must be a RelativeLayout, or this cast throws ClassCastException.
      return new FragmentNavigationThemesucheBinding((RelativeLayout) rootView,
          navigationThemensucheContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
