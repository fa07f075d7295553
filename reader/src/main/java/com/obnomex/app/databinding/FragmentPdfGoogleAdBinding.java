/*
 * Inflates or binds a layout whose RelativeLayout root holds one required TextView, found under
 * the ad_info_textView ID. bind checks that child and throws a NullPointerException naming the
 * resource if it is absent; otherwise it stores the child with the root. The root is stored twice:
 * once as the private root and once as the public pageAdFragmentFrame field.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentPdfGoogleAdBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView infoTextView;

  @NonNull
  public final RelativeLayout pageAdFragmentFrame;

  private FragmentPdfGoogleAdBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView infoTextView, @NonNull RelativeLayout pageAdFragmentFrame) {
    this.rootView = rootView;
    this.infoTextView = infoTextView;
    this.pageAdFragmentFrame = pageAdFragmentFrame;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPdfGoogleAdBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPdfGoogleAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_pdf_google_ad, parent, false);
    // Requires a non-null parent whenever attachToParent is true.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPdfGoogleAdBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.ad_info_textView;
      TextView infoTextView = ViewBindings.findChildViewById(rootView, id);
      if (infoTextView == null) {
        break missingId;
      }

      // Taken straight from the root rather than from a child lookup, so no ID check guards it and
      // it cannot be missing once the cast succeeds.
      RelativeLayout pageAdFragmentFrame = (RelativeLayout) rootView;

      // Both root arguments are the same object, so getRoot() and pageAdFragmentFrame return one
      // view.
      return new FragmentPdfGoogleAdBinding((RelativeLayout) rootView, infoTextView,
          pageAdFragmentFrame);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
