/*
 * Wraps the view tree of the fragment_library_editmode layout and gives typed, non-null handles to
 * its arrow image and six buttons. Both inflate overloads end in bind, which looks up every child
 * by id and only then calls the private constructor. A binding therefore never exists with a view
 * missing: if any id is absent, bind throws instead of returning.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentLibraryEditmodeBinding implements ViewBinding {
  /**
   * Same view that bind received, cast to ConstraintLayout; getRoot returns it so the caller can
   * place the whole layout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView contentUpArrow;

  @NonNull
  public final Button libEditMode12MonthsIssue;

  @NonNull
  public final Button libEditMode1MonthIssue;

  @NonNull
  public final Button libEditMode3MonthsIssue;

  @NonNull
  public final Button libEditMode6MonthsIssue;

  @NonNull
  public final Button libEditModeAllIssue;

  @NonNull
  public final Button libEditModeSingleIssue;

  private FragmentLibraryEditmodeBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView contentUpArrow, @NonNull Button libEditMode12MonthsIssue,
      @NonNull Button libEditMode1MonthIssue, @NonNull Button libEditMode3MonthsIssue,
      @NonNull Button libEditMode6MonthsIssue, @NonNull Button libEditModeAllIssue,
      @NonNull Button libEditModeSingleIssue) {
    this.rootView = rootView;
    this.contentUpArrow = contentUpArrow;
    this.libEditMode12MonthsIssue = libEditMode12MonthsIssue;
    this.libEditMode1MonthIssue = libEditMode1MonthIssue;
    this.libEditMode3MonthsIssue = libEditMode3MonthsIssue;
    this.libEditMode6MonthsIssue = libEditMode6MonthsIssue;
    this.libEditModeAllIssue = libEditModeAllIssue;
    this.libEditModeSingleIssue = libEditModeSingleIssue;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, while
    // attachToRoot stays false so the call returns the layout's own root, which bind needs, rather
    // than the parent.
    View root = inflater.inflate(R.layout.fragment_library_editmode, parent, false);
    // With attachToParent true, a null parent fails here with a NullPointerException, so callers
    // that attach must supply a parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentLibraryEditmodeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores its id before searching, so a break leaves id naming the first missing view
    // in this order; e.g. if contentUpArrow is found but libEditMode12MonthsIssue is not, the
    // error names libEditMode12MonthsIssue and the later buttons are never looked up.
    missingId: {
      id = R.id.contentUpArrow;
      ImageView contentUpArrow = ViewBindings.findChildViewById(rootView, id);
      if (contentUpArrow == null) {
        break missingId;
      }

      id = R.id.libEditMode12MonthsIssue;
      Button libEditMode12MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode12MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode1MonthIssue;
      Button libEditMode1MonthIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode1MonthIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode3MonthsIssue;
      Button libEditMode3MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode3MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditMode6MonthsIssue;
      Button libEditMode6MonthsIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditMode6MonthsIssue == null) {
        break missingId;
      }

      id = R.id.libEditModeAllIssue;
      Button libEditModeAllIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditModeAllIssue == null) {
        break missingId;
      }

      id = R.id.libEditModeSingleIssue;
      Button libEditModeSingleIssue = ViewBindings.findChildViewById(rootView, id);
      if (libEditModeSingleIssue == null) {
        break missingId;
      }

      // Reached only when all seven lookups succeeded; the cast throws ClassCastException if
      // rootView is not a ConstraintLayout.
      return new FragmentLibraryEditmodeBinding((ConstraintLayout) rootView, contentUpArrow,
          libEditMode12MonthsIssue, libEditMode1MonthIssue, libEditMode3MonthsIssue,
          libEditMode6MonthsIssue, libEditModeAllIssue, libEditModeSingleIssue);
    }
    // Turns the numeric id left by the failed step into its resource name, so the message names
    // the view rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
