/*
 * Binds the fragment_themesuche layout, whose root ConstraintLayout is exposed twice: through
 * getRoot and as the libCoordinator field. bind takes the coordinator from the root by a cast,
 * then finds four children by id: a ViewPager2, a plain View, a LinearLayout and a
 * HorizontalScrollView. It throws with the name of the first one that is absent.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.obnomex.app.R;

public final class FragmentThemesucheBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The same object as rootView, not a separate child, so no lookup or null check stands behind
   * it.
   */
  @NonNull
  public final ConstraintLayout libCoordinator;

  @NonNull
  public final ViewPager2 themesucheContent;

  @NonNull
  public final View themesucheSectionFilter;

  @NonNull
  public final LinearLayout themesucheSectionFilterContainer;

  @NonNull
  public final HorizontalScrollView themesucheSectionFilterScroll;

  private FragmentThemesucheBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout libCoordinator, @NonNull ViewPager2 themesucheContent,
      @NonNull View themesucheSectionFilter, @NonNull LinearLayout themesucheSectionFilterContainer,
      @NonNull HorizontalScrollView themesucheSectionFilterScroll) {
    this.rootView = rootView;
    this.libCoordinator = libCoordinator;
    this.themesucheContent = themesucheContent;
    this.themesucheSectionFilter = themesucheSectionFilter;
    this.themesucheSectionFilterContainer = themesucheSectionFilterContainer;
    this.themesucheSectionFilterScroll = themesucheSectionFilterScroll;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentThemesucheBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentThemesucheBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_themesuche, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Unlike the two other bind methods here, this one casts the root before any child lookup. A
   * root of another type therefore throws ClassCastException even when every child is present.
   */
  @NonNull
  public static FragmentThemesucheBinding bind(@NonNull View rootView) {
    // The root layout doubles as the coordinator view.
    ConstraintLayout libCoordinator = (ConstraintLayout) rootView;

    int id;
    missingId: {
      id = R.id.themesucheContent;
      ViewPager2 themesucheContent = ViewBindings.findChildViewById(rootView, id);
      if (themesucheContent == null) {
        break missingId;
      }

      id = R.id.themesucheSectionFilter;
      View themesucheSectionFilter = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilter == null) {
        break missingId;
      }

      id = R.id.themesucheSectionFilterContainer;
      LinearLayout themesucheSectionFilterContainer = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilterContainer == null) {
        break missingId;
      }

      id = R.id.themesucheSectionFilterScroll;
      HorizontalScrollView themesucheSectionFilterScroll = ViewBindings.findChildViewById(rootView, id);
      if (themesucheSectionFilterScroll == null) {
        break missingId;
      }

      // libCoordinator and the cast root are the same reference, so getRoot() and libCoordinator
      // return one object on every built binding.
      return new FragmentThemesucheBinding((ConstraintLayout) rootView, libCoordinator,
          themesucheContent, themesucheSectionFilter, themesucheSectionFilterContainer,
          themesucheSectionFilterScroll);
    }
    // Reached only through a break. id names the first absent child in lookup order, for example
    // themesucheContent when both it and themesucheSectionFilterScroll are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
