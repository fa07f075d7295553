/*
 * Gives typed access to the fragment_onboarding_page layout, a RelativeLayout root holding one
 * required ImageView. inflate builds the view tree and hands it to bind, which looks up the image
 * view. bind throws a NullPointerException naming its resource when it is missing, and otherwise
 * returns a holder whose two fields never change.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentOnboardingPageBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView onboardingPageImageView;

  private FragmentOnboardingPageBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView onboardingPageImageView) {
    this.rootView = rootView;
    this.onboardingPageImageView = onboardingPageImageView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOnboardingPageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false and adding the view afterwards means the view returned
    // here is always the inflated layout root, whatever the caller passed.
    View root = inflater.inflate(R.layout.fragment_onboarding_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOnboardingPageBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.onboarding_page_image_view;
      ImageView onboardingPageImageView = ViewBindings.findChildViewById(rootView, id);
      if (onboardingPageImageView == null) {
        break missingId;
      }

      return new FragmentOnboardingPageBinding((RelativeLayout) rootView, onboardingPageImageView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // The message is the fixed prefix followed by the full resource name of the missing ID, so the
    // failing layout entry can be found from a log.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
