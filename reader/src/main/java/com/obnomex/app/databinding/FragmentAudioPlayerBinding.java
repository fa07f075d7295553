/*
 * Binds the fragment_audio_player layout, a ConstraintLayout holding the mini and full player
 * controls, the section buttons, a list, a progress bar and a title view. Callers either inflate
 * through one of the two inflate overloads, both of which finish in bind, or hand bind a root they
 * inflated themselves. bind looks up all twenty children in field order and stops at the first one
 * it cannot find, reporting that id by name. Because no view is optional, a binding that is
 * constructed at all has every field set, and the fields never change after construction.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.obnomex.app.R;
import com.obnomex.app.gui.FocusedTextView;

public final class FragmentAudioPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View audioBorderView;

  @NonNull
  public final LinearLayout audioButtonLayout;

  @NonNull
  public final ImageButton audioCloseButton;

  /**
   * A ConstraintLayout Group is a helper rather than a drawn view; its visibility applies to the
   * widgets it references in the layout.
   */
  @NonNull
  public final Group audioFullPlayer;

  @NonNull
  public final ConstraintLayout audioFullPlayerBottomLayout;

  @NonNull
  public final Button audioFullPlayerChaptersButton;

  @NonNull
  public final Button audioFullPlayerEpisodesButton;

  @NonNull
  public final RecyclerView audioFullPlayerItemsRecyclerView;

  @NonNull
  public final HorizontalScrollView audioFullPlayerSectionsLayout;

  @NonNull
  public final Button audioFullPlayerSubscriptionsButton;

  @NonNull
  public final ImageButton audioMaximizeButton;

  /**
   * Like audioFullPlayer, a Group whose visibility is carried over to the widgets it lists in the
   * layout XML.
   */
  @NonNull
  public final Group audioMiniPlayer;

  @NonNull
  public final FrameLayout audioMiniPlayerButtonLayout;

  @NonNull
  public final ImageButton audioMiniPlayerPauseButton;

  @NonNull
  public final ImageButton audioMiniPlayerPlayButton;

  @NonNull
  public final ImageButton audioMinimizeButton;

  @NonNull
  public final PlayerControlView audioPlayerControl;

  @NonNull
  public final ProgressBar audioProgressBar;

  @NonNull
  public final View audioTitleMarginView;

  @NonNull
  public final FocusedTextView audioTitleTextView;

  /**
   * Arguments are positional and several share a type (five ImageButtons, three Buttons, two plain
   * Views, two Groups), so swapping two of the same type in bind's call would still compile but
   * would silently swap fields.
   */
  private FragmentAudioPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull View audioBorderView, @NonNull LinearLayout audioButtonLayout,
      @NonNull ImageButton audioCloseButton, @NonNull Group audioFullPlayer,
      @NonNull ConstraintLayout audioFullPlayerBottomLayout,
      @NonNull Button audioFullPlayerChaptersButton, @NonNull Button audioFullPlayerEpisodesButton,
      @NonNull RecyclerView audioFullPlayerItemsRecyclerView,
      @NonNull HorizontalScrollView audioFullPlayerSectionsLayout,
      @NonNull Button audioFullPlayerSubscriptionsButton, @NonNull ImageButton audioMaximizeButton,
      @NonNull Group audioMiniPlayer, @NonNull FrameLayout audioMiniPlayerButtonLayout,
      @NonNull ImageButton audioMiniPlayerPauseButton,
      @NonNull ImageButton audioMiniPlayerPlayButton, @NonNull ImageButton audioMinimizeButton,
      @NonNull PlayerControlView audioPlayerControl, @NonNull ProgressBar audioProgressBar,
      @NonNull View audioTitleMarginView, @NonNull FocusedTextView audioTitleTextView) {
    this.rootView = rootView;
    this.audioBorderView = audioBorderView;
    this.audioButtonLayout = audioButtonLayout;
    this.audioCloseButton = audioCloseButton;
    this.audioFullPlayer = audioFullPlayer;
    this.audioFullPlayerBottomLayout = audioFullPlayerBottomLayout;
    this.audioFullPlayerChaptersButton = audioFullPlayerChaptersButton;
    this.audioFullPlayerEpisodesButton = audioFullPlayerEpisodesButton;
    this.audioFullPlayerItemsRecyclerView = audioFullPlayerItemsRecyclerView;
    this.audioFullPlayerSectionsLayout = audioFullPlayerSectionsLayout;
    this.audioFullPlayerSubscriptionsButton = audioFullPlayerSubscriptionsButton;
    this.audioMaximizeButton = audioMaximizeButton;
    this.audioMiniPlayer = audioMiniPlayer;
    this.audioMiniPlayerButtonLayout = audioMiniPlayerButtonLayout;
    this.audioMiniPlayerPauseButton = audioMiniPlayerPauseButton;
    this.audioMiniPlayerPlayButton = audioMiniPlayerPlayButton;
    this.audioMinimizeButton = audioMinimizeButton;
    this.audioPlayerControl = audioPlayerControl;
    this.audioProgressBar = audioProgressBar;
    this.audioTitleMarginView = audioTitleMarginView;
    this.audioTitleTextView = audioTitleTextView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAudioPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; the view is added to it below, and only when
    // attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_audio_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAudioPlayerBinding bind(@NonNull View rootView) {
    int id;
    // All lookups live inside this labeled block so that any failure can break straight to the
    // error path, skipping the constructor with id still set to the id that failed.
    missingId: {
      id = R.id.audio_border_view;
      // Declared as a plain View, so a child of any class with this id passes the lookup; the
      // narrower typed lookups below throw ClassCastException on assignment if the found view is
      // of another class.
      View audioBorderView = ViewBindings.findChildViewById(rootView, id);
      if (audioBorderView == null) {
        break missingId;
      }

      id = R.id.audio_button_layout;
      LinearLayout audioButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioButtonLayout == null) {
        break missingId;
      }

      id = R.id.audio_close_button;
      ImageButton audioCloseButton = ViewBindings.findChildViewById(rootView, id);
      if (audioCloseButton == null) {
        break missingId;
      }

      id = R.id.audio_full_player;
      // A Group has its own id like any view, so it is found by the same child search as the
      // widgets it controls.
      Group audioFullPlayer = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayer == null) {
        break missingId;
      }

      id = R.id.audio_full_player_bottom_layout;
      ConstraintLayout audioFullPlayerBottomLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerBottomLayout == null) {
        break missingId;
      }

      id = R.id.audio_full_player_chapters_button;
      Button audioFullPlayerChaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerChaptersButton == null) {
        break missingId;
      }

      id = R.id.audio_full_player_episodes_button;
      Button audioFullPlayerEpisodesButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerEpisodesButton == null) {
        break missingId;
      }

      id = R.id.audio_full_player_items_recycler_view;
      // The adapter and layout manager are not set here; the binding only hands out the view.
      RecyclerView audioFullPlayerItemsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerItemsRecyclerView == null) {
        break missingId;
      }

      id = R.id.audio_full_player_sections_layout;
      HorizontalScrollView audioFullPlayerSectionsLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerSectionsLayout == null) {
        break missingId;
      }

      id = R.id.audio_full_player_subscriptions_button;
      Button audioFullPlayerSubscriptionsButton = ViewBindings.findChildViewById(rootView, id);
      if (audioFullPlayerSubscriptionsButton == null) {
        break missingId;
      }

      id = R.id.audio_maximize_button;
      ImageButton audioMaximizeButton = ViewBindings.findChildViewById(rootView, id);
      if (audioMaximizeButton == null) {
        break missingId;
      }

      id = R.id.audio_mini_player;
      Group audioMiniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (audioMiniPlayer == null) {
        break missingId;
      }

      id = R.id.audio_mini_player_button_layout;
      FrameLayout audioMiniPlayerButtonLayout = ViewBindings.findChildViewById(rootView, id);
      if (audioMiniPlayerButtonLayout == null) {
        break missingId;
      }

      id = R.id.audio_mini_player_pause_button;
      ImageButton audioMiniPlayerPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (audioMiniPlayerPauseButton == null) {
        break missingId;
      }

      id = R.id.audio_mini_player_play_button;
      ImageButton audioMiniPlayerPlayButton = ViewBindings.findChildViewById(rootView, id);
      if (audioMiniPlayerPlayButton == null) {
        break missingId;
      }

      id = R.id.audio_minimize_button;
      ImageButton audioMinimizeButton = ViewBindings.findChildViewById(rootView, id);
      if (audioMinimizeButton == null) {
        break missingId;
      }

      id = R.id.audio_player_control;
      // Found as a PlayerControlView, so the layout element with this id must be that class or a
      // subclass of it.
      PlayerControlView audioPlayerControl = ViewBindings.findChildViewById(rootView, id);
      if (audioPlayerControl == null) {
        break missingId;
      }

      id = R.id.audio_progress_bar;
      ProgressBar audioProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (audioProgressBar == null) {
        break missingId;
      }

      id = R.id.audio_title_margin_view;
      View audioTitleMarginView = ViewBindings.findChildViewById(rootView, id);
      if (audioTitleMarginView == null) {
        break missingId;
      }

      id = R.id.audio_title_text_view;
      // Typed as the app's FocusedTextView, so a plain TextView with this id would fail the
      // assignment with ClassCastException.
      FocusedTextView audioTitleTextView = ViewBindings.findChildViewById(rootView, id);
      if (audioTitleTextView == null) {
        break missingId;
      }

      // The root must itself be a ConstraintLayout, which is a separate view from the nested
      // audioFullPlayerBottomLayout even though both share that type.
      return new FragmentAudioPlayerBinding((ConstraintLayout) rootView, audioBorderView,
          audioButtonLayout, audioCloseButton, audioFullPlayer, audioFullPlayerBottomLayout,
          audioFullPlayerChaptersButton, audioFullPlayerEpisodesButton,
          audioFullPlayerItemsRecyclerView, audioFullPlayerSectionsLayout,
          audioFullPlayerSubscriptionsButton, audioMaximizeButton, audioMiniPlayer,
          audioMiniPlayerButtonLayout, audioMiniPlayerPauseButton, audioMiniPlayerPlayButton,
          audioMinimizeButton, audioPlayerControl, audioProgressBar, audioTitleMarginView,
          audioTitleTextView);
    }
    // Only a break reaches this point, so id names the first missing child in lookup order; for
    // example, if both the close and maximize buttons are absent, the message names
    // audio_close_button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
