/*
 * Wraps the view tree of the fragment_multisession layout and gives typed handles to its children,
 * including three nested bindings for included sub-layouts. bind looks each id up in a fixed
 * order: most lookups are required and abort with an exception, but five are optional and may
 * yield null, which the matching fields mark with @Nullable. The inflate overloads build the
 * layout and then pass its root to bind, so both entry points produce the same checked result.
 * Unlike the other bindings, the root is kept as a plain View with no cast, so any root view type
 * is accepted.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentMultisessionBinding implements ViewBinding {
  /**
   * Held as a plain View because bind does not cast it; getRoot returns it unchanged.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView contentHelp;

  @NonNull
  public final Button contentHelpButton;

  @NonNull
  public final TextView contractHelp;

  @NonNull
  public final Button contractHelpButton;

  @NonNull
  public final Button controlDevicesButton;

  /**
   * May be null, as bind does not require it; check before use, e.g. before setting a click
   * listener.
   */
  @Nullable
  public final Button deleteButton;

  /**
   * Holds a nested binding rather than a view; its own fields give access to the included
   * sub-layout's children, and the included root is found through that binding.
   */
  @NonNull
  public final LayoutFazAndFasOptionsBinding fazAndFasOptionsLayout;

  @NonNull
  public final LayoutFazOrFasOptionsBinding fazOrFasOptionsLayout;

  @NonNull
  public final LayoutMultisessionLogoutDoneBinding logoutDoneLayout;

  @NonNull
  public final LinearLayout mainContainer;

  @NonNull
  public final LinearLayout moreUserRequestsButton;

  /**
   * Nullable like deleteButton, along with multisessionOldestSessionContainer,
   * multisessionRecyclerViewContainer and tabRightUnderlineView; each may be absent from the
   * inflated layout without bind failing.
   */
  @Nullable
  public final LinearLayout multisessionDeviceExitLayout;

  @Nullable
  public final LinearLayout multisessionOldestSessionContainer;

  @NonNull
  public final RecyclerView multisessionRecyclerView;

  @Nullable
  public final LinearLayout multisessionRecyclerViewContainer;

  @NonNull
  public final Button oldestSessionButton;

  @NonNull
  public final TextView oldestSessionDescription;

  @NonNull
  public final ImageView oldestSessionImage;

  @NonNull
  public final Button packetButton;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView subtitle;

  @NonNull
  public final LinearLayout tabLeftLayout;

  @NonNull
  public final TextView tabLeftText;

  /**
   * Required, unlike its counterpart tabRightUnderlineView, which may be null; code that treats
   * the two tabs alike must still guard the right one.
   */
  @NonNull
  public final View tabLeftUnderlineView;

  @NonNull
  public final LinearLayout tabRightLayout;

  @NonNull
  public final TextView tabRightText;

  @Nullable
  public final View tabRightUnderlineView;

  private FragmentMultisessionBinding(@NonNull View rootView, @NonNull TextView contentHelp,
      @NonNull Button contentHelpButton, @NonNull TextView contractHelp,
      @NonNull Button contractHelpButton, @NonNull Button controlDevicesButton,
      @Nullable Button deleteButton, @NonNull LayoutFazAndFasOptionsBinding fazAndFasOptionsLayout,
      @NonNull LayoutFazOrFasOptionsBinding fazOrFasOptionsLayout,
      @NonNull LayoutMultisessionLogoutDoneBinding logoutDoneLayout,
      @NonNull LinearLayout mainContainer, @NonNull LinearLayout moreUserRequestsButton,
      @Nullable LinearLayout multisessionDeviceExitLayout,
      @Nullable LinearLayout multisessionOldestSessionContainer,
      @NonNull RecyclerView multisessionRecyclerView,
      @Nullable LinearLayout multisessionRecyclerViewContainer,
      @NonNull Button oldestSessionButton, @NonNull TextView oldestSessionDescription,
      @NonNull ImageView oldestSessionImage, @NonNull Button packetButton,
      @NonNull ProgressBar progressBar, @NonNull TextView subtitle,
      @NonNull LinearLayout tabLeftLayout, @NonNull TextView tabLeftText,
      @NonNull View tabLeftUnderlineView, @NonNull LinearLayout tabRightLayout,
      @NonNull TextView tabRightText, @Nullable View tabRightUnderlineView) {
    this.rootView = rootView;
    this.contentHelp = contentHelp;
    this.contentHelpButton = contentHelpButton;
    this.contractHelp = contractHelp;
    this.contractHelpButton = contractHelpButton;
    this.controlDevicesButton = controlDevicesButton;
    this.deleteButton = deleteButton;
    this.fazAndFasOptionsLayout = fazAndFasOptionsLayout;
    this.fazOrFasOptionsLayout = fazOrFasOptionsLayout;
    this.logoutDoneLayout = logoutDoneLayout;
    this.mainContainer = mainContainer;
    this.moreUserRequestsButton = moreUserRequestsButton;
    this.multisessionDeviceExitLayout = multisessionDeviceExitLayout;
    this.multisessionOldestSessionContainer = multisessionOldestSessionContainer;
    this.multisessionRecyclerView = multisessionRecyclerView;
    this.multisessionRecyclerViewContainer = multisessionRecyclerViewContainer;
    this.oldestSessionButton = oldestSessionButton;
    this.oldestSessionDescription = oldestSessionDescription;
    this.oldestSessionImage = oldestSessionImage;
    this.packetButton = packetButton;
    this.progressBar = progressBar;
    this.subtitle = subtitle;
    this.tabLeftLayout = tabLeftLayout;
    this.tabLeftText = tabLeftText;
    this.tabLeftUnderlineView = tabLeftUnderlineView;
    this.tabRightLayout = tabRightLayout;
    this.tabRightText = tabRightText;
    this.tabRightUnderlineView = tabRightUnderlineView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMultisessionBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root gets no layout params from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMultisessionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false so the call returns the layout's own root instead of the
    // parent; the optional attach follows by hand.
    View root = inflater.inflate(R.layout.fragment_multisession, parent, false);
    // Requires a non-null parent whenever attachToParent is true; otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMultisessionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before every lookup, optional ones included, but only required lookups
    // break out, so when the exception fires id always names a required view. E.g. if deleteButton
    // is absent and fazAndFasOptionsLayout is also absent, the message names
    // fazAndFasOptionsLayout; deleteButton alone missing just leaves the field null.
    missingId: {
      id = R.id.contentHelp;
      TextView contentHelp = ViewBindings.findChildViewById(rootView, id);
      if (contentHelp == null) {
        break missingId;
      }

      id = R.id.contentHelpButton;
      Button contentHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (contentHelpButton == null) {
        break missingId;
      }

      id = R.id.contractHelp;
      TextView contractHelp = ViewBindings.findChildViewById(rootView, id);
      if (contractHelp == null) {
        break missingId;
      }

      id = R.id.contractHelpButton;
      Button contractHelpButton = ViewBindings.findChildViewById(rootView, id);
      if (contractHelpButton == null) {
        break missingId;
      }

      id = R.id.controlDevicesButton;
      Button controlDevicesButton = ViewBindings.findChildViewById(rootView, id);
      if (controlDevicesButton == null) {
        break missingId;
      }

      id = R.id.deleteButton;
      // No null check: a missing deleteButton is stored as null and bind carries on to the next
      // id.
      Button deleteButton = ViewBindings.findChildViewById(rootView, id);

      id = R.id.fazAndFasOptionsLayout;
      // Fetched as a plain View because only its presence is checked here; its typed children are
      // reached through the nested binding built from it below.
      View fazAndFasOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fazAndFasOptionsLayout == null) {
        break missingId;
      }
      // Binds the included sub-layout from the found view; the field stores this binding, not the
      // view, so callers go through it for the sub-layout's children.
      LayoutFazAndFasOptionsBinding binding_fazAndFasOptionsLayout = LayoutFazAndFasOptionsBinding.bind(fazAndFasOptionsLayout);

      id = R.id.fazOrFasOptionsLayout;
      View fazOrFasOptionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (fazOrFasOptionsLayout == null) {
        break missingId;
      }
      // Same pattern as above: presence checked by id, then the found view is wrapped in its own
      // binding before moving on.
      LayoutFazOrFasOptionsBinding binding_fazOrFasOptionsLayout = LayoutFazOrFasOptionsBinding.bind(fazOrFasOptionsLayout);

      id = R.id.logoutDoneLayout;
      View logoutDoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (logoutDoneLayout == null) {
        break missingId;
      }
      // Third and last nested binding; any exception raised inside that bind call propagates out
      // of this method unchanged.
      LayoutMultisessionLogoutDoneBinding binding_logoutDoneLayout = LayoutMultisessionLogoutDoneBinding.bind(logoutDoneLayout);

      // Looked up by the snake-case id main_container, while the field is named mainContainer;
      // renaming one does not rename the other.
      id = R.id.main_container;
      LinearLayout mainContainer = ViewBindings.findChildViewById(rootView, id);
      if (mainContainer == null) {
        break missingId;
      }

      id = R.id.moreUserRequestsButton;
      LinearLayout moreUserRequestsButton = ViewBindings.findChildViewById(rootView, id);
      if (moreUserRequestsButton == null) {
        break missingId;
      }

      id = R.id.multisessionDeviceExitLayout;
      // Optional, like the next lookup: a null result is kept and passed to the constructor as is.
      LinearLayout multisessionDeviceExitLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.multisessionOldestSessionContainer;
      LinearLayout multisessionOldestSessionContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.multisessionRecyclerView;
      RecyclerView multisessionRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (multisessionRecyclerView == null) {
        break missingId;
      }

      id = R.id.multisessionRecyclerViewContainer;
      // Optional container; it may be null even though multisessionRecyclerView, checked just
      // above, is required.
      LinearLayout multisessionRecyclerViewContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.oldestSessionButton;
      Button oldestSessionButton = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionButton == null) {
        break missingId;
      }

      id = R.id.oldestSessionDescription;
      TextView oldestSessionDescription = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionDescription == null) {
        break missingId;
      }

      id = R.id.oldestSessionImage;
      ImageView oldestSessionImage = ViewBindings.findChildViewById(rootView, id);
      if (oldestSessionImage == null) {
        break missingId;
      }

      id = R.id.packetButton;
      Button packetButton = ViewBindings.findChildViewById(rootView, id);
      if (packetButton == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.subtitle;
      TextView subtitle = ViewBindings.findChildViewById(rootView, id);
      if (subtitle == null) {
        break missingId;
      }

      id = R.id.tabLeftLayout;
      LinearLayout tabLeftLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabLeftLayout == null) {
        break missingId;
      }

      id = R.id.tabLeftText;
      TextView tabLeftText = ViewBindings.findChildViewById(rootView, id);
      if (tabLeftText == null) {
        break missingId;
      }

      id = R.id.tabLeftUnderlineView;
      View tabLeftUnderlineView = ViewBindings.findChildViewById(rootView, id);
      if (tabLeftUnderlineView == null) {
        break missingId;
      }

      id = R.id.tabRightLayout;
      LinearLayout tabRightLayout = ViewBindings.findChildViewById(rootView, id);
      if (tabRightLayout == null) {
        break missingId;
      }

      id = R.id.tabRightText;
      TextView tabRightText = ViewBindings.findChildViewById(rootView, id);
      if (tabRightText == null) {
        break missingId;
      }

      id = R.id.tabRightUnderlineView;
      // Last lookup and optional, so reaching the return needs every required id found;
      // tabRightUnderlineView alone may still be null.
      View tabRightUnderlineView = ViewBindings.findChildViewById(rootView, id);

      // Passes rootView through uncast, so this return cannot throw a ClassCastException
      // regardless of the root's type.
      return new FragmentMultisessionBinding(rootView, contentHelp, contentHelpButton, contractHelp,
          contractHelpButton, controlDevicesButton, deleteButton, binding_fazAndFasOptionsLayout,
          binding_fazOrFasOptionsLayout, binding_logoutDoneLayout, mainContainer,
          moreUserRequestsButton, multisessionDeviceExitLayout, multisessionOldestSessionContainer,
          multisessionRecyclerView, multisessionRecyclerViewContainer, oldestSessionButton,
          oldestSessionDescription, oldestSessionImage, packetButton, progressBar, subtitle,
          tabLeftLayout, tabLeftText, tabLeftUnderlineView, tabRightLayout, tabRightText,
          tabRightUnderlineView);
    }
    // Resolves the id of the failed required lookup to its resource name for a readable message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
