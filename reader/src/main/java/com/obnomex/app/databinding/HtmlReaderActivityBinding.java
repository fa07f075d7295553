/*
 * Binds the html_reader_activity layout: three FrameLayout containers, an ArticleViewPager and
 * three included sub-layouts, each wrapped in its own binding class. bind looks up the direct
 * children, then finds the root view of each include and passes it to that include's bind, so one
 * object gives access to a tree of bindings. htmlReaderView is the layout root itself rather than
 * a looked-up child. A missing id makes bind throw a NullPointerException naming it, and any
 * exception from a nested bind passes through unchanged.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.ArticleViewPager;

public final class HtmlReaderActivityBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout fullScreenLayer;

  @NonNull
  public final FrameLayout htmlMenuContainer;

  @NonNull
  public final FrameLayout htmlOverlayViewContainer;

  /**
   * The same object as rootView, set from the cast root in bind rather than from an id lookup.
   */
  @NonNull
  public final RelativeLayout htmlReaderView;

  @NonNull
  public final ArticleViewPager htmlViewPager;

  /**
   * Nested binding for the included bottom bar; the views inside that include are reached through
   * it.
   */
  @NonNull
  public final ArticleReaderBottomToolbarBinding inclReaderBottomBar;

  @NonNull
  public final HtmlReaderOverviewBinding inclReaderMenu;

  /**
   * Typed HtmlReaderTopBarFazBinding, so the top bar's fields are those of that include's binding.
   */
  @NonNull
  public final HtmlReaderTopBarFazBinding inclReaderTopBar;

  private HtmlReaderActivityBinding(@NonNull RelativeLayout rootView,
      @NonNull FrameLayout fullScreenLayer, @NonNull FrameLayout htmlMenuContainer,
      @NonNull FrameLayout htmlOverlayViewContainer, @NonNull RelativeLayout htmlReaderView,
      @NonNull ArticleViewPager htmlViewPager,
      @NonNull ArticleReaderBottomToolbarBinding inclReaderBottomBar,
      @NonNull HtmlReaderOverviewBinding inclReaderMenu,
      @NonNull HtmlReaderTopBarFazBinding inclReaderTopBar) {
    this.rootView = rootView;
    this.fullScreenLayer = fullScreenLayer;
    this.htmlMenuContainer = htmlMenuContainer;
    this.htmlOverlayViewContainer = htmlOverlayViewContainer;
    this.htmlReaderView = htmlReaderView;
    this.htmlViewPager = htmlViewPager;
    this.inclReaderBottomBar = inclReaderBottomBar;
    this.inclReaderMenu = inclReaderMenu;
    this.inclReaderTopBar = inclReaderTopBar;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderActivityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Unattached inflation returns the layout root, whose children bind then resolves; parent, if
    // given, only supplies layout params.
    View root = inflater.inflate(R.layout.html_reader_activity, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderActivityBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id for the error message.
    int id;
    missingId: {
      id = R.id.full_screen_layer;
      FrameLayout fullScreenLayer = ViewBindings.findChildViewById(rootView, id);
      if (fullScreenLayer == null) {
        break missingId;
      }

      id = R.id.htmlMenuContainer;
      FrameLayout htmlMenuContainer = ViewBindings.findChildViewById(rootView, id);
      if (htmlMenuContainer == null) {
        break missingId;
      }

      id = R.id.htmlOverlayViewContainer;
      FrameLayout htmlOverlayViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (htmlOverlayViewContainer == null) {
        break missingId;
      }

      // The root is taken directly because findChildViewById searches only below the root and
      // would not match the root's own id. This cast throws ClassCastException if the root is not
      // a RelativeLayout.
      RelativeLayout htmlReaderView = (RelativeLayout) rootView;

      id = R.id.html_view_pager;
      ArticleViewPager htmlViewPager = ViewBindings.findChildViewById(rootView, id);
      if (htmlViewPager == null) {
        break missingId;
      }

      id = R.id.incl_reader_bottom_bar;
      // Looked up as a plain View because the include's root type belongs to the included layout;
      // only its presence is checked at this level.
      View inclReaderBottomBar = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderBottomBar == null) {
        break missingId;
      }
      // The included view is handed to that binding's own bind, which resolves the include's
      // children. If that call throws, the exception propagates out of this bind and skips the
      // resource-name message below.
      ArticleReaderBottomToolbarBinding binding_inclReaderBottomBar = ArticleReaderBottomToolbarBinding.bind(inclReaderBottomBar);

      id = R.id.incl_reader_menu;
      View inclReaderMenu = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderMenu == null) {
        break missingId;
      }
      HtmlReaderOverviewBinding binding_inclReaderMenu = HtmlReaderOverviewBinding.bind(inclReaderMenu);

      id = R.id.incl_reader_top_bar;
      View inclReaderTopBar = ViewBindings.findChildViewById(rootView, id);
      if (inclReaderTopBar == null) {
        break missingId;
      }
      HtmlReaderTopBarFazBinding binding_inclReaderTopBar = HtmlReaderTopBarFazBinding.bind(inclReaderTopBar);

      // Every argument was checked or bound above, so the nested bindings are fully built before
      // this binding exists.
      return new HtmlReaderActivityBinding((RelativeLayout) rootView, fullScreenLayer,
          htmlMenuContainer, htmlOverlayViewContainer, htmlReaderView, htmlViewPager,
          binding_inclReaderBottomBar, binding_inclReaderMenu, binding_inclReaderTopBar);
    }
    // id holds the last lookup assigned before the break, which is always the view that came back
    // null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
