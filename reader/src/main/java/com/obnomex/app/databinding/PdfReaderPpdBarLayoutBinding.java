/*
 * Binds the pdf_reader_ppd_bar_layout layout, whose RelativeLayout root holds a ProgressBar and a
 * TextView found by id. Either inflate overload inflates the layout and hands the root to bind,
 * which looks up both children in order and builds the binding only when both exist.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class PdfReaderPpdBarLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar ppdProgressBar;

  @NonNull
  public final TextView ppdProgressTextView;

  private PdfReaderPpdBarLayoutBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar ppdProgressBar, @NonNull TextView ppdProgressTextView) {
    this.rootView = rootView;
    this.ppdProgressBar = ppdProgressBar;
    this.ppdProgressTextView = ppdProgressTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false returns the new root rather than parent, while parent can
    // still supply layout params; the optional attach follows, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.pdf_reader_ppd_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PdfReaderPpdBarLayoutBinding bind(@NonNull View rootView) {
    int id;
    // A break skips the return and jumps to the error code, with id naming the failed lookup: if
    // ppd_progress_bar is found but ppd_progress_text_view is not, the message names
    // ppd_progress_text_view.
    missingId: {
      id = R.id.ppd_progress_bar;
      ProgressBar ppdProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (ppdProgressBar == null) {
        break missingId;
      }

      id = R.id.ppd_progress_text_view;
      TextView ppdProgressTextView = ViewBindings.findChildViewById(rootView, id);
      if (ppdProgressTextView == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root is not a RelativeLayout.
      return new PdfReaderPpdBarLayoutBinding((RelativeLayout) rootView, ppdProgressBar,
          ppdProgressTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
