/*
 * Binds the views of the simple PDF reader screen to typed fields so callers reach them without
 * repeated lookups. Both inflate methods build R.layout.activity_simple_pdf_reader and hand its
 * root to bind. bind finds each required child by id, wraps the included bar view in its own
 * binding, and passes everything to the private constructor. The fields are final and set once
 * there, so a binding keeps pointing at the views of the one tree it was built from. A missing
 * child aborts construction with an exception instead of leaving a field null.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.util.gui.FixedViewPager;

/**
 * Every public field is checked or derived in bind, so none is null on an instance.
 */
public final class ActivitySimplePdfReaderBinding implements ViewBinding {
  /**
   * Same object as pdfReaderView, since bind assigns both from the root it was given.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final View headerShadow;

  @NonNull
  public final FrameLayout navigationBar;

  @NonNull
  public final ImageButton pdfCloseButton;

  @NonNull
  public final View pdfReaderCutModeOverlay;

  /**
   * Holds the binding built from the included bar view rather than the view itself.
   */
  @NonNull
  public final PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar;

  @NonNull
  public final View pdfReaderOverlayViewContainer;

  @NonNull
  public final ProgressBar pdfReaderProgressBar;

  @NonNull
  public final RelativeLayout pdfReaderView;

  @NonNull
  public final FixedViewPager pdfViewPager;

  private ActivitySimplePdfReaderBinding(@NonNull RelativeLayout rootView,
      @NonNull View headerShadow, @NonNull FrameLayout navigationBar,
      @NonNull ImageButton pdfCloseButton, @NonNull View pdfReaderCutModeOverlay,
      @NonNull PdfReaderPpdBarLayoutBinding pdfReaderInclPPDBar,
      @NonNull View pdfReaderOverlayViewContainer, @NonNull ProgressBar pdfReaderProgressBar,
      @NonNull RelativeLayout pdfReaderView, @NonNull FixedViewPager pdfViewPager) {
    this.rootView = rootView;
    this.headerShadow = headerShadow;
    this.navigationBar = navigationBar;
    this.pdfCloseButton = pdfCloseButton;
    this.pdfReaderCutModeOverlay = pdfReaderCutModeOverlay;
    this.pdfReaderInclPPDBar = pdfReaderInclPPDBar;
    this.pdfReaderOverlayViewContainer = pdfReaderOverlayViewContainer;
    this.pdfReaderProgressBar = pdfReaderProgressBar;
    this.pdfReaderView = pdfReaderView;
    this.pdfViewPager = pdfViewPager;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout root rather than parent, which bind
    // needs; parent, if given, still supplies layout params for the root.
    View root = inflater.inflate(R.layout.activity_simple_pdf_reader, parent, false);
    // parent must be non-null whenever attachToParent is true, as it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySimplePdfReaderBinding bind(@NonNull View rootView) {
    // Required children are looked up in turn; the first missing one is reported below.
    int id;
    // Any failed lookup breaks out of this block with id still set to the id not found; reaching
    // the return means every lookup succeeded.
    missingId: {
      id = R.id.headerShadow;
      View headerShadow = ViewBindings.findChildViewById(rootView, id);
      if (headerShadow == null) {
        break missingId;
      }

      id = R.id.navigationBar;
      FrameLayout navigationBar = ViewBindings.findChildViewById(rootView, id);
      if (navigationBar == null) {
        break missingId;
      }

      id = R.id.pdfCloseButton;
      ImageButton pdfCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfCloseButton == null) {
        break missingId;
      }

      id = R.id.pdf_reader_cut_mode_overlay;
      View pdfReaderCutModeOverlay = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderCutModeOverlay == null) {
        break missingId;
      }

      id = R.id.pdf_reader_incl_PPDBar;
      View pdfReaderInclPPDBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderInclPPDBar == null) {
        break missingId;
      }
      // Runs only after the bar view was found, so the nested binding's bind always receives a
      // non-null view.
      PdfReaderPpdBarLayoutBinding binding_pdfReaderInclPPDBar = PdfReaderPpdBarLayoutBinding.bind(pdfReaderInclPPDBar);

      id = R.id.pdf_reader_overlay_view_container;
      View pdfReaderOverlayViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderOverlayViewContainer == null) {
        break missingId;
      }

      id = R.id.pdf_reader_progress_bar;
      ProgressBar pdfReaderProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderProgressBar == null) {
        break missingId;
      }

      // Not looked up: the root itself serves as this view, so this cast, like the one at
      // construction, throws ClassCastException if the root is not a RelativeLayout.
      RelativeLayout pdfReaderView = (RelativeLayout) rootView;

      id = R.id.pdfViewPager;
      FixedViewPager pdfViewPager = ViewBindings.findChildViewById(rootView, id);
      if (pdfViewPager == null) {
        break missingId;
      }

      return new ActivitySimplePdfReaderBinding((RelativeLayout) rootView, headerShadow,
          navigationBar, pdfCloseButton, pdfReaderCutModeOverlay, binding_pdfReaderInclPPDBar,
          pdfReaderOverlayViewContainer, pdfReaderProgressBar, pdfReaderView, pdfViewPager);
    }
    // getResourceName gives the full package:type/entry name; with the close button absent the
    // message ends in com.obnomex.app:id/pdfCloseButton.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
