/*
 * Binds the item_session_details layout, whose root is a LinearLayoutCompat, to typed fields for a
 * header TextView, a TextView for more requests, a RecyclerView of offers and a Button. Both
 * inflate overloads funnel into bind. bind looks each child up by id in a fixed order and builds
 * the object only once all four are found; otherwise it throws with the name of the first id that
 * had no match.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemSessionDetailsBinding implements ViewBinding {
  @NonNull
  private final LinearLayoutCompat rootView;

  @NonNull
  public final TextView header;

  /**
   * This field is typed as TextView, not Button, so callers get only TextView methods on it.
   */
  @NonNull
  public final TextView moreRequestsButton;

  @NonNull
  public final RecyclerView offersList;

  @NonNull
  public final Button packetButton;

  private ItemSessionDetailsBinding(@NonNull LinearLayoutCompat rootView, @NonNull TextView header,
      @NonNull TextView moreRequestsButton, @NonNull RecyclerView offersList,
      @NonNull Button packetButton) {
    this.rootView = rootView;
    this.header = header;
    this.moreRequestsButton = moreRequestsButton;
    this.offersList = offersList;
    this.packetButton = packetButton;
  }

  @Override
  @NonNull
  public LinearLayoutCompat getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSessionDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSessionDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_session_details, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSessionDetailsBinding bind(@NonNull View rootView) {
    // id holds the last looked-up view id, reported if that view is missing.
    int id;
    // The labeled block lets every failed lookup jump to one error path. id is set before each
    // lookup, so after a break it names the view that was missing. If header and offers_list are
    // both absent, only header is reported, since it is checked first.
    missingId: {
      id = R.id.header;
      TextView header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.more_requests_button;
      TextView moreRequestsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreRequestsButton == null) {
        break missingId;
      }

      id = R.id.offers_list;
      RecyclerView offersList = ViewBindings.findChildViewById(rootView, id);
      if (offersList == null) {
        break missingId;
      }

      id = R.id.packet_button;
      Button packetButton = ViewBindings.findChildViewById(rootView, id);
      if (packetButton == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayoutCompat. Any other root type raises
      // ClassCastException here.
      return new ItemSessionDetailsBinding((LinearLayoutCompat) rootView, header,
          moreRequestsButton, offersList, packetButton);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
