/*
 * Binds the main activity layout: two frame containers plus included navigation and splash
 * layouts, each included one wrapped in its own binding type. bind resolves them in a fixed order,
 * stops at the first missing id and throws with that id's resource name. The root doubles as the
 * content field.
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

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout content;

  @NonNull
  public final FrameLayout mainContainer;

  @NonNull
  public final TabbarBinding mainNavigation;

  @NonNull
  public final FrameLayout mainNavigationContainer;

  @NonNull
  public final SplashBinding mainSplash;

  private ActivityMainBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout content,
      @NonNull FrameLayout mainContainer, @NonNull TabbarBinding mainNavigation,
      @NonNull FrameLayout mainNavigationContainer, @NonNull SplashBinding mainSplash) {
    this.rootView = rootView;
    this.content = content;
    this.mainContainer = mainContainer;
    this.mainNavigation = mainNavigation;
    this.mainNavigationContainer = mainNavigationContainer;
    this.mainSplash = mainSplash;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the root view itself; the root is added to the parent
    // only when asked, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Tracks the id of the current lookup so the exception after the labeled block can name the
    // view that was not found.
    int id;
    missingId: {
      // content is the root cast to RelativeLayout, not a looked-up child, so it needs no null
      // check; a root of another type throws ClassCastException before any lookup runs.
      RelativeLayout content = (RelativeLayout) rootView;

      id = R.id.main_container;
      FrameLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.main_navigation;
      View mainNavigation = ViewBindings.findChildViewById(rootView, id);
      if (mainNavigation == null) {
        break missingId;
      }
      // The navigation child is handed to TabbarBinding only after its null check, so that binding
      // never receives null.
      TabbarBinding binding_mainNavigation = TabbarBinding.bind(mainNavigation);

      id = R.id.main_navigation_container;
      FrameLayout mainNavigationContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainNavigationContainer == null) {
        break missingId;
      }

      id = R.id.main_splash;
      View mainSplash = ViewBindings.findChildViewById(rootView, id);
      if (mainSplash == null) {
        break missingId;
      }
      // The splash is wrapped the same way; it is the last lookup, so reaching this point means
      // every required view was found.
      SplashBinding binding_mainSplash = SplashBinding.bind(mainSplash);

      return new ActivityMainBinding((RelativeLayout) rootView, content, mainContainer,
          binding_mainNavigation, mainNavigationContainer, binding_mainSplash);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
