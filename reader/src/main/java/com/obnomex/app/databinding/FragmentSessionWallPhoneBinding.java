/*
 * Holds typed references to the views of the fragment_session_wall_phone layout, so callers reach
 * them without repeated lookups. Both inflate overloads read the layout and pass its root to bind.
 * bind finds each required child by id, wraps the three included sections in their own bindings
 * and builds the instance through the private constructor. Every field is final and set once, so a
 * binding always reflects the view tree it was bound to. If any required view is absent, bind
 * throws instead of returning a partial binding.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentSessionWallPhoneBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView closeButton;

  /**
   * A binding of an included layout rather than a plain view; the views inside that section are
   * reached through its own fields.
   */
  @NonNull
  public final ItemSessionTabBinding increaseDevicesTab;

  @NonNull
  public final RecyclerView questionsList;

  @NonNull
  public final ItemSessionDetailsBinding sessionDetails;

  @NonNull
  public final ItemSessionListBinding sessionList;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final ItemSessionTabBinding unregisterDevicesTab;

  /**
   * Private, so every instance comes from bind after all views were found.
   */
  private FragmentSessionWallPhoneBinding(@NonNull FrameLayout rootView,
      @NonNull ImageView closeButton, @NonNull ItemSessionTabBinding increaseDevicesTab,
      @NonNull RecyclerView questionsList, @NonNull ItemSessionDetailsBinding sessionDetails,
      @NonNull ItemSessionListBinding sessionList, @NonNull TextView subtitle,
      @NonNull ItemSessionTabBinding unregisterDevicesTab) {
    this.rootView = rootView;
    this.closeButton = closeButton;
    this.increaseDevicesTab = increaseDevicesTab;
    this.questionsList = questionsList;
    this.sessionDetails = sessionDetails;
    this.sessionList = sessionList;
    this.subtitle = subtitle;
    this.unregisterDevicesTab = unregisterDevicesTab;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build layout params from parent,
    // while attaching is left to the addView below; attachToParent true therefore needs a non-null
    // parent.
    View root = inflater.inflate(R.layout.fragment_session_wall_phone, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSessionWallPhoneBinding bind(@NonNull View rootView) {
    // Any missing view breaks out with its id so the error can name it.
    int id;
    // Leaving this block by break skips the return and falls through to the error, with id still
    // naming the view that was not found.
    missingId: {
      id = R.id.closeButton;
      ImageView closeButton = ViewBindings.findChildViewById(rootView, id);
      if (closeButton == null) {
        break missingId;
      }

      id = R.id.increaseDevicesTab;
      View increaseDevicesTab = ViewBindings.findChildViewById(rootView, id);
      if (increaseDevicesTab == null) {
        break missingId;
      }
      // The nested bind runs the same checks inside the included layout and can throw for a view
      // missing there.
      ItemSessionTabBinding binding_increaseDevicesTab = ItemSessionTabBinding.bind(increaseDevicesTab);

      id = R.id.questionsList;
      RecyclerView questionsList = ViewBindings.findChildViewById(rootView, id);
      if (questionsList == null) {
        break missingId;
      }

      id = R.id.sessionDetails;
      View sessionDetails = ViewBindings.findChildViewById(rootView, id);
      if (sessionDetails == null) {
        break missingId;
      }
      ItemSessionDetailsBinding binding_sessionDetails = ItemSessionDetailsBinding.bind(sessionDetails);

      id = R.id.sessionList;
      View sessionList = ViewBindings.findChildViewById(rootView, id);
      if (sessionList == null) {
        break missingId;
      }
      ItemSessionListBinding binding_sessionList = ItemSessionListBinding.bind(sessionList);

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.unregisterDevicesTab;
      View unregisterDevicesTab = ViewBindings.findChildViewById(rootView, id);
      if (unregisterDevicesTab == null) {
        break missingId;
      }
      ItemSessionTabBinding binding_unregisterDevicesTab = ItemSessionTabBinding.bind(unregisterDevicesTab);

      // The cast assumes the layout's root is a FrameLayout; any other root type fails here with a
      // ClassCastException.
      return new FragmentSessionWallPhoneBinding((FrameLayout) rootView, closeButton,
          binding_increaseDevicesTab, questionsList, binding_sessionDetails, binding_sessionList,
          subtitle, binding_unregisterDevicesTab);
    }
    // Reached only through a break. If closeButton and subtitle were both absent, the search stops
    // at closeButton, because it is checked first, and the message names that id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
