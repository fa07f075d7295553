/*
 * Shows a compact player strip that mirrors the current media session and sends play, pause and
 * stop commands back to it. One MediaControllerCompat.Callback drives every view update: the title
 * and ressort texts, the progress bar, the play/pause buttons and the error layout. The callback
 * is registered through AudioActivityCompat in onResume and unregistered in onPause. When the
 * controller becomes available, onMediaControllerCreated replays its current state and metadata
 * through the same callback. All view fields are set in onCreateView, so that must run before any
 * callback fires, and the strip stays hidden until metadata with a description arrives.
 */
package com.obnomex.audio.gui;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;

/**
 * Subclasses supply openFullScreenPlayer, which the open button calls. The fragment itself is
 * passed to AudioActivityCompat as the listener that receives controller creation and removal.
 */
public abstract class MiniPlayerFragment extends Fragment implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener {

    private View mRootView;

    private View mCloseButton;
    private View mOpenButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private ProgressBar mPlaybackProgressBar;
    private TextView mTitleTextView;
    private TextView mRessortTextView;

    private View mErrorView;
    private View mTextView;

    public MiniPlayerFragment() {

    }

    /**
     * Holds all view-syncing logic for the session, and is also called directly from
     * onMediaControllerCreated to apply the current snapshot.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onMetadataChanged(final MediaMetadataCompat metadata) {

            // Without a description the whole strip is hidden and both texts are cleared, so a
            // stale title cannot reappear when the strip is next shown.
            if (metadata == null || metadata.getDescription() == null) {

                //hide
                mRootView.setVisibility(View.GONE);

                //reset metadata
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);

                mRessortTextView.setText(null);
                mRessortTextView.setVisibility(View.GONE);

            } else {

                //show
                mRootView.setVisibility(View.VISIBLE);

                CharSequence title = metadata.getDescription().getTitle();

                // An empty description title counts as missing, so the METADATA_KEY_DISPLAY_TITLE
                // text is tried before the title row is hidden.
                if (title == null || title.length() == 0) {
                    //use display title as fallback
                    title = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                if (title != null && title.length() > 0) {
                    mTitleTextView.setText(title);
                    mTitleTextView.setVisibility(View.VISIBLE);
                } else {
                    mTitleTextView.setText(null);
                    mTitleTextView.setVisibility(View.GONE);
                }

                // Read by a custom metadata key; a missing or empty value hides the ressort row
                // instead of leaving an empty line.
                CharSequence displayRessort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                if (displayRessort != null && displayRessort.length() > 0) {
                    mRessortTextView.setText(displayRessort);
                    mRessortTextView.setVisibility(View.VISIBLE);
                } else {
                    mRessortTextView.setText(null);
                    mRessortTextView.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {

            // With no extras the bar is only reset to 0 when the state reports a positive
            // position; otherwise it keeps its last value.
            if (state == null || state.getExtras() == null) {

                if (state != null && state.getPosition() > 0) {
                    mPlaybackProgressBar.setProgress(0);

                }

            } else {

                // Missing keys default to position 0 and duration 1000, which yields progress 0.
                long playbackPosition = state.getExtras().getLong("playbackPosition", 0);
                long playbackDuration = state.getExtras().getLong("playbackDuration", 1000);

                // Progress scales the position to the bar's max in long arithmetic so the product
                // cannot overflow int; e.g. max 100, position 30000, duration 120000 gives
                // 100*30000/120000 = 25.
                mPlaybackProgressBar.setProgress((int) (((long) mPlaybackProgressBar.getMax()) * playbackPosition / playbackDuration));
            }

            // Error shows the tinted play button, playing shows pause, and every other state,
            // including a null state, shows play.
            if (state != null && state.getState() == PlaybackStateCompat.STATE_ERROR) {

                showErrorView();

                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);

            } else if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {

                hideErrorView();

                mPlayButton.setVisibility(View.INVISIBLE);
                mPauseButton.setVisibility(View.VISIBLE);

            } else {

                hideErrorView();

                mPlayButton.setVisibility(View.VISIBLE);
                mPauseButton.setVisibility(View.INVISIBLE);

            }
        }
    };

    /**
     * Inverse of showErrorView: clears the play tint and swaps the error layout back for the texts
     * and open button.
     */
    private void hideErrorView() {

        //reset button color
        mPlayButton.setColorFilter(null);

        //show buttons
        mErrorView.setVisibility(View.INVISIBLE);
        mTextView.setVisibility(View.VISIBLE);
        mOpenButton.setVisibility(View.VISIBLE);
    }

    private void showErrorView() {

        //set disabled color from resources
        mPlayButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.p4p_audio_miniPlayer_disabledColor));

        //hide buttons
        mErrorView.setVisibility(View.VISIBLE);
        mTextView.setVisibility(View.INVISIBLE);
        mOpenButton.setVisibility(View.INVISIBLE);

    }

    @Override
    public void onClick(View view) {
        // Buttons are told apart by identity against the stored views; close sends stop to the
        // session rather than just hiding the strip.
        if (view == mCloseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().stop();

        } else if (view == mOpenButton) {
            openFullScreenPlayer();

        } else if (view == mPauseButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().pause();

        } else if (view == mPlayButton) {
            MediaControllerCompat.getMediaController(getActivity()).getTransportControls().play();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_mini_player, container, false);

        mPlaybackProgressBar = mRootView.findViewById(R.id.p4p_audio_progressBar);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mOpenButton = mRootView.findViewById(R.id.p4p_audio_openButton);
        mOpenButton.setOnClickListener(this);

        mPlayButton = mRootView.findViewById(R.id.p4p_audio_playButton);
        mPlayButton.setOnClickListener(this);

        mPauseButton = mRootView.findViewById(R.id.p4p_audio_pauseButton);
        mPauseButton.setOnClickListener(this);

        mErrorView = mRootView.findViewById(R.id.p4p_audio_errorLayout);
        mTextView = mRootView.findViewById(R.id.p4p_audio_textsLayout);

        mRessortTextView = mRootView.findViewById(R.id.p4p_audio_ressortTextView);
        mTitleTextView = mRootView.findViewById(R.id.p4p_audio_titleTextView);

        // Starts hidden; only onMetadataChanged with a usable description makes the strip visible.
        mRootView.setVisibility(View.GONE);

        return mRootView;
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        // Pushes the controller's current state and metadata through the callback so the views
        // match the session without waiting for a change event.
        mPlaybackCallback.onPlaybackStateChanged(controller.getPlaybackState());
        mPlaybackCallback.onMetadataChanged(controller.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume so view updates stop while the fragment is
        // paused.
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears any error layout left from before; if the session is still in error, the next
        // state callback shows it again.
        hideErrorView();

        if (getActivity() != null) {
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }
    }

    @SuppressWarnings("EmptyMethod")
    public abstract void openFullScreenPlayer();
}
