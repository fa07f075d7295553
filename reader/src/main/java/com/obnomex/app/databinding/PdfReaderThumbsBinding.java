/*
 * Binds the pdf_reader_thumbs layout, a FrameLayout root that holds a RecyclerView and a
 * ConstraintLayout container, both located by id. The inflate overloads create the view tree and
 * delegate to bind. If either child is absent, bind throws and names the resource of the missing
 * id.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderThumbsBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final RecyclerView pdfReaderThumbRecyclerView;

  @NonNull
  public final ConstraintLayout pdfReaderThumbsContainer;

  /**
   * Only bind calls this, and only after confirming that both children exist.
   */
  private PdfReaderThumbsBinding(@NonNull FrameLayout rootView,
      @NonNull RecyclerView pdfReaderThumbRecyclerView,
      @NonNull ConstraintLayout pdfReaderThumbsContainer) {
    this.rootView = rootView;
    this.pdfReaderThumbRecyclerView = pdfReaderThumbRecyclerView;
    this.pdfReaderThumbsContainer = pdfReaderThumbsContainer;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderThumbsBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no container layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderThumbsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.pdf_reader_thumbs, parent, false);
    // When attachToParent is true the caller must pass a parent, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderThumbsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The recycler is looked up first, so if both ids are missing the exception names
      // pdf_reader_thumb_recycler_view.
      id = R.id.pdf_reader_thumb_recycler_view;
      RecyclerView pdfReaderThumbRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderThumbRecyclerView == null) {
        break missingId;
      }

      id = R.id.pdf_reader_thumbs_container;
      ConstraintLayout pdfReaderThumbsContainer = ViewBindings.findChildViewById(rootView, id);
      if (pdfReaderThumbsContainer == null) {
        break missingId;
      }

      // The root is cast without a check to FrameLayout; another root type ends in
      // ClassCastException rather than the missing-view message.
      return new PdfReaderThumbsBinding((FrameLayout) rootView, pdfReaderThumbRecyclerView,
          pdfReaderThumbsContainer);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
