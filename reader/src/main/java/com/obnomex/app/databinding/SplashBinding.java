/*
 * Binds the splash layout, a FrameLayout root with a top and a bottom TextView. Both inflate
 * overloads inflate the layout and then call bind. bind looks up the two texts by id, bottom
 * first, and builds the binding only if both exist.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class SplashBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView splashBottomText;

  @NonNull
  public final TextView splashTopText;

  /**
   * Private, so only bind creates instances, and it does so after both text views have been found.
   */
  private SplashBinding(@NonNull FrameLayout rootView, @NonNull TextView splashBottomText,
      @NonNull TextView splashTopText) {
    this.rootView = rootView;
    this.splashBottomText = splashBottomText;
    this.splashTopText = splashTopText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SplashBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Attach is false so bind receives the new root rather than parent; the manual attach below
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.splash, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SplashBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.splash_bottom_text;
      // Because the bottom text is looked up first, a layout missing both ids yields a message
      // naming splash_bottom_text.
      TextView splashBottomText = ViewBindings.findChildViewById(rootView, id);
      if (splashBottomText == null) {
        break missingId;
      }

      id = R.id.splash_top_text;
      TextView splashTopText = ViewBindings.findChildViewById(rootView, id);
      if (splashTopText == null) {
        break missingId;
      }

      // The cast assumes a FrameLayout root; any other type throws ClassCastException here.
      return new SplashBinding((FrameLayout) rootView, splashBottomText, splashTopText);
    }
    // Resolves the id of the missing view to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
