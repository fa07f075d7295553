/*
 * Binds the PDF reader layout: a cut-mode overlay view, a loading progress bar, an overlay
 * container, the view pager and three included layouts (PPD bar, toolbar, thumbnails), each
 * included layout wrapped in its own binding type. bind resolves them by id in a fixed order and
 * throws on the first missing id with its resource name. The ConstraintLayout root is exposed
 * twice, as getRoot and as pdfReaderView.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

public final class ActivityPdfReaderBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Typed only as View, so callers get no widget-specific methods from this field.
   */
  @NonNull
  public final View pdfReaderCutModeOverlay;

  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar;

  @NonNull
  public final ProgressBar pdfReaderLoading;

  @NonNull
  public final FrameLayout pdfReaderOverlayViewContainer;

  @NonNull
  public final PdfReaderToolbarBinding pdfReaderOverlayViewTopBar;

  @NonNull
  public final PdfReaderThumbsBinding pdfReaderThumbs;

  @NonNull
  public final ConstraintLayout pdfReaderView;

  @NonNull
  public final FixedViewPager pdfViewPager;

  private ActivityPdfReaderBinding(@NonNull ConstraintLayout rootView,
      @NonNull View pdfReaderCutModeOverlay, @NonNull PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar,
      @NonNull ProgressBar pdfReaderLoading, @NonNull FrameLayout pdfReaderOverlayViewContainer,
      @NonNull PdfReaderToolbarBinding pdfReaderOverlayViewTopBar,
      @NonNull PdfReaderThumbsBinding pdfReaderThumbs, @NonNull ConstraintLayout pdfReaderView,
      @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderLoading = pdfReaderLoading;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfReaderOverlayViewTopBar = pdfReaderOverlayViewTopBar;
    this.pdfReaderThumbs = pdfReaderThumbs;
    this.pdfReaderView = pdfReaderView;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPdfReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPdfReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is false so inflate returns the layout root; the root is added to the parent only
    // when asked, and then the parent must be non-null.
    View root = inflater.inflate(R.layout.activity_pdf_reader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPdfReaderBinding bind(@NonNull View rootView) {
    // Holds the id of the lookup in progress; after a break it is the only record of which view
    // was missing.
    int id;
    missingId: {
      id = R.id.pdf_reader_cutMode_overlay;
      // The overlay is accepted as any View type, so only its presence is checked.
      View pdfReaderCutModeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }

      id = R.id.pdf_reader_incl_PPDBar;
      View pdfReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      // Wrapping happens only after the null check, so the included layout's bind never gets null.
      PdfReaderPpdBarLayoutBinding binding_pdfReaderInclPPDBar = PdfReaderPpdBarLayoutBinding.bind(pdfReaderInclPPDBar);

      id = R.id.pdf_reader_loading;
      ProgressBar pdfReaderLoading = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderLoading == null) {
        break missingId;
      }

      id = R.id.pdf_reader_overlay_view_container;
      FrameLayout pdfReaderOverlayViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }

      id = R.id.pdf_reader_overlay_view_top_bar;
      View pdfReaderOverlayViewTopBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderOverlayViewTopBar == null) {
        break missingId;
      }
      PdfReaderToolbarBinding binding_pdfReaderOverlayViewTopBar = PdfReaderToolbarBinding.bind(pdfReaderOverlayViewTopBar);

      id = R.id.pdf_reader_thumbs;
      View pdfReaderThumbs = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderThumbs == null) {
        break missingId;
      }
      PdfReaderThumbsBinding binding_pdfReaderThumbs = PdfReaderThumbsBinding.bind(pdfReaderThumbs);

      // pdfReaderView is the root cast, taken before the last lookup; a root that is not a
      // ConstraintLayout throws ClassCastException here even if every id exists.
      ConstraintLayout pdfReaderView = (ConstraintLayout) rootView;

      id = R.id.pdf_view_pager;
      FixedViewPager pdfViewPager = ViewBindings.findChildViewById(rootView, id);
      // The pager is checked last, so a layout missing only the pager reports pdf_view_pager after
      // all other views were resolved and wrapped.
      if (pdfViewPager == null) {
        break missingId;
      }

      return new ActivityPdfReaderBinding((ConstraintLayout) rootView, pdfReaderCutModeOverlay,
          binding_pdfReaderInclPPDBar, pdfReaderLoading, pdfReaderOverlayViewContainer,
          binding_pdfReaderOverlayViewTopBar, binding_pdfReaderThumbs, pdfReaderView, pdfViewPager);
    }
    // getResourceName turns the numeric id into a package:type/name string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
