/*
 * Gives typed access to the article reader layout's toolbars and view pager, so callers avoid
 * repeated lookups. inflate builds the layout and hands it to bind. bind looks up each required
 * child by id in a fixed order and throws at the first one missing, naming that id's resource. The
 * two toolbars are included layouts wrapped in their own binding types. The root is exposed twice,
 * as getRoot and as pdfMainLayout.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;

public final class ActivityArticleReaderBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ArticlePdfReaderBottomToolbarBinding pdfArticleBottomBarLayout;

  @NonNull
  public final ArticleReaderTopToolbarBinding pdfArticleTopBarLayout;

  @NonNull
  public final ArticleViewPager pdfArticleViewPager;

  @NonNull
  public final RelativeLayout pdfMainLayout;

  private ActivityArticleReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull ArticlePdfReaderBottomToolbarBinding pdfArticleBottomBarLayout,
      @NonNull ArticleReaderTopToolbarBinding pdfArticleTopBarLayout,
      @NonNull ArticleViewPager pdfArticleViewPager, @NonNull RelativeLayout pdfMainLayout) {
    this.rootView = rootView;
    this.pdfArticleBottomBarLayout = pdfArticleBottomBarLayout;
    this.pdfArticleTopBarLayout = pdfArticleTopBarLayout;
    this.pdfArticleViewPager = pdfArticleViewPager;
    this.pdfMainLayout = pdfMainLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityArticleReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityArticleReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false makes the call return the layout root itself rather than
    // the parent, which is the view bind must receive; the parent still shapes its layout
    // parameters.
    View root = inflater.inflate(R.layout.activity_article_reader, parent, false);
    // A true attachToParent requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityArticleReaderBinding bind(@NonNull View rootView) {
    // id is updated before every lookup, so after a break the exception names the view that was
    // missing.
    int id;
    missingId: {
      id = R.id.pdf_article_bottom_bar_layout;
      View pdfArticleBottomBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleBottomBarLayout == null) {
        break missingId;
      }
      // The bottom toolbar is wrapped in its own binding type rather than exposed as a bare view.
      ArticlePdfReaderBottomToolbarBinding binding_pdfArticleBottomBarLayout = ArticlePdfReaderBottomToolbarBinding.bind(pdfArticleBottomBarLayout);

      id = R.id.pdf_article_top_bar_layout;
      View pdfArticleTopBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleTopBarLayout == null) {
        break missingId;
      }
      ArticleReaderTopToolbarBinding binding_pdfArticleTopBarLayout = ArticleReaderTopToolbarBinding.bind(pdfArticleTopBarLayout);

      id = R.id.pdf_article_view_pager;
      ArticleViewPager pdfArticleViewPager = ViewBindings.findChildViewById(rootView, id);
      if (pdfArticleViewPager == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so a root that is not a RelativeLayout throws
      // ClassCastException here.
      RelativeLayout pdfMainLayout = (RelativeLayout) rootView;

      return new ActivityArticleReaderBinding((RelativeLayout) rootView, binding_pdfArticleBottomBarLayout, binding_pdfArticleTopBarLayout, pdfArticleViewPager, pdfMainLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
