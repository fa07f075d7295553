/*
 * Holds typed references to the bottom toolbar of the article PDF reader: the action buttons plus
 * the share frame and its progress bar. The inflate methods build the layout and forward its root
 * to bind. bind looks up nine required children in a fixed order and hands them, with the root
 * cast to FrameLayout, to the private constructor. Construction fails with an exception naming the
 * first absent id, so every field of a returned binding refers to a real view.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ArticlePdfReaderBottomToolbarBinding implements ViewBinding {
  /**
   * Exposed through getRoot; the same view bind cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageButton pdfArticleBookmarkButton;

  @NonNull
  public final ImageButton pdfArticlePodcastButton;

  @NonNull
  public final ImageButton pdfArticleSearchButton;

  @NonNull
  public final ImageButton pdfArticleShareButton;

  /**
   * Bound on its own id, separately from pdfArticleShareButton and pdfArticleShareProgressBar;
   * bind checks each of the three independently.
   */
  @NonNull
  public final FrameLayout pdfArticleShareLayout;

  @NonNull
  public final ProgressBar pdfArticleShareProgressBar;

  /**
   * Both TTS buttons are required and bound as distinct views; bind only fetches them and does not
   * choose between them.
   */
  @NonNull
  public final ImageButton pdfArticleTTSButton;

  @NonNull
  public final ImageButton pdfArticleTTSWithoutPodcastButton;

  @NonNull
  public final ImageButton pdfArticleTextSizeButton;

  /**
   * Called only from bind, after every argument has been checked non-null.
   */
  private ArticlePdfReaderBottomToolbarBinding(@NonNull FrameLayout rootView,
      @NonNull ImageButton pdfArticleBookmarkButton,
      @NonNull ImageButton pdfArticlePodcastButton, @NonNull ImageButton pdfArticleSearchButton,
      @NonNull ImageButton pdfArticleShareButton, @NonNull FrameLayout pdfArticleShareLayout,
      @NonNull ProgressBar pdfArticleShareProgressBar, @NonNull ImageButton pdfArticleTTSButton,
      @NonNull ImageButton pdfArticleTTSWithoutPodcastButton,
      @NonNull ImageButton pdfArticleTextSizeButton) {
    this.rootView = rootView;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticlePodcastButton = pdfArticlePodcastButton;
    this.pdfArticleSearchButton = pdfArticleSearchButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfArticleShareLayout = pdfArticleShareLayout;
    this.pdfArticleShareProgressBar = pdfArticleShareProgressBar;
    this.pdfArticleTTSButton = pdfArticleTTSButton;
    this.pdfArticleTTSWithoutPodcastButton = pdfArticleTTSWithoutPodcastButton;
    this.pdfArticleTextSizeButton = pdfArticleTextSizeButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the call returns the toolbar root itself, not parent.
    View root = inflater.inflate(R.layout.article_pdf_reader_bottom_toolbar, parent, false);
    // A true attachToParent needs a non-null parent, which is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticlePdfReaderBottomToolbarBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported below.
    int id;
    // Lookups follow field order; the first null breaks out of the block with id naming the
    // missing view.
    missingId: {
      id = R.id.pdfArticleBookmarkButton;
      // findChildViewById is generic, so a view with this id but another class fails with
      // ClassCastException here rather than reaching the missing-view error.
      ImageButton pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBookmarkButton == null) {
        break missingId;
      }

      id = R.id.pdfArticlePodcastButton;
      ImageButton pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticlePodcastButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleSearchButton;
      ImageButton pdfArticleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleSearchButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareButton;
      ImageButton pdfArticleShareButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareLayout;
      FrameLayout pdfArticleShareLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareLayout == null) {
        break missingId;
      }

      id = R.id.pdfArticleShareProgressBar;
      ProgressBar pdfArticleShareProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleShareProgressBar == null) {
        break missingId;
      }

      id = R.id.pdfArticleTTSButton;
      ImageButton pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTTSButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleTTSWithoutPodcastButton;
      ImageButton pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTTSWithoutPodcastButton == null) {
        break missingId;
      }

      id = R.id.pdfArticleTextSizeButton;
      ImageButton pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTextSizeButton == null) {
        break missingId;
      }

      // Reached only when all nine lookups succeeded; the root cast throws if the root is not a
      // FrameLayout.
      return new ArticlePdfReaderBottomToolbarBinding((FrameLayout) rootView,
          pdfArticleBookmarkButton, pdfArticlePodcastButton, pdfArticleSearchButton,
          pdfArticleShareButton, pdfArticleShareLayout, pdfArticleShareProgressBar,
          pdfArticleTTSButton, pdfArticleTTSWithoutPodcastButton, pdfArticleTextSizeButton);
    }
    // E.g. with the bookmark and podcast buttons found but the search button absent, the message
    // ends in com.obnomex.app:id/pdfArticleSearchButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
