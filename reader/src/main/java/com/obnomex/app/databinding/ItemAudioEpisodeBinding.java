/*
 * Gives typed access to the single title text view of the item_audio_episode layout. bind requires
 * audio_item_title_text_view under the given root and throws a NullPointerException naming it when
 * absent; otherwise it casts the root to FrameLayout and stores both.
 */
package com.obnomex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.obnomex.app.R;

public final class ItemAudioEpisodeBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioItemTitleTextView;

  private ItemAudioEpisodeBinding(@NonNull FrameLayout rootView,
      @NonNull TextView audioItemTitleTextView) {
    this.rootView = rootView;
    this.audioItemTitleTextView = audioItemTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioEpisodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioEpisodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view as the item root; parent, if given, only supplies
    // layout parameters, and attachToParent true needs it non-null.
    View root = inflater.inflate(R.layout.item_audio_episode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioEpisodeBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id for the error below.
    int id;
    missingId: {
      TextView audioItemTitleTextView = ViewBindings.findChildViewById(rootView, R.id.audio_item_title_text_view);
      if (audioItemTitleTextView == null) {
        id = R.id.audio_item_title_text_view;
        break missingId;
      }

      // rootView must be a FrameLayout; any other root class throws ClassCastException after the
      // title lookup has succeeded.
      return new ItemAudioEpisodeBinding((FrameLayout) rootView, audioItemTitleTextView);
    }
    // Only one break exists, so id here is always audio_item_title_text_view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
