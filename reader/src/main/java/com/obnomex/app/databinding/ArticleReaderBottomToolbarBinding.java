/*
 * Binds the article reader's bottom toolbar, where every child is optional: bind looks up seven
 * image views by id and stores whatever it finds, null included. It never throws for a missing
 * view and never casts the root, so any root View is accepted, and callers must null-check each
 * field before use.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ArticleReaderBottomToolbarBinding implements ViewBinding {
  /**
   * Kept as a plain View, so getRoot returns it without any cast.
   */
  @NonNull
  private final View rootView;

  /**
   * Null when the bound tree has no view with this id; the same holds for every field below.
   */
  @Nullable
  public final ImageView pdfArticleBookmarkButton;

  @Nullable
  public final ImageView pdfArticlePodcastButton;

  @Nullable
  public final ImageView pdfArticleShareButton;

  @Nullable
  public final ImageView pdfArticleTTSButton;

  @Nullable
  public final ImageView pdfArticleTTSWithoutPodcastButton;

  @Nullable
  public final ImageView pdfArticleTextSizeButton;

  @Nullable
  public final ImageView shareButton;

  /**
   * Accepts null for every child; only rootView must be present.
   */
  private ArticleReaderBottomToolbarBinding(@NonNull View rootView,
      @Nullable ImageView pdfArticleBookmarkButton, @Nullable ImageView pdfArticlePodcastButton,
      @Nullable ImageView pdfArticleShareButton, @Nullable ImageView pdfArticleTTSButton,
      @Nullable ImageView pdfArticleTTSWithoutPodcastButton,
      @Nullable ImageView pdfArticleTextSizeButton, @Nullable ImageView shareButton) {
    this.rootView = rootView;
    this.pdfArticleBookmarkButton = pdfArticleBookmarkButton;
    this.pdfArticlePodcastButton = pdfArticlePodcastButton;
    this.pdfArticleShareButton = pdfArticleShareButton;
    this.pdfArticleTTSButton = pdfArticleTTSButton;
    this.pdfArticleTTSWithoutPodcastButton = pdfArticleTTSWithoutPodcastButton;
    this.pdfArticleTextSizeButton = pdfArticleTextSizeButton;
    this.shareButton = shareButton;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ArticleReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ArticleReaderBottomToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the returned view is the toolbar root, not parent.
    View root = inflater.inflate(R.layout.article_reader_bottom_toolbar, parent, false);
    // parent must be non-null when attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ArticleReaderBottomToolbarBinding bind(@NonNull View rootView) {
    // All children are optional in this layout, so missing ones are left null.
    ImageView pdfArticleBookmarkButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleBookmarkButton);

    ImageView pdfArticlePodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticlePodcastButton);

    ImageView pdfArticleShareButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleShareButton);

    ImageView pdfArticleTTSButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSButton);

    ImageView pdfArticleTTSWithoutPodcastButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTTSWithoutPodcastButton);

    ImageView pdfArticleTextSizeButton = ViewBindings.findChildViewById(rootView, R.id.pdfArticleTextSizeButton);

    // shareButton and pdfArticleShareButton are separate ids looked up on their own; either, both
    // or neither may come back null.
    ImageView shareButton = ViewBindings.findChildViewById(rootView, R.id.shareButton);

    // Built even when all seven lookups returned null, giving a binding whose only non-null member
    // is the root.
    return new ArticleReaderBottomToolbarBinding(rootView, pdfArticleBookmarkButton,
        pdfArticlePodcastButton, pdfArticleShareButton, pdfArticleTTSButton,
        pdfArticleTTSWithoutPodcastButton, pdfArticleTextSizeButton, shareButton);
  }
}
