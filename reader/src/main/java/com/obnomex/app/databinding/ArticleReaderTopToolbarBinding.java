/*
 * Maps the article reader's top toolbar onto typed fields: a back button, date and page number
 * texts, two logo images and three FrameLayouts. inflate builds the layout and passes its root to
 * bind. bind requires all eight children, stops at the first one it cannot find, and otherwise
 * constructs the binding with the root cast to FrameLayout. Every field is final and non-null once
 * constructed.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ArticleReaderTopToolbarBinding implements ViewBinding {
  /**
   * Exposed through getRoot; it is the view bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed Button, so if the view with this id is of another class bind fails with
   * ClassCastException rather than the missing-view error.
   */
  @NonNull
  public final Button pdfArticleBackButton;

  /**
   * Looked up by its own id independently of pdfArticleBackButton; bind does not check how the two
   * are placed.
   */
  @NonNull
  public final FrameLayout pdfArticleBackButtonLayout;

  @NonNull
  public final TextView pdfArticleDateTextView;

  @NonNull
  public final FrameLayout pdfArticleDateTextViewLayout;

  @NonNull
  public final FrameLayout pdfArticleLogoLayout;

  @NonNull
  public final ImageView pdfArticleLogoView;

  /**
   * A second logo image, required just like pdfArticleLogoView.
   */
  @NonNull
  public final ImageView pdfArticleLogoWocheView;

  @NonNull
  public final TextView pdfArticlePageNoTextView;

  /**
   * Called only from bind once all eight children were found.
   */
  private ArticleReaderTopToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull Button pdfArticleBackButton, @NonNull FrameLayout pdfArticleBackButtonLayout,
      @NonNull TextView pdfArticleDateTextView, @NonNull FrameLayout pdfArticleDateTextViewLayout,
      @NonNull FrameLayout pdfArticleLogoLayout, @NonNull ImageView pdfArticleLogoView,
      @NonNull ImageView pdfArticleLogoWocheView, @NonNull TextView pdfArticlePageNoTextView) {
    this.rootView = rootView;
    this.pdfArticleBackButton = pdfArticleBackButton;
    this.pdfArticleBackButtonLayout = pdfArticleBackButtonLayout;
    this.pdfArticleDateTextView = pdfArticleDateTextView;
    this.pdfArticleDateTextViewLayout = pdfArticleDateTextViewLayout;
    this.pdfArticleLogoLayout = pdfArticleLogoLayout;
    this.pdfArticleLogoView = pdfArticleLogoView;
    this.pdfArticleLogoWocheView = pdfArticleLogoWocheView;
    this.pdfArticlePageNoTextView = pdfArticlePageNoTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleReaderTopToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleReaderTopToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the toolbar root that bind expects.
    View root = inflater.inflate(R.layout.article_reader_top_toolbar, parent, false);
    // A non-null parent is required when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleReaderTopToolbarBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported below.
    int id;
    // Checks run in field order, so if the back button and the logo are both absent the error
    // names the back button.
    missingId: {
      id = R.id.pdfArticleBackButton;
      Button pdfArticleBackButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBackButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleBackButtonLayout;
      FrameLayout pdfArticleBackButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBackButtonLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleDateTextView;
      TextView pdfArticleDateTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleDateTextView == null) {
        break missingId;
      }

      id = R.id.pdfArticleDateTextViewLayout;
      FrameLayout pdfArticleDateTextViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleDateTextViewLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleLogoLayout;
      FrameLayout pdfArticleLogoLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleLogoView;
      ImageView pdfArticleLogoView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoView == null) {
        break missingId;
      }

      id = R.id.pdfArticleLogoWocheView;
      ImageView pdfArticleLogoWocheView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleLogoWocheView == null) {
        break missingId;
      }

      id = R.id.pdfArticlePageNoTextView;
      TextView pdfArticlePageNoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticlePageNoTextView == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the root is not a FrameLayout, even after every
      // child was found.
      return new ArticleReaderTopToolbarBinding((FrameLayout) rootView, pdfArticleBackButton,
          pdfArticleBackButtonLayout, pdfArticleDateTextView, pdfArticleDateTextViewLayout,
          pdfArticleLogoLayout, pdfArticleLogoView, pdfArticleLogoWocheView,
          pdfArticlePageNoTextView);
    }
    // E.g. a layout lacking only the page number text yields a message ending in
    // com.obnomex.app:id/pdfArticlePageNoTextView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
