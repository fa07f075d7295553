/*
 * Binds the fragment_settings_push layout, rooted in a NestedScrollView, to a holder of twelve
 * required views. These are a guideline, yes and no buttons, six text views, a LinearLayout and
 * two RecyclerViews. inflate creates the tree and calls bind, which finds each id in constructor
 * order and throws a NullPointerException naming the first absent one. As a result, an instance
 * exists only when all twelve views were found. The RecyclerViews are only located here; nothing
 * in this file sets their adapters or layout managers.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

/**
 * Instances come only from bind through the private constructor, and every public field is final
 * and non-null afterwards.
 */
public final class FragmentSettingsPushBinding implements ViewBinding {
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final Guideline settingsPushCenter;

  /**
   * Found by id like the rest. This holder gives it no adapter, so showing items is left to the
   * code that uses the binding.
   */
  @NonNull
  public final RecyclerView settingsPushGroupsRecyclerview;

  @NonNull
  public final TextView settingsPushGroupsSubtitle;

  @NonNull
  public final TextView settingsPushGroupsTitle;

  @NonNull
  public final Button settingsPushNoButton;

  @NonNull
  public final TextView settingsPushSubtitle;

  @NonNull
  public final TextView settingsPushTitle;

  /**
   * Declared as LinearLayout. A view of another class under this id would fail with
   * ClassCastException when bind assigns it.
   */
  @NonNull
  public final LinearLayout settingsPushTopics;

  @NonNull
  public final RecyclerView settingsPushTopicsRecyclerview;

  @NonNull
  public final TextView settingsPushTopicsSubtitle;

  @NonNull
  public final TextView settingsPushTopicsTitle;

  @NonNull
  public final Button settingsPushYesButton;

  /**
   * Private and reached only from bind, so every argument has passed a null check before it is
   * stored.
   */
  private FragmentSettingsPushBinding(@NonNull NestedScrollView rootView,
      @NonNull Guideline settingsPushCenter, @NonNull RecyclerView settingsPushGroupsRecyclerview,
      @NonNull TextView settingsPushGroupsSubtitle, @NonNull TextView settingsPushGroupsTitle,
      @NonNull Button settingsPushNoButton, @NonNull TextView settingsPushSubtitle,
      @NonNull TextView settingsPushTitle, @NonNull LinearLayout settingsPushTopics,
      @NonNull RecyclerView settingsPushTopicsRecyclerview,
      @NonNull TextView settingsPushTopicsSubtitle, @NonNull TextView settingsPushTopicsTitle,
      @NonNull Button settingsPushYesButton) {
    this.rootView = rootView;
    this.settingsPushCenter = settingsPushCenter;
    this.settingsPushGroupsRecyclerview = settingsPushGroupsRecyclerview;
    this.settingsPushGroupsSubtitle = settingsPushGroupsSubtitle;
    this.settingsPushGroupsTitle = settingsPushGroupsTitle;
    this.settingsPushNoButton = settingsPushNoButton;
    this.settingsPushSubtitle = settingsPushSubtitle;
    this.settingsPushTitle = settingsPushTitle;
    this.settingsPushTopics = settingsPushTopics;
    this.settingsPushTopicsRecyclerview = settingsPushTopicsRecyclerview;
    this.settingsPushTopicsSubtitle = settingsPushTopicsSubtitle;
    this.settingsPushTopicsTitle = settingsPushTopicsTitle;
    this.settingsPushYesButton = settingsPushYesButton;
  }

  /**
   * Returns the same object that bind received, typed as NestedScrollView.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsPushBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * A true attachToParent needs a non-null parent, because the root is then added with
   * parent.addView.
   */
  @NonNull
  public static FragmentSettingsPushBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with the parent but without attaching gives the root layout params for that
    // parent, while keeping the attach step in this method.
    View root = inflater.inflate(R.layout.fragment_settings_push, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The final cast to NestedScrollView makes any other root type fail, and it runs only after all
   * twelve lookups succeed.
   */
  @NonNull
  public static FragmentSettingsPushBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id kept for the error message.
    int id;
    // The order of lookups decides which id is reported. For example, if settings_push_title and
    // settings_push_yes_button are both absent, the first six lookups succeed, id then holds
    // settings_push_title's id, and that name is the one reported.
    missingId: {
      id = R.id.settings_push_center;
      Guideline settingsPushCenter = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushCenter == null) {
        break missingId;
      }

      id = R.id.settings_push_groups_recyclerview;
      RecyclerView settingsPushGroupsRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushGroupsRecyclerview == null) {
        break missingId;
      }

      id = R.id.settings_push_groups_subtitle;
      TextView settingsPushGroupsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushGroupsSubtitle == null) {
        break missingId;
      }

      id = R.id.settings_push_groups_title;
      TextView settingsPushGroupsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushGroupsTitle == null) {
        break missingId;
      }

      id = R.id.settings_push_no_button;
      Button settingsPushNoButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushNoButton == null) {
        break missingId;
      }

      id = R.id.settings_push_subtitle;
      TextView settingsPushSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushSubtitle == null) {
        break missingId;
      }

      id = R.id.settings_push_title;
      TextView settingsPushTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTitle == null) {
        break missingId;
      }

      id = R.id.settings_push_topics;
      LinearLayout settingsPushTopics = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopics == null) {
        break missingId;
      }

      id = R.id.settings_push_topics_recyclerview;
      RecyclerView settingsPushTopicsRecyclerview = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopicsRecyclerview == null) {
        break missingId;
      }

      id = R.id.settings_push_topics_subtitle;
      TextView settingsPushTopicsSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopicsSubtitle == null) {
        break missingId;
      }

      id = R.id.settings_push_topics_title;
      TextView settingsPushTopicsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushTopicsTitle == null) {
        break missingId;
      }

      // Last of the twelve lookups; getting past this check means every view was found.
      id = R.id.settings_push_yes_button;
      Button settingsPushYesButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsPushYesButton == null) {
        break missingId;
      }

      // The views go to the constructor in the same order they were looked up.
      return new FragmentSettingsPushBinding((NestedScrollView) rootView, settingsPushCenter,
          settingsPushGroupsRecyclerview, settingsPushGroupsSubtitle, settingsPushGroupsTitle,
          settingsPushNoButton, settingsPushSubtitle, settingsPushTitle, settingsPushTopics,
          settingsPushTopicsRecyclerview, settingsPushTopicsSubtitle, settingsPushTopicsTitle,
          settingsPushYesButton);
    }
    // getResourceName yields the full entry name, for example
    // "com.obnomex.app:id/settings_push_yes_button", and this name is added to the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    // Throws rather than returning null, so the @NonNull result holds for callers.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
