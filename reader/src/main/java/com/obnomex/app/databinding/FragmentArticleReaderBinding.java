/*
 * Binds the fragment_article_reader layout, whose RelativeLayout root holds one required WebView.
 * Both inflate overloads route through bind, which throws with the id's resource name if the
 * WebView is absent, so articleWebview is never null on a constructed binding.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentArticleReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final WebView articleWebview;

  private FragmentArticleReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull WebView articleWebview) {
    this.rootView = rootView;
    this.articleWebview = articleWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentArticleReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentArticleReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done separately below and only when asked; asking with a null parent throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.fragment_article_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentArticleReaderBinding bind(@NonNull View rootView) {
    int id;
    // With a single lookup, a miss can only leave id at article_webview's id when control breaks
    // out.
    missingId: {
      id = R.id.article_webview;
      WebView articleWebview = ViewBindings.findChildViewById(rootView, id);
      if (articleWebview == null) {
        break missingId;
      }

      // The layout's root element must be a RelativeLayout, or this cast throws
      // ClassCastException.
      return new FragmentArticleReaderBinding((RelativeLayout) rootView, articleWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
