/*
 * Binds the search layout, a ConstraintLayout root with a text field, action and clear buttons, a
 * header, info texts, a progress bar, a result RecyclerView, save-topic controls and a filter
 * button. It also holds an empty-results view that is wrapped in a nested
 * P4pTmgsItemNoSearchResultsBinding. bind looks up each child in a fixed order and throws a
 * NullPointerException naming the first missing required one. Five children are optional: their
 * lookups have no null check and their fields are marked Nullable, so callers must test them
 * before use. inflate always delegates to bind, so both paths share these rules.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.app.R;

public final class FragmentSearchBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Null when the layout holds no main_content view; read it only after a null check.
   */
  @Nullable
  public final CoordinatorLayout mainContent;

  @NonNull
  public final AppCompatImageView searchActionBtn;

  @NonNull
  public final AppCompatImageView searchClearBtn;

  @NonNull
  public final AppCompatEditText searchEditText;

  /**
   * Holds the nested binding for the search_empty child, not the raw view.
   */
  @NonNull
  public final P4pTmgsItemNoSearchResultsBinding searchEmpty;

  @NonNull
  public final RelativeLayout searchHeader;

  @NonNull
  public final FrameLayout searchInfoHeader;

  @NonNull
  public final TextView searchInfoText;

  /**
   * Typed as plain View, so any widget class under search_options passes the lookup.
   */
  @NonNull
  public final View searchOptions;

  /**
   * This field and the three after it are all optional, and each may be null independently of the
   * others.
   */
  @Nullable
  public final RelativeLayout searchOptionsExpandContainer;

  @Nullable
  public final SwitchCompat searchOptionsExpandSwitch;

  @Nullable
  public final AppBarLayout searchOptionsExpandbar;

  @Nullable
  public final FrameLayout searchOptionsFilter;

  @NonNull
  public final ImageButton searchOptionsFilterBtn;

  @NonNull
  public final ProgressBar searchProgress;

  @NonNull
  public final RecyclerView searchRecyclerView;

  @NonNull
  public final Button searchSaveTopicBtn;

  @NonNull
  public final TextView searchSaveTopicTextView;

  /**
   * A ConstraintLayout found among the root's children, so it is a different object from the root
   * ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout tmgsSearchTopSeparator;

  /**
   * Private; the only caller is bind, which passes null only for the five Nullable parameters.
   */
  private FragmentSearchBinding(@NonNull ConstraintLayout rootView,
      @Nullable CoordinatorLayout mainContent, @NonNull AppCompatImageView searchActionBtn,
      @NonNull AppCompatImageView searchClearBtn, @NonNull AppCompatEditText searchEditText,
      @NonNull P4pTmgsItemNoSearchResultsBinding searchEmpty, @NonNull RelativeLayout searchHeader,
      @NonNull FrameLayout searchInfoHeader, @NonNull TextView searchInfoText,
      @NonNull View searchOptions, @Nullable RelativeLayout searchOptionsExpandContainer,
      @Nullable SwitchCompat searchOptionsExpandSwitch,
      @Nullable AppBarLayout searchOptionsExpandbar, @Nullable FrameLayout searchOptionsFilter,
      @NonNull ImageButton searchOptionsFilterBtn, @NonNull ProgressBar searchProgress,
      @NonNull RecyclerView searchRecyclerView, @NonNull Button searchSaveTopicBtn,
      @NonNull TextView searchSaveTopicTextView,
      @NonNull ConstraintLayout tmgsSearchTopSeparator) {
    this.rootView = rootView;
    this.mainContent = mainContent;
    this.searchActionBtn = searchActionBtn;
    this.searchClearBtn = searchClearBtn;
    this.searchEditText = searchEditText;
    this.searchEmpty = searchEmpty;
    this.searchHeader = searchHeader;
    this.searchInfoHeader = searchInfoHeader;
    this.searchInfoText = searchInfoText;
    this.searchOptions = searchOptions;
    this.searchOptionsExpandContainer = searchOptionsExpandContainer;
    this.searchOptionsExpandSwitch = searchOptionsExpandSwitch;
    this.searchOptionsExpandbar = searchOptionsExpandbar;
    this.searchOptionsFilter = searchOptionsFilter;
    this.searchOptionsFilterBtn = searchOptionsFilterBtn;
    this.searchProgress = searchProgress;
    this.searchRecyclerView = searchRecyclerView;
    this.searchSaveTopicBtn = searchSaveTopicBtn;
    this.searchSaveTopicTextView = searchSaveTopicTextView;
    this.tmgsSearchTopSeparator = tmgsSearchTopSeparator;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the returned view is the layout root that bind casts to
    // ConstraintLayout; attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSearchBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Optional view: may be absent in some layout variants
      id = R.id.main_content;
      // No null check follows, so a missing main_content leaves mainContent null instead of
      // reaching the error path.
      CoordinatorLayout mainContent = ViewBindings.findChildViewById(rootView, id);

      // Every required lookup sets id just before its own check. The optional lookups also
      // overwrite id, but that never changes which ID the error reports.
      id = R.id.search_action_btn;
      AppCompatImageView searchActionBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchActionBtn == null) {
        break missingId;
      }

      id = R.id.search_clear_btn;
      AppCompatImageView searchClearBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchClearBtn == null) {
        break missingId;
      }

      id = R.id.search_editText;
      AppCompatEditText searchEditText = ViewBindings.findChildViewById(rootView, id);
      if (searchEditText == null) {
        break missingId;
      }

      id = R.id.search_empty;
      // Looked up as a plain View first, so the null check runs here before the nested bind call
      // receives it.
      View searchEmpty = ViewBindings.findChildViewById(rootView, id);
      if (searchEmpty == null) {
        break missingId;
      }
      // The nested bind receives the found view as its own root, and the holder keeps this binding
      // in place of the view.
      P4pTmgsItemNoSearchResultsBinding binding_searchEmpty = P4pTmgsItemNoSearchResultsBinding.bind(searchEmpty);

      id = R.id.search_header;
      RelativeLayout searchHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchHeader == null) {
        break missingId;
      }

      id = R.id.search_info_header;
      FrameLayout searchInfoHeader = ViewBindings.findChildViewById(rootView, id);
      if (searchInfoHeader == null) {
        break missingId;
      }

      id = R.id.search_info_text;
      TextView searchInfoText = ViewBindings.findChildViewById(rootView, id);
      if (searchInfoText == null) {
        break missingId;
      }

      // Required, unlike the four options lookups that follow it.
      id = R.id.search_options;
      View searchOptions = ViewBindings.findChildViewById(rootView, id);
      if (searchOptions == null) {
        break missingId;
      }

      // These four lookups keep whatever they find, null included, so a layout lacking any of them
      // still binds.
      id = R.id.search_options_expand_container;
      RelativeLayout searchOptionsExpandContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.search_options_expand_switch;
      SwitchCompat searchOptionsExpandSwitch = ViewBindings.findChildViewById(rootView, id);

      id = R.id.search_options_expandbar;
      AppBarLayout searchOptionsExpandbar = ViewBindings.findChildViewById(rootView, id);

      id = R.id.search_options_filter;
      FrameLayout searchOptionsFilter = ViewBindings.findChildViewById(rootView, id);

      // The filter button is required even though the search_options_filter frame above it is
      // optional, so a layout that drops the frame must still provide the button.
      id = R.id.search_options_filter_btn;
      ImageButton searchOptionsFilterBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchOptionsFilterBtn == null) {
        break missingId;
      }

      id = R.id.search_progress;
      ProgressBar searchProgress = ViewBindings.findChildViewById(rootView, id);
      if (searchProgress == null) {
        break missingId;
      }

      id = R.id.search_recycler_view;
      RecyclerView searchRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (searchRecyclerView == null) {
        break missingId;
      }

      // Example: a layout with every view except search_save_topic_btn breaks here, and the
      // message names search_save_topic_btn even if later views are also missing.
      id = R.id.search_save_topic_btn;
      Button searchSaveTopicBtn = ViewBindings.findChildViewById(rootView, id);
      if (searchSaveTopicBtn == null) {
        break missingId;
      }

      id = R.id.search_save_topic_textView;
      TextView searchSaveTopicTextView = ViewBindings.findChildViewById(rootView, id);
      if (searchSaveTopicTextView == null) {
        break missingId;
      }

      id = R.id.tmgs_search_top_separator;
      ConstraintLayout tmgsSearchTopSeparator = ViewBindings.findChildViewById(rootView, id);
      if (tmgsSearchTopSeparator == null) {
        break missingId;
      }

      // The root cast assumes a ConstraintLayout top element; otherwise ClassCastException is
      // thrown after all lookups have succeeded.
      return new FragmentSearchBinding((ConstraintLayout) rootView, mainContent, searchActionBtn,
          searchClearBtn, searchEditText, binding_searchEmpty, searchHeader, searchInfoHeader,
          searchInfoText, searchOptions, searchOptionsExpandContainer, searchOptionsExpandSwitch,
          searchOptionsExpandbar, searchOptionsFilter, searchOptionsFilterBtn, searchProgress,
          searchRecyclerView, searchSaveTopicBtn, searchSaveTopicTextView, tmgsSearchTopSeparator);
    }
    // Reached only by a break. The message is the prefix plus the full resource name, such as one
    // ending in id/search_progress.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
