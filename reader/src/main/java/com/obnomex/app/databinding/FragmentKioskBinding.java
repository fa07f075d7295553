/*
 * Binds the fragment_kiosk layout under a NestedScrollView root, exposing the adverts list, an
 * issues area with its progress bar, two issue items, a logo and a settings button. Both inflate
 * methods end in bind, which checks each required ID in order, wraps the two issue items in
 * ItemKioskIssueBinding, and builds the instance. Only the divider may be missing; any other
 * absent view makes bind throw with that view's resource name.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class FragmentKioskBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Nullable, unlike the other fields: bind stores whatever the lookup returns, so callers must
   * null-check it before use.
   */
  @Nullable
  public final View advertsDivider;

  @NonNull
  public final RecyclerView advertsRv;

  /**
   * Typed as plain View, so any view class under issues_container is accepted without a cast.
   */
  @NonNull
  public final View issuesContainer;

  @NonNull
  public final ProgressBar issuesProgress;

  /**
   * kioskFasIssue and kioskFazIssue are two separate ItemKioskIssueBinding instances bound to
   * different included views.
   */
  @NonNull
  public final ItemKioskIssueBinding kioskFasIssue;

  @NonNull
  public final ItemKioskIssueBinding kioskFazIssue;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ImageButton settingsButton;

  private FragmentKioskBinding(@NonNull NestedScrollView rootView, @Nullable View advertsDivider,
      @NonNull RecyclerView advertsRv, @NonNull View issuesContainer,
      @NonNull ProgressBar issuesProgress, @NonNull ItemKioskIssueBinding kioskFasIssue,
      @NonNull ItemKioskIssueBinding kioskFazIssue, @NonNull ImageView logo,
      @NonNull ImageButton settingsButton) {
    this.rootView = rootView;
    this.advertsDivider = advertsDivider;
    this.advertsRv = advertsRv;
    this.issuesContainer = issuesContainer;
    this.issuesProgress = issuesProgress;
    this.kioskFasIssue = kioskFasIssue;
    this.kioskFazIssue = kioskFazIssue;
    this.logo = logo;
    this.settingsButton = settingsButton;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentKioskBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentKioskBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_kiosk, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentKioskBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional view, may be absent in some layout variants
      id = R.id.advertsDivider;
      // No null check follows, and the next line overwrites id, so an absent divider can never be
      // named in the exception.
      View advertsDivider = ViewBindings.findChildViewById(rootView, id);

      id = R.id.adverts_rv;
      RecyclerView advertsRv = ViewBindings.findChildViewById(rootView, id);
      if (advertsRv == null) {
        break missingId;
      }

      id = R.id.issues_container;
      View issuesContainer = ViewBindings.findChildViewById(rootView, id);
      if (issuesContainer == null) {
        break missingId;
      }

      id = R.id.issues_progress;
      ProgressBar issuesProgress = ViewBindings.findChildViewById(rootView, id);
      if (issuesProgress == null) {
        break missingId;
      }

      id = R.id.kiosk_fas_issue;
      View kioskFasIssue = ViewBindings.findChildViewById(rootView, id);
      if (kioskFasIssue == null) {
        break missingId;
      }
      // This nested bind can throw for IDs missing inside the included item layout, before
      // kiosk_faz_issue and the later IDs are checked.
      ItemKioskIssueBinding binding_kioskFasIssue = ItemKioskIssueBinding.bind(kioskFasIssue);

      id = R.id.kiosk_faz_issue;
      View kioskFazIssue = ViewBindings.findChildViewById(rootView, id);
      if (kioskFazIssue == null) {
        break missingId;
      }
      ItemKioskIssueBinding binding_kioskFazIssue = ItemKioskIssueBinding.bind(kioskFazIssue);

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      // Reached only with every required view found; the cast requires a NestedScrollView root.
      return new FragmentKioskBinding((NestedScrollView) rootView, advertsDivider, advertsRv,
          issuesContainer, issuesProgress, binding_kioskFasIssue, binding_kioskFazIssue, logo,
          settingsButton);
    }
    // Because of the overwrite above, id here is always one of the required IDs, never
    // advertsDivider.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
