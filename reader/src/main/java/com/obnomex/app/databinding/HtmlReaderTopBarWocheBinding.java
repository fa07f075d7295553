/*
 * Holds typed references to the views of the html_reader_top_bar_woche layout, so callers reach
 * them without repeated id lookups. Either inflate overload creates the layout and hands its root
 * to bind. bind looks up each child by id and throws on the first required one that is absent.
 * Otherwise it builds the immutable holder through the private constructor. The included bar is
 * exposed as its own nested binding rather than as a raw view, and three fields may be null
 * because bind stores them unchecked.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class HtmlReaderTopBarWocheBinding implements ViewBinding {
  @NonNull
  private final View rootView;

  @NonNull
  public final HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar;

  @NonNull
  public final TextView readerIssueDate;

  @NonNull
  public final TextView readerRessortTile;

  @NonNull
  public final Button readerTopBarBackBtn;

  /**
   * bind stores this without a null check, so it is null whenever the inflated tree has no
   * reader_top_bar_logo; test it before use.
   */
  @Nullable
  public final FrameLayout readerTopBarLogo;

  @NonNull
  public final ImageView readerTopBarLogoImageFull;

  @NonNull
  public final ImageView readerTopBarLogoImageSmall;

  /**
   * Null when reader_top_bar_logo_layout is absent from the inflated tree, for the same reason as
   * readerTopBarLogo.
   */
  @Nullable
  public final RelativeLayout readerTopBarLogoLayout;

  @NonNull
  public final ImageView readerTopBarMenuBtn;

  @NonNull
  public final HorizontalScrollView readerTopBarNavScroll;

  @NonNull
  public final LinearLayout readerTopBarRessortsContainer;

  /**
   * Null when reader_top_bar_search_btn is absent; a missing search button never makes bind fail.
   */
  @Nullable
  public final ImageView readerTopBarSearchBtn;

  private HtmlReaderTopBarWocheBinding(@NonNull View rootView,
      @NonNull HtmlReaderPpdBarLayoutBinding htmlReaderInclPPDBar, @NonNull TextView readerIssueDate,
      @NonNull TextView readerRessortTile, @NonNull Button readerTopBarBackBtn,
      @Nullable FrameLayout readerTopBarLogo, @NonNull ImageView readerTopBarLogoImageFull,
      @NonNull ImageView readerTopBarLogoImageSmall,
      @Nullable RelativeLayout readerTopBarLogoLayout, @NonNull ImageView readerTopBarMenuBtn,
      @NonNull HorizontalScrollView readerTopBarNavScroll,
      @NonNull LinearLayout readerTopBarRessortsContainer,
      @Nullable ImageView readerTopBarSearchBtn) {
    this.rootView = rootView;
    this.htmlReaderInclPPDBar = htmlReaderInclPPDBar;
    this.readerIssueDate = readerIssueDate;
    this.readerRessortTile = readerRessortTile;
    this.readerTopBarBackBtn = readerTopBarBackBtn;
    this.readerTopBarLogo = readerTopBarLogo;
    this.readerTopBarLogoImageFull = readerTopBarLogoImageFull;
    this.readerTopBarLogoImageSmall = readerTopBarLogoImageSmall;
    this.readerTopBarLogoLayout = readerTopBarLogoLayout;
    this.readerTopBarMenuBtn = readerTopBarMenuBtn;
    this.readerTopBarNavScroll = readerTopBarNavScroll;
    this.readerTopBarRessortsContainer = readerTopBarRessortsContainer;
    this.readerTopBarSearchBtn = readerTopBarSearchBtn;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout parameters from a container and stays unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false because passing true would make inflate return parent instead of the
    // new root, and bind would then search from the wrong view; parent still supplies layout
    // parameters.
    View root = inflater.inflate(R.layout.html_reader_top_bar_woche, parent, false);
    // attachToParent true requires a non-null parent, since addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static HtmlReaderTopBarWocheBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id for the error below.
    int id;
    missingId: {
      // Required views are checked in field order and the first absent one ends the search, so
      // with reader_issue_date and reader_top_bar_menu_btn both missing only reader_issue_date is
      // reported.
      View htmlReaderInclPPDBar = ViewBindings.findChildViewById(rootView, R.id.html_reader_incl_PPD_bar);
      if (htmlReaderInclPPDBar == null) {
        id = R.id.html_reader_incl_PPD_bar;
        break missingId;
      }
      HtmlReaderPpdBarLayoutBinding binding_htmlReaderInclPPDBar = HtmlReaderPpdBarLayoutBinding.bind(htmlReaderInclPPDBar);

      TextView readerIssueDate = ViewBindings.findChildViewById(rootView, R.id.reader_issue_date);
      if (readerIssueDate == null) {
        id = R.id.reader_issue_date;
        break missingId;
      }

      TextView readerRessortTile = ViewBindings.findChildViewById(rootView, R.id.reader_ressort_tile);
      if (readerRessortTile == null) {
        id = R.id.reader_ressort_tile;
        break missingId;
      }

      Button readerTopBarBackBtn = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_back_btn);
      if (readerTopBarBackBtn == null) {
        id = R.id.reader_top_bar_back_btn;
        break missingId;
      }

      // No check follows: an absent logo frame is passed to the constructor as null instead of
      // aborting.
      FrameLayout readerTopBarLogo = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_logo);

      ImageView readerTopBarLogoImageFull = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_logo_image_full);
      if (readerTopBarLogoImageFull == null) {
        id = R.id.reader_top_bar_logo_image_full;
        break missingId;
      }

      ImageView readerTopBarLogoImageSmall = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_logo_image_small);
      if (readerTopBarLogoImageSmall == null) {
        id = R.id.reader_top_bar_logo_image_small;
        break missingId;
      }

      RelativeLayout readerTopBarLogoLayout = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_logo_layout);

      ImageView readerTopBarMenuBtn = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_menu_btn);
      if (readerTopBarMenuBtn == null) {
        id = R.id.reader_top_bar_menu_btn;
        break missingId;
      }

      HorizontalScrollView readerTopBarNavScroll = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_nav_scroll);
      if (readerTopBarNavScroll == null) {
        id = R.id.reader_top_bar_nav_scroll;
        break missingId;
      }

      LinearLayout readerTopBarRessortsContainer = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_ressorts_container);
      if (readerTopBarRessortsContainer == null) {
        id = R.id.reader_top_bar_ressorts_container;
        break missingId;
      }

      ImageView readerTopBarSearchBtn = ViewBindings.findChildViewById(rootView, R.id.reader_top_bar_search_btn);

      // Reaching here means every required view was found; only the three optional ones can be
      // null.
      return new HtmlReaderTopBarWocheBinding(rootView, binding_htmlReaderInclPPDBar,
          readerIssueDate, readerRessortTile, readerTopBarBackBtn, readerTopBarLogo,
          readerTopBarLogoImageFull, readerTopBarLogoImageSmall, readerTopBarLogoLayout,
          readerTopBarMenuBtn, readerTopBarNavScroll, readerTopBarRessortsContainer,
          readerTopBarSearchBtn);
    }
    // id now holds the first missing required id, which getResourceName turns into a readable name
    // of the form package:id/reader_issue_date for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
