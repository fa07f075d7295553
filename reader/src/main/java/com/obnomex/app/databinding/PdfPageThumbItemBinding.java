/*
 * Wraps the inflated pdf_page_thumb_item layout in an object that holds typed references to its
 * eight id-tagged child views, so callers can reach them without repeated lookups. Both inflate
 * overloads inflate the layout and then hand the root to bind. bind resolves every child by id,
 * casts the root to ConstraintLayout and builds the instance through the private constructor. The
 * references are fixed once the object is built, and no other state is kept.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfPageThumbItemBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout pdfOThumbActivated;

  @NonNull
  public final ImageView pdfOThumbBookmark;

  @NonNull
  public final Space pdfOThumbBookmarkSpacer;

  @NonNull
  public final ImageView pdfOThumbDoublePageImage;

  @NonNull
  public final FrameLayout pdfOThumbLayout;

  @NonNull
  public final TextView pdfOThumbPageNoTextView;

  @NonNull
  public final ImageView pdfOThumbSinglePageImage;

  @NonNull
  public final TextView pdfThumbRessortTextView;

  /**
   * Private, so bind is the only way to build an instance, and bind passes only views it has
   * already found.
   */
  private PdfPageThumbItemBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout pdfOThumbActivated, @NonNull ImageView pdfOThumbBookmark,
      @NonNull Space pdfOThumbBookmarkSpacer, @NonNull ImageView pdfOThumbDoublePageImage,
      @NonNull FrameLayout pdfOThumbLayout, @NonNull TextView pdfOThumbPageNoTextView,
      @NonNull ImageView pdfOThumbSinglePageImage, @NonNull TextView pdfThumbRessortTextView) {
    this.rootView = rootView;
    this.pdfOThumbActivated = pdfOThumbActivated;
    this.pdfOThumbBookmark = pdfOThumbBookmark;
    this.pdfOThumbBookmarkSpacer = pdfOThumbBookmarkSpacer;
    this.pdfOThumbDoublePageImage = pdfOThumbDoublePageImage;
    this.pdfOThumbLayout = pdfOThumbLayout;
    this.pdfOThumbPageNoTextView = pdfOThumbPageNoTextView;
    this.pdfOThumbSinglePageImage = pdfOThumbSinglePageImage;
    this.pdfThumbRessortTextView = pdfThumbRessortTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so no container supplies layout params and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfPageThumbItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here: the inflater can still build layout params from parent, but it
    // returns the new root rather than parent, and bind needs the root.
    View root = inflater.inflate(R.layout.pdf_page_thumb_item, parent, false);
    // Attaching is done by hand after inflation; parent must be non-null whenever attachToParent
    // is true, because it is dereferenced here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfPageThumbItemBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error code below, so only a
    // complete set of views reaches the return.
    missingId: {
      // id is assigned before each lookup so that after a break it still holds the id of the view
      // that was not found.
      id = R.id.pdf_o_thumb_activated;
      FrameLayout pdfOThumbActivated = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbActivated == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_bookmark;
      ImageView pdfOThumbBookmark = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbBookmark == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_bookmark_spacer;
      Space pdfOThumbBookmarkSpacer = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbBookmarkSpacer == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_doublePageImage;
      ImageView pdfOThumbDoublePageImage = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbDoublePageImage == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_layout;
      FrameLayout pdfOThumbLayout = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbLayout == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_page_no_text_view;
      TextView pdfOThumbPageNoTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbPageNoTextView == null) {
        break missingId;
      }

      id = R.id.pdf_o_thumb_singlePageImage;
      ImageView pdfOThumbSinglePageImage = ViewBindings.findChildViewById(rootView, id);
      if (pdfOThumbSinglePageImage == null) {
        break missingId;
      }

      id = R.id.pdf_thumb_ressort_text_view;
      TextView pdfThumbRessortTextView = ViewBindings.findChildViewById(rootView, id);
      if (pdfThumbRessortTextView == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type fails here
      // with ClassCastException.
      return new PdfPageThumbItemBinding((ConstraintLayout) rootView, pdfOThumbActivated,
          pdfOThumbBookmark, pdfOThumbBookmarkSpacer, pdfOThumbDoublePageImage, pdfOThumbLayout,
          pdfOThumbPageNoTextView, pdfOThumbSinglePageImage, pdfThumbRessortTextView);
    }
    // Turns the numeric id into its full resource name, so a missing bookmark view gives a message
    // ending in id/pdf_o_thumb_bookmark; lookups run in the order above, so only the first missing
    // view is reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
