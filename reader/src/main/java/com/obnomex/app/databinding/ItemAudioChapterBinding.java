/*
 * Gives typed access to the time and title text views of the item_audio_chapter layout. inflate
 * creates the layout and passes its root to bind, which requires both views, throws on the first
 * one missing, and casts the root to FrameLayout before building the holder.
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

public final class ItemAudioChapterBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView audioItemTimeTextView;

  @NonNull
  public final TextView audioItemTitleTextView;

  private ItemAudioChapterBinding(@NonNull FrameLayout rootView,
      @NonNull TextView audioItemTimeTextView, @NonNull TextView audioItemTitleTextView) {
    this.rootView = rootView;
    this.audioItemTimeTextView = audioItemTimeTextView;
    this.audioItemTitleTextView = audioItemTitleTextView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAudioChapterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so inflate returns the new root rather than parent; attaching is
    // done below and needs a non-null parent.
    View root = inflater.inflate(R.layout.item_audio_chapter, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAudioChapterBinding bind(@NonNull View rootView) {
    // A missing required view leaves the block with its id for the error below.
    int id;
    missingId: {
      // The time view is checked first, so with both views missing the error names
      // audio_item_time_text_view.
      TextView audioItemTimeTextView = ViewBindings.findChildViewById(rootView, R.id.audio_item_time_text_view);
      if (audioItemTimeTextView == null) {
        id = R.id.audio_item_time_text_view;
        break missingId;
      }

      TextView audioItemTitleTextView = ViewBindings.findChildViewById(rootView, R.id.audio_item_title_text_view);
      if (audioItemTitleTextView == null) {
        id = R.id.audio_item_title_text_view;
        break missingId;
      }

      // The cast comes after both lookups, so a missing view is reported before a wrong root class
      // is.
      return new ItemAudioChapterBinding((FrameLayout) rootView, audioItemTimeTextView,
          audioItemTitleTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
