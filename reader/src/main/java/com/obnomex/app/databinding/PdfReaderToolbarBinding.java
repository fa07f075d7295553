/*
 * Binds the pdf_reader_toolbar layout by holding typed references to a back control, four
 * ImageButtons and a title TextView inside a FrameLayout root. Callers either use one of the two
 * inflate methods, both of which end in bind, or call bind on a view they have already inflated.
 * bind resolves the six children one by one and builds the object only if every one is present, so
 * each public field is non-null after construction.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderToolbarBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed only as View, so callers can set click listeners on it directly but need a cast for any
   * subclass API.
   */
  @NonNull
  public final View pdfBackButton;

  @NonNull
  public final ImageButton pdfOverlayBookmarkBtn;

  @NonNull
  public final ImageButton pdfOverlaySearchOptionBtn;

  @NonNull
  public final ImageButton pdfOverlayShareBtn;

  @NonNull
  public final ImageButton pdfOverlayThumbGridBtn;

  @NonNull
  public final TextView pdfOverlayTopBarTitleTextView;

  /**
   * Private; bind is its only caller.
   */
  private PdfReaderToolbarBinding(@NonNull FrameLayout rootView, @NonNull View pdfBackButton,
      @NonNull ImageButton pdfOverlayBookmarkBtn,
      @NonNull ImageButton pdfOverlaySearchOptionBtn, @NonNull ImageButton pdfOverlayShareBtn,
      @NonNull ImageButton pdfOverlayThumbGridBtn,
      @NonNull TextView pdfOverlayTopBarTitleTextView) {
    this.rootView = rootView;
    this.pdfBackButton = pdfBackButton;
    this.pdfOverlayBookmarkBtn = pdfOverlayBookmarkBtn;
    this.pdfOverlaySearchOptionBtn = pdfOverlaySearchOptionBtn;
    this.pdfOverlayShareBtn = pdfOverlayShareBtn;
    this.pdfOverlayThumbGridBtn = pdfOverlayThumbGridBtn;
    this.pdfOverlayTopBarTitleTextView = pdfOverlayTopBarTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderToolbarBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut with no parent, so no container layout params are applied and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderToolbarBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so the inflater returns the new root, not parent, for bind; the manual
    // addView below does the attaching and needs a non-null parent.
    View root = inflater.inflate(R.layout.pdf_reader_toolbar, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderToolbarBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup stores its id before searching, so a break leaves id pointing at the view that
    // was not found.
    missingId: {
      id = R.id.pdf_back_button;
      // Assigned to plain View, so any view type under this id is accepted; the later lookups
      // assign to ImageButton or TextView and fail with ClassCastException if the view under their
      // id has another type.
      View pdfBackButton = ViewBindings.findChildViewById(rootView, id);
      if (pdfBackButton == null) {
        break missingId;
      }

      id = R.id.pdf_overlay_bookmark_btn;
      ImageButton pdfOverlayBookmarkBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayBookmarkBtn == null) {
        break missingId;
      }

      id = R.id.pdf_overlay_search_option_btn;
      ImageButton pdfOverlaySearchOptionBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlaySearchOptionBtn == null) {
        break missingId;
      }

      id = R.id.pdf_overlay_share_btn;
      ImageButton pdfOverlayShareBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayShareBtn == null) {
        break missingId;
      }

      id = R.id.pdf_overlay_thumb_grid_btn;
      ImageButton pdfOverlayThumbGridBtn = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayThumbGridBtn == null) {
        break missingId;
      }

      id = R.id.pdf_overlay_top_bar_title_text_view;
      TextView pdfOverlayTopBarTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfOverlayTopBarTitleTextView == null) {
        break missingId;
      }

      return new PdfReaderToolbarBinding((FrameLayout) rootView, pdfBackButton,
          pdfOverlayBookmarkBtn, pdfOverlaySearchOptionBtn, pdfOverlayShareBtn,
          pdfOverlayThumbGridBtn, pdfOverlayTopBarTitleTextView);
    }
    // getResourceName turns the id into its full resource name for the message; because the
    // lookups stop at the first null, only one missing view is reported even if several are
    // absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
