/*
 * Gives the onboarding layout's close button, page control layout and view pager as typed fields
 * on a FrameLayout root. inflate builds the layout and calls bind, which looks the three views up
 * by id in order and throws on the first one missing.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

public final class ActivityOnboardingBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton onboardingCloseButton;

  @NonNull
  public final LinearLayout onboardingPageControl;

  @NonNull
  public final FixedViewPager onboardingViewPager;

  private ActivityOnboardingBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton onboardingCloseButton, @NonNull LinearLayout onboardingPageControl,
      @NonNull FixedViewPager onboardingViewPager) {
    this.rootView = rootView;
    this.onboardingCloseButton = onboardingCloseButton;
    this.onboardingPageControl = onboardingPageControl;
    this.onboardingViewPager = onboardingViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so the inflated root, not the parent, comes back; it is added to the parent
    // only when attachToParent is true, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // Set before each lookup so the exception can name the missing view's resource.
    int id;
    missingId: {
      id = R.id.onboarding_close_button;
      ImageButton onboardingCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (onboardingCloseButton == null) {
        break missingId;
      }

      id = R.id.onboarding_page_control;
      LinearLayout onboardingPageControl = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPageControl == null) {
        break missingId;
      }

      id = R.id.onboarding_view_pager;
      // The pager is taken as FixedViewPager; a view with this id of another class fails with
      // ClassCastException at this assignment.
      FixedViewPager onboardingViewPager = ViewBindings.findChildViewById(rootView, id);
      if (onboardingViewPager == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so any other root type throws ClassCastException.
      return new ActivityOnboardingBinding((FrameLayout) rootView, onboardingCloseButton,
          onboardingPageControl, onboardingViewPager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
