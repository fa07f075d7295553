/*
 * Binds the fragment_settings_abos layout, whose root is itself the RecyclerView, so bind does no
 * child lookups. The root and SettingsAbosRecyclerView fields hold the same object. inflate reads
 * the layout and passes its root to bind, attaching it to a parent only on request.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.obnomex.app.R;

public final class FragmentSettingsAbosBinding implements ViewBinding {
  @NonNull
  private final RecyclerView rootView;

  @NonNull
  public final RecyclerView SettingsAbosRecyclerView;

  private FragmentSettingsAbosBinding(@NonNull RecyclerView rootView,
      @NonNull RecyclerView SettingsAbosRecyclerView) {
    this.rootView = rootView;
    this.SettingsAbosRecyclerView = SettingsAbosRecyclerView;
  }

  @Override
  @NonNull
  public RecyclerView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsAbosBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAbosBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings_abos, parent, false);
    // A true attachToParent needs a non-null parent, since the view is added by hand here.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAbosBinding bind(@NonNull View rootView) {
    // Runtime guard, since the NonNull annotation does not stop a null from arriving.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Cast rather than lookup: a root that is not a RecyclerView throws ClassCastException here.
    RecyclerView SettingsAbosRecyclerView = (RecyclerView) rootView;

    return new FragmentSettingsAbosBinding((RecyclerView) rootView, SettingsAbosRecyclerView);
  }
}
