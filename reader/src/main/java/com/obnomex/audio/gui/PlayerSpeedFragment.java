/*
 * Dialog with a stepped seek bar for choosing playback speed. Each bar position is an index into
 * AudioPlayer.getSupportedSpeed. The bar is synced from the session's playback speed by a
 * MediaControllerCompat callback, by onMediaControllerCreated and by onHiddenChanged. When no
 * controller or playback state exists, the bar is disabled and set to the default index. Releasing
 * the thumb sets the rate directly on BaseMediaBrowserService's player rather than through
 * transport controls. The callback is registered in onResume and removed in onPause, and resume
 * dismisses the dialog when no player exists.
 */
package com.obnomex.audio.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

public class PlayerSpeedFragment extends P4PAudioBaseDialogFragment implements View.OnClickListener, OnSeekChangeListener, AudioActivityCompat.AudioActivityCompatListener {

    public static final String PLAYER_SPEED_TAG = "playerSpeedDialog";

    private View mRootView;

    protected BottomSheetBehavior mBottomSheetBehavior;

    private View mCloseButton;

    private IndicatorSeekBar mSpeedSeekBar;

    @Override
    public void onClick(View view) {
        if (view == mCloseButton) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog;

        // A resource flag chooses between the bottom-sheet dialog and the base dialog.
        final boolean showFromBottom = getResources().getBoolean(R.bool.p4p_audio_playerSpeed_showFromBottom);

        if (showFromBottom) {
            dialog = new BottomSheetDialog(getContext(), getTheme());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }

        if (showFromBottom) {
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    BottomSheetDialog d = (BottomSheetDialog) dialogInterface;

                    FrameLayout bottomSheet = d.findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    mBottomSheetBehavior = BottomSheetBehavior.from(bottomSheet);
                    mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    // Unlike the mobile data dialog, hideable is left unchanged here, so the sheet
                    // may still be dragged down.
                    mBottomSheetBehavior.setSkipCollapsed(true);
                }
            });
        }

        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // The same back-key rule applies: it is consumed only if handleBackPressed returns
                // true, which it never does here.
                return keyCode == KeyEvent.KEYCODE_BACK && handleBackPressed();
            }
        });

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.p4p_audio_fragment_player_speed, container, false);

        mCloseButton = mRootView.findViewById(R.id.p4p_audio_playerSpeed_CloseButton);
        mCloseButton.setOnClickListener(this);

        mSpeedSeekBar = mRootView.findViewById(R.id.p4p_audio_playerSpeed_seekBar);
        mSpeedSeekBar.setOnSeekChangeListener(this);

        return mRootView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Resyncs the bar whenever the dialog becomes visible again, since the speed may have
        // changed while it was hidden.
        if (!hidden) {
            updateSpeed(MediaControllerCompat.getMediaController(getActivity()));
        }
    }

    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat state) {
            // Ignores the passed state and re-reads it from the activity's controller, so this
            // path and onMediaControllerCreated share updateSpeed.
            updateSpeed(MediaControllerCompat.getMediaController(getActivity()));
        }
    };

    private void updateSpeed(MediaControllerCompat controller) {

        // Without a controller or state, the user cannot change speed, and the bar shows the
        // default index.
        if (controller == null || controller.getPlaybackState() == null) {
            mSpeedSeekBar.setEnabled(false);
            mSpeedSeekBar.setProgress(AudioPlayer.getDefaultSpeedIndex(getContext()));

        } else {
            mSpeedSeekBar.setEnabled(true);

            float speed = controller.getPlaybackState().getPlaybackSpeed();

            float[] speedArray = AudioPlayer.getSupportedSpeed(getContext());

            // Matches by exact float equality, and a later match would overwrite an earlier one.
            // If no entry equals the session speed, progress keeps its previous value. For
            // example, with an array {0.5, 1.0, 1.5} and speed 1.5, progress becomes 2.
            for (int i = 0; i < speedArray.length; i++) {
                if (speedArray[i] == speed) {
                    mSpeedSeekBar.setProgress(i);
                }
            }
        }
    }

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        updateSpeed(controller);
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {
        //do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        if(BaseMediaBrowserService.getPlayer() == null) {
            dismiss();
        }

        if (getActivity() != null) {
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }
    }

    @Override
    public boolean handleBackPressed() {
        return false;
    }

    /**
     * Left empty so that dragging does not change the rate; only releasing the thumb in
     * onStopTrackingTouch applies it.
     */
    @Override
    public void onSeeking(SeekParams seekParams) {

    }

    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
        // The bar's progress is used directly as an index, so its positions must line up with the
        // supported speed array.
        BaseMediaBrowserService.getPlayer().setPlaybackRate(AudioPlayer.getSupportedSpeed(getContext())[seekBar.getProgress()]);
    }
}
