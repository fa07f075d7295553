/*
 * Binds the fragment_bookmarks layout: a RelativeLayout root with a coordinator area, an app bar
 * header, a list, search info views and two included sub-layouts. bind checks each required view
 * in order and wraps the two included roots in their own binding classes. Two views, the search
 * switch bar and the headers-only switch, are looked up without any check, so they stay null
 * whenever the inflated layout lacks them. Callers must null-check those two fields; all the other
 * fields are set whenever construction succeeds.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentBookmarksBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final CoordinatorLayout mainContent;

  /**
   * Holds a nested binding for an included layout rather than a single view; its own fields give
   * access to the included children.
   */
  @NonNull
  public final P4pTmgsItemEmptyBookmarksBinding p4pTmgsNoBookmarksText;

  @NonNull
  public final P4pTmgsItemNoBookmarksResultsBinding p4pTmgsNoResultsText;

  @NonNull
  public final FrameLayout p4pTmgsOptionsContainer;

  @NonNull
  public final TextView p4pTmgsSearchInfoText;

  /**
   * Nullable because bind passes it through unchecked, so the inflated layout may leave it out.
   */
  @Nullable
  public final RelativeLayout p4pTmgsSearchSwitchBar;

  /**
   * Nullable for the same reason as p4pTmgsSearchSwitchBar: bind stores whatever the lookup
   * returns, null included.
   */
  @Nullable
  public final SwitchCompat tmgsHeadersOnlySwitch;

  @NonNull
  public final AppBarLayout tmgsOptionsHeader;

  @NonNull
  public final RecyclerView tmgsRecyclerView;

  @NonNull
  public final ConstraintLayout tmgsSearchTopSeparator;

  /**
   * The two nullable parameters are the only ones that can receive null from bind; every other
   * argument has already passed a null check.
   */
  private FragmentBookmarksBinding(@NonNull RelativeLayout rootView,
      @NonNull CoordinatorLayout mainContent,
      @NonNull P4pTmgsItemEmptyBookmarksBinding p4pTmgsNoBookmarksText,
      @NonNull P4pTmgsItemNoBookmarksResultsBinding p4pTmgsNoResultsText,
      @NonNull FrameLayout p4pTmgsOptionsContainer, @NonNull TextView p4pTmgsSearchInfoText,
      @Nullable RelativeLayout p4pTmgsSearchSwitchBar,
      @Nullable SwitchCompat tmgsHeadersOnlySwitch, @NonNull AppBarLayout tmgsOptionsHeader,
      @NonNull RecyclerView tmgsRecyclerView,
      @NonNull ConstraintLayout tmgsSearchTopSeparator) {
    this.rootView = rootView;
    this.mainContent = mainContent;
    this.p4pTmgsNoBookmarksText = p4pTmgsNoBookmarksText;
    this.p4pTmgsNoResultsText = p4pTmgsNoResultsText;
    this.p4pTmgsOptionsContainer = p4pTmgsOptionsContainer;
    this.p4pTmgsSearchInfoText = p4pTmgsSearchInfoText;
    this.p4pTmgsSearchSwitchBar = p4pTmgsSearchSwitchBar;
    this.tmgsHeadersOnlySwitch = tmgsHeadersOnlySwitch;
    this.tmgsOptionsHeader = tmgsOptionsHeader;
    this.tmgsRecyclerView = tmgsRecyclerView;
    this.tmgsSearchTopSeparator = tmgsSearchTopSeparator;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookmarksBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_bookmarks, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookmarksBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.main_content;
      CoordinatorLayout mainContent = ViewBindings.findChildViewById(rootView, id);
      if (mainContent == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_no_bookmarks_text;
      // The included layout's root is found as a plain View first and is only wrapped in its
      // binding type after the null check.
      View p4pTmgsNoBookmarksText = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsNoBookmarksText == null) {
        break missingId;
      }
      // The nested binding's own bind resolves the included layout's children, so a failure inside
      // it surfaces from that call, not from this method's error path.
      P4pTmgsItemEmptyBookmarksBinding binding_p4pTmgsNoBookmarksText = P4pTmgsItemEmptyBookmarksBinding.bind(p4pTmgsNoBookmarksText);

      id = R.id.p4p_tmgs_no_results_text;
      View p4pTmgsNoResultsText = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsNoResultsText == null) {
        break missingId;
      }
      P4pTmgsItemNoBookmarksResultsBinding binding_p4pTmgsNoResultsText = P4pTmgsItemNoBookmarksResultsBinding.bind(p4pTmgsNoResultsText);

      id = R.id.p4p_tmgs_options_container;
      FrameLayout p4pTmgsOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsOptionsContainer == null) {
        break missingId;
      }

      id = R.id.p4p_tmgs_search_info_text;
      TextView p4pTmgsSearchInfoText = ViewBindings.findChildViewById(rootView, id);
      if (p4pTmgsSearchInfoText == null) {
        break missingId;
      }

      // No null check follows, so a missing switch bar does not stop binding; id is still
      // reassigned, but the next required lookup overwrites it before any break.
      id = R.id.p4p_tmgs_search_switch_bar;
      RelativeLayout p4pTmgsSearchSwitchBar = ViewBindings.findChildViewById(rootView, id);

      // Also optional: a null result is kept as is and passed to the constructor.
      id = R.id.tmgs_headers_only_switch;
      SwitchCompat tmgsHeadersOnlySwitch = ViewBindings.findChildViewById(rootView, id);

      // Required checks resume here; since id is reset first, a null from either optional lookup
      // above can never end up named in the error message.
      id = R.id.tmgs_options_header;
      AppBarLayout tmgsOptionsHeader = ViewBindings.findChildViewById(rootView, id);
      if (tmgsOptionsHeader == null) {
        break missingId;
      }

      id = R.id.tmgs_recycler_view;
      RecyclerView tmgsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (tmgsRecyclerView == null) {
        break missingId;
      }

      id = R.id.tmgs_search_top_separator;
      ConstraintLayout tmgsSearchTopSeparator = ViewBindings.findChildViewById(rootView, id);
      if (tmgsSearchTopSeparator == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout's root element is not a RelativeLayout.
      return new FragmentBookmarksBinding((RelativeLayout) rootView, mainContent,
          binding_p4pTmgsNoBookmarksText, binding_p4pTmgsNoResultsText, p4pTmgsOptionsContainer,
          p4pTmgsSearchInfoText, p4pTmgsSearchSwitchBar, tmgsHeadersOnlySwitch, tmgsOptionsHeader,
          tmgsRecyclerView, tmgsSearchTopSeparator);
    }
    // Only required views reach this path, so the message always names the first missing required
    // id, never one of the two optional views.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
