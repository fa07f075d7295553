/*
 * Binds the item_session_list layout, whose root is a FrameLayout, to six child views: two
 * Buttons, a RecyclerView of all sessions, and a LinearLayoutCompat, TextView and ImageView that
 * share the oldest_session prefix. Callers either inflate the layout or pass an already inflated
 * root to bind. bind checks each id in turn and constructs the object only when all six exist, so
 * a constructed instance never holds a null field. On the first missing view it throws
 * NullPointerException with that view's resource name.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final Button allSessionsButton;

  @NonNull
  public final RecyclerView allSessionsList;

  @NonNull
  public final Button deleteOldestButton;

  @NonNull
  public final LinearLayoutCompat oldestSessionContainer;

  @NonNull
  public final TextView oldestSessionDescription;

  @NonNull
  public final ImageView oldestSessionImage;

  private ItemSessionListBinding(@NonNull FrameLayout rootView, @NonNull Button allSessionsButton,
      @NonNull RecyclerView allSessionsList, @NonNull Button deleteOldestButton,
      @NonNull LinearLayoutCompat oldestSessionContainer,
      @NonNull TextView oldestSessionDescription, @NonNull ImageView oldestSessionImage) {
    this.rootView = rootView;
    this.allSessionsButton = allSessionsButton;
    this.allSessionsList = allSessionsList;
    this.deleteOldestButton = deleteOldestButton;
    this.oldestSessionContainer = oldestSessionContainer;
    this.oldestSessionDescription = oldestSessionDescription;
    this.oldestSessionImage = oldestSessionImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given only so the root receives layout parameters from it. Attaching is left
    // to the addView call below, which runs only when attachToParent is true and then needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.item_session_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionListBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // Each step stores the id before looking it up and breaks out of the block on null, so control
    // reaches the throw below with id still set to the failed lookup. For example, if only
    // delete_oldest_button is absent, the two all_sessions views are found, the third lookup
    // breaks, and the message names delete_oldest_button.
    missingId: {
      id = R.id.all_sessions_button;
      Button allSessionsButton = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsButton == null) {
        break missingId;
      }

      id = R.id.all_sessions_list;
      RecyclerView allSessionsList = ViewBindings.findChildViewById(rootView, id);
      if (allSessionsList == null) {
        break missingId;
      }

      id = R.id.delete_oldest_button;
      Button deleteOldestButton = ViewBindings.findChildViewById(rootView, id);
      if (deleteOldestButton == null) {
        break missingId;
      }

      // oldest_session_container is resolved by its own id like the other children, and bind does
      // not use it to locate the oldest_session description or image.
      id = R.id.oldest_session_container;
      LinearLayoutCompat oldestSessionContainer = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionContainer == null) {
        break missingId;
      }

      id = R.id.oldest_session_description;
      TextView oldestSessionDescription = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionDescription == null) {
        break missingId;
      }

      id = R.id.oldest_session_image;
      ImageView oldestSessionImage = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionImage == null) {
        break missingId;
      }

      // The cast assumes the layout root is a FrameLayout. A root of another type raises
      // ClassCastException instead of the missing-view exception.
      return new ItemSessionListBinding((FrameLayout) rootView, allSessionsButton, allSessionsList,
          deleteOldestButton, oldestSessionContainer, oldestSessionDescription, oldestSessionImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
