/*
 * Gives callers typed references to the RelativeLayout root of gallery_page_fragment and five
 * children: three text views, a ConstraintLayout info panel and a TouchPictureView. The inflate
 * overloads build the tree and bind looks up the children by id in a fixed order. A binding is
 * built only if every child is found, so code holding an instance can use each field without null
 * checks. The first absent id aborts bind with a NullPointerException naming it.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;
import com.obnomex.app.gui.TouchPictureView;

public final class GalleryPageFragmentBinding implements ViewBinding {
  /**
   * Root of the inflated page, exposed through getRoot.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView galleryInfoCredit;

  @NonNull
  public final TextView galleryInfoDescription;

  @NonNull
  public final TextView galleryInfoNumber;

  @NonNull
  public final ConstraintLayout galleryPageInfoView;

  @NonNull
  public final TouchPictureView galleryPagePictureView;

  /**
   * Private, so only bind, after its checks, can create an instance.
   */
  private GalleryPageFragmentBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView galleryInfoCredit, @NonNull TextView galleryInfoDescription,
      @NonNull TextView galleryInfoNumber, @NonNull ConstraintLayout galleryPageInfoView,
      @NonNull TouchPictureView galleryPagePictureView) {
    this.rootView = rootView;
    this.galleryInfoCredit = galleryInfoCredit;
    this.galleryInfoDescription = galleryInfoDescription;
    this.galleryInfoNumber = galleryInfoNumber;
    this.galleryPageInfoView = galleryPageInfoView;
    this.galleryPagePictureView = galleryPagePictureView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the caller must attach getRoot() where the page is shown.
   */
  @NonNull
  public static GalleryPageFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static GalleryPageFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false returns the layout root itself, which bind needs; when attachToParent is set,
    // the root is added to parent just before binding.
    View root = inflater.inflate(R.layout.gallery_page_fragment, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static GalleryPageFragmentBinding bind(@NonNull View rootView) {
    // Any missing child breaks out with its id for the error message.
    int id;
    missingId: {
      // First in the lookup order, so if gallery_info_credit and gallery_info_number are both
      // absent, the error reports gallery_info_credit.
      id = R.id.gallery_info_credit;
      TextView galleryInfoCredit = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoCredit == null) {
        break missingId;
      }

      id = R.id.gallery_info_description;
      TextView galleryInfoDescription = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoDescription == null) {
        break missingId;
      }

      id = R.id.gallery_info_number;
      TextView galleryInfoNumber = ViewBindings.findChildViewById(rootView, id);
      if (galleryInfoNumber == null) {
        break missingId;
      }

      id = R.id.gallery_page_info_view;
      ConstraintLayout galleryPageInfoView = ViewBindings.findChildViewById(rootView, id);
      if (galleryPageInfoView == null) {
        break missingId;
      }

      id = R.id.gallery_page_picture_view;
      // The assignment checks the found view against TouchPictureView, so a view of another class
      // under this id fails with ClassCastException, not with the missing-view error.
      TouchPictureView galleryPagePictureView = ViewBindings.findChildViewById(rootView, id);
      if (galleryPagePictureView == null) {
        break missingId;
      }

      // Casting the root to RelativeLayout fails if the layout's root element is of another type.
      return new GalleryPageFragmentBinding((RelativeLayout) rootView, galleryInfoCredit,
          galleryInfoDescription, galleryInfoNumber, galleryPageInfoView, galleryPagePictureView);
    }
    // Only a break reaches this line, so id names exactly the child that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
