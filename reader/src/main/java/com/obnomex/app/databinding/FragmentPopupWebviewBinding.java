/*
 * Holds typed references to a popup layout built on a FrameLayout root. The layout contains a
 * title, a closeBtn text view, a bottom layout, a web view with its progress bar, and a group of
 * privacy views: two info texts, a button, a switch, a consent layout, a legacy layout and a
 * frame. inflate produces the view tree and always delegates to bind, which resolves all twelve
 * children in a fixed order and builds the holder only when every one was found. The first missing
 * child ends the lookup and is reported by its resource name in a NullPointerException; later
 * children are not searched.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentPopupWebviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomLayout;

  /**
   * closeBtn is declared as a TextView, so only TextView methods are available on it without a
   * cast.
   */
  @NonNull
  public final TextView closeBtn;

  @NonNull
  public final TextView popupTitle;

  @NonNull
  public final Button privacyButton;

  @NonNull
  public final LinearLayout privacyConsentLayout;

  @NonNull
  public final TextView privacyInfo1;

  @NonNull
  public final TextView privacyInfo2;

  @NonNull
  public final FrameLayout privacyLayout;

  @NonNull
  public final LinearLayout privacyLegacyLayout;

  @NonNull
  public final SwitchCompat privacySwitch;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Private: only bind calls it, after every argument has passed its null check, which is what
   * backs the NonNull annotations on the fields.
   */
  private FragmentPopupWebviewBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomLayout, @NonNull TextView closeBtn, @NonNull TextView popupTitle,
      @NonNull Button privacyButton, @NonNull LinearLayout privacyConsentLayout,
      @NonNull TextView privacyInfo1, @NonNull TextView privacyInfo2,
      @NonNull FrameLayout privacyLayout, @NonNull LinearLayout privacyLegacyLayout,
      @NonNull SwitchCompat privacySwitch, @NonNull WebView webView,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.bottomLayout = bottomLayout;
    this.closeBtn = closeBtn;
    this.popupTitle = popupTitle;
    this.privacyButton = privacyButton;
    this.privacyConsentLayout = privacyConsentLayout;
    this.privacyInfo1 = privacyInfo1;
    this.privacyInfo2 = privacyInfo2;
    this.privacyLayout = privacyLayout;
    this.privacyLegacyLayout = privacyLegacyLayout;
    this.privacySwitch = privacySwitch;
    this.webView = webView;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPopupWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPopupWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here, so the inflater returns the layout's own root rather than the
    // parent, and that root is what bind needs for its FrameLayout cast.
    View root = inflater.inflate(R.layout.fragment_popup_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPopupWebviewBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Lookups run in declaration order. If both bottom_layout and webView were missing, only
      // bottom_layout would be reported, because each break leaves id at the value set just before
      // it.
      id = R.id.bottom_layout;
      LinearLayout bottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (bottomLayout == null) {
        break missingId;
      }

      id = R.id.closeBtn;
      TextView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.popupTitle;
      TextView popupTitle = ViewBindings.findChildViewById(rootView, id);
      if (popupTitle == null) {
        break missingId;
      }

      id = R.id.privacyButton;
      Button privacyButton = ViewBindings.findChildViewById(rootView, id);
      if (privacyButton == null) {
        break missingId;
      }

      id = R.id.privacyConsentLayout;
      LinearLayout privacyConsentLayout = ViewBindings.findChildViewById(rootView, id);
      if (privacyConsentLayout == null) {
        break missingId;
      }

      id = R.id.privacyInfo1;
      TextView privacyInfo1 = ViewBindings.findChildViewById(rootView, id);
      if (privacyInfo1 == null) {
        break missingId;
      }

      id = R.id.privacyInfo2;
      TextView privacyInfo2 = ViewBindings.findChildViewById(rootView, id);
      if (privacyInfo2 == null) {
        break missingId;
      }

      id = R.id.privacyLayout;
      FrameLayout privacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (privacyLayout == null) {
        break missingId;
      }

      id = R.id.privacyLegacyLayout;
      LinearLayout privacyLegacyLayout = ViewBindings.findChildViewById(rootView, id);
      if (privacyLegacyLayout == null) {
        break missingId;
      }

      id = R.id.privacySwitch;
      // The layout must hold a SwitchCompat under this ID. The lookup result is cast to the
      // variable's type, so a different widget class here surfaces as a ClassCastException, not as
      // the missing-view error.
      SwitchCompat privacySwitch = ViewBindings.findChildViewById(rootView, id);
      if (privacySwitch == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.webViewProgressBar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // The root cast assumes the layout's top element is a FrameLayout.
      return new FragmentPopupWebviewBinding((FrameLayout) rootView, bottomLayout, closeBtn,
          popupTitle, privacyButton, privacyConsentLayout, privacyInfo1, privacyInfo2, privacyLayout,
          privacyLegacyLayout, privacySwitch, webView, webViewProgressBar);
    }
    // Example: with privacySwitch absent, id holds R.id.privacySwitch and the message ends in a
    // name of the form package:id/privacySwitch.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
