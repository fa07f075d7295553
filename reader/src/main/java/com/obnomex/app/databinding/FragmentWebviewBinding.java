/*
 * Gives callers typed references to the RelativeLayout root of fragment_webview and its seven
 * required children, among them the WebView, its progress bar and several image views. Each
 * inflate overload inflates the layout and passes its root to bind. bind checks each child id in
 * turn and builds the binding only when all seven are present; otherwise it throws a
 * NullPointerException naming the first missing id. headerShadow is looked up as a plain View, so
 * any view class under that id satisfies it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentWebviewBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot typed as RelativeLayout.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView closeBtn;

  @NonNull
  public final View headerShadow;

  @NonNull
  public final WebView webView;

  @NonNull
  public final ImageView webViewBackBtn;

  @NonNull
  public final ImageView webViewLogo;

  @NonNull
  public final ImageView webViewLogoWoche;

  @NonNull
  public final ProgressBar webViewProgressBar;

  /**
   * Reached only from bind, once every argument has been found non-null.
   */
  private FragmentWebviewBinding(@NonNull RelativeLayout rootView, @NonNull ImageView closeBtn,
      @NonNull View headerShadow, @NonNull WebView webView, @NonNull ImageView webViewBackBtn,
      @NonNull ImageView webViewLogo, @NonNull ImageView webViewLogoWoche,
      @NonNull ProgressBar webViewProgressBar) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.headerShadow = headerShadow;
    this.webView = webView;
    this.webViewBackBtn = webViewBackBtn;
    this.webViewLogo = webViewLogo;
    this.webViewLogoWoche = webViewLogoWoche;
    this.webViewProgressBar = webViewProgressBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Binds a detached tree: with no parent, no parent-derived layout params are applied, and the
   * caller attaches getRoot() itself.
   */
  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates unattached so that the returned view is the layout root that bind expects. A given
    // parent only shapes the layout params until the manual addView.
    View root = inflater.inflate(R.layout.fragment_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentWebviewBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id for the error message.
    int id;
    missingId: {
      // Checked first, so if close_btn is absent the message names it even when later children are
      // missing too.
      id = R.id.close_btn;
      // The generic result is cast to ImageView at this assignment, so a view of another class
      // under close_btn throws ClassCastException instead of being reported as missing.
      ImageView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.header_shadow;
      // Typed as View, so this lookup can fail only because the id is absent, never because of the
      // view's type.
      View headerShadow = ViewBindings.findChildViewById(rootView, id);
      if (headerShadow == null) {
        break missingId;
      }

      id = R.id.web_view;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      id = R.id.web_view_back_btn;
      ImageView webViewBackBtn = ViewBindings.findChildViewById(rootView, id);
      if (webViewBackBtn == null) {
        break missingId;
      }

      id = R.id.web_view_logo;
      ImageView webViewLogo = ViewBindings.findChildViewById(rootView, id);
      if (webViewLogo == null) {
        break missingId;
      }

      id = R.id.web_view_logo_woche;
      ImageView webViewLogoWoche = ViewBindings.findChildViewById(rootView, id);
      if (webViewLogoWoche == null) {
        break missingId;
      }

      id = R.id.web_view_progress_bar;
      ProgressBar webViewProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (webViewProgressBar == null) {
        break missingId;
      }

      // The root must be a RelativeLayout, or this cast throws after all children were already
      // found.
      return new FragmentWebviewBinding((RelativeLayout) rootView, closeBtn, headerShadow, webView,
          webViewBackBtn, webViewLogo, webViewLogoWoche, webViewProgressBar);
    }
    // id still holds the lookup that returned null, because each break leaves it at the failing
    // id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
