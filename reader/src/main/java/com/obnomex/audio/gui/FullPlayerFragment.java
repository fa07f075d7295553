/*
 * Shows the details of the currently playing item and a speed label, and wires close and speed
 * buttons. A media controller callback, registered in onResume and removed in onPause, feeds
 * metadata into loadMetadata and playback state into loadPlaybackState. onResume and onPause also
 * attach and detach the player control view on the shared player from BaseMediaBrowserService.
 * Player errors arrive as "evAudioPlayerError" events through uiEvent and are shown as an alert
 * dialog.
 */
package com.obnomex.audio.gui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obnomex.audio.AudioActivityCompat;
import com.obnomex.audio.R;
import com.obnomex.audio.media.AudioPlayer;
import com.obnomex.audio.media.BaseMediaBrowserService;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class FullPlayerFragment
        extends Fragment
        implements View.OnClickListener, AudioActivityCompat.AudioActivityCompatListener, EvReceiver {

    protected TextView mHeaderTextView;
    protected TextView mTitleTextView;
    protected TextView mTeaserTextView;
    protected TextView mDateTextView;
    protected TextView mPlaybackSpeedTextView;
    protected View mCloseButton;
    protected View mPlaybackSpeedButton;
    protected View mPlayerControl;
    protected View mRootView;

    /**
     * The callback only forwards to the two protected loaders, so subclasses can change the
     * display by overriding those.
     */
    private MediaControllerCompat.Callback mPlaybackCallback = new MediaControllerCompat.Callback() {

        @Override
        public final void onMetadataChanged(MediaMetadataCompat mediaItem) {
            FullPlayerFragment.this.loadMetadata(mediaItem);
        }

        @Override
        public final void onPlaybackStateChanged(PlaybackStateCompat state) {
            FullPlayerFragment.this.loadPlaybackState(state);
        }
    };

    /**
     * A replacement layout must contain the close button, rate button, rate text and player
     * control, since those are used without null checks. The date, header, title and teaser views
     * may be absent.
     */
    protected int getLayoutId()
    {
        return R.layout.p4p_audio_fragment_full_player;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(getLayoutId(), container, false);
        mCloseButton = mRootView.findViewById(R.id.p4p_audio_closeButton);
        mCloseButton.setOnClickListener(this);

        mPlaybackSpeedButton = mRootView.findViewById(R.id.p4p_audio_playbackRateButton);
        mPlaybackSpeedButton.setOnClickListener(this);
        mPlaybackSpeedTextView = mRootView.findViewById(R.id.p4p_audio_playbackRateValueTextView);

        mDateTextView = mRootView.findViewById(R.id.p4p_audio_dateTextView);
        mHeaderTextView = mRootView.findViewById(R.id.p4p_audio_headerTextView);
        mTitleTextView = mRootView.findViewById(R.id.p4p_audio_titleTextView);
        mTeaserTextView = mRootView.findViewById(R.id.p4p_audio_teaserTextView);
        mPlayerControl = mRootView.findViewById(R.id.p4p_audio_playerControl);

        // Shows the 1.0 speed label until a playback state arrives.
        updateSpeedText(1.0f);
        return mRootView;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }


    @Override
    public void onClick(View view) {
        // Close finishes the host activity. The speed button opens a PlayerSpeedFragment dialog
        // tagged "playerSpeedDialog".
        if (view == mCloseButton)
        {
            getActivity().finish();
        }
        else if (view == mPlaybackSpeedButton)
        {
            PlayerSpeedFragment dialog = new PlayerSpeedFragment();
            dialog.show(getActivity().getSupportFragmentManager(), "playerSpeedDialog");
        }
    }

    protected void loadMetadata(@Nullable MediaMetadataCompat metadata)
    {
        // Metadata without a description counts as no item. In that case the control becomes
        // INVISIBLE, keeping its space, while the text views go GONE.
        if (metadata != null && metadata.getDescription() != null)
        {
            mRootView.setVisibility(View.VISIBLE);
            mPlayerControl.setVisibility(View.VISIBLE);
            if (mDateTextView != null)
            {
                // Ressort and parent name come from custom metadata keys, and the date from the
                // standard date key.
                CharSequence ressort = metadata.getText("android.media.metadata.DISPLAY_RESSORT");
                CharSequence name = metadata.getText("android.media.metadata.DISPLAY_PARENT_NAME");
                CharSequence date = metadata.getText(MediaMetadataCompat.METADATA_KEY_DATE);

                // Input pattern: ISO-like date, 'T', hour and minute with single digits allowed,
                // seconds, and a numeric zone. Output is the weekday name, then day.month and
                // year, in the default locale.
                DateFormat inDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'H:m:ssZ", Locale.getDefault());
                DateFormat outDateFormat = new SimpleDateFormat("EEEE, dd.MM yyyy", Locale.getDefault());

                String strDate = null;

                if (date != null)
                {
                    try
                    {
                        // Any parse or format failure leaves strDate null, so only the parent text
                        // is shown.
                        strDate = outDateFormat.format(inDateFormat.parse(date.toString()));
                    }
                    catch (Throwable e)
                    {
                        // unparsable date: show the text without it
                    }
                }

                // Name "N" with ressort "R" gives "N / R". Only one of them gives that one alone,
                // and neither gives an empty string.
                String parent = (name != null ? name.toString() : "") + (name != null && ressort != null ? " / " : "") + (ressort != null ? ressort : "");
                // The date is joined with ", " only when the parent text is non-empty, giving "D,
                // N / R" or just "D". An empty result hides the date view.
                String dateText = (strDate != null ? strDate + (parent.length() > 0 ? ", " : "") : "") + parent;


                if (dateText != null && dateText.length() > 0)
                {
                    mDateTextView.setText(dateText);
                    mDateTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mDateTextView.setText(null);
                    mDateTextView.setVisibility(View.GONE);
                }
            }
            if (mTitleTextView != null)
            {
                // The description's title comes first, then the display title key. If both are
                // empty, the view is hidden.
                CharSequence text = metadata.getDescription().getTitle();

                if (text == null || text.length() == 0)
                {
                    text = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
                }

                if (text != null && text.length() > 0)
                {
                    mTitleTextView.setText(text);
                    mTitleTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mTitleTextView.setText(null);
                    mTitleTextView.setVisibility(View.GONE);
                }
            }
            if (mHeaderTextView != null)
            {
                // The header uses the subtitle, with the display subtitle key as fallback.
                CharSequence text = metadata.getDescription().getSubtitle();
                if (text == null || text.length() == 0)
                {
                    text = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
                }

                if (text != null && text.length() > 0)
                {
                    mHeaderTextView.setText(text);
                    mHeaderTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mHeaderTextView.setText(null);
                    mHeaderTextView.setVisibility(View.GONE);
                }
            }
            if (mTeaserTextView != null)
            {
                // The teaser uses the description text, with the display description key as
                // fallback.
                CharSequence text = metadata.getDescription().getDescription();

                if (text == null || text.length() == 0)
                {
                    text = metadata.getText(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);
                }

                if (text != null && text.length() > 0)
                {
                    mTeaserTextView.setText(text);
                    mTeaserTextView.setVisibility(View.VISIBLE);
                }
                else
                {
                    mTeaserTextView.setText(null);
                    mTeaserTextView.setVisibility(View.GONE);
                }
            }
        }
        else
        {
            // INVISIBLE rather than GONE keeps the control's layout space while no item is loaded.
            mPlayerControl.setVisibility(View.INVISIBLE);
            if (mDateTextView != null)
            {
                mDateTextView.setText(null);
                mDateTextView.setVisibility(View.GONE);
            }
            if (mHeaderTextView != null)
            {
                mHeaderTextView.setText(null);
                mHeaderTextView.setVisibility(View.GONE);
            }
            if (mTitleTextView != null)
            {
                mTitleTextView.setText(null);
                mTitleTextView.setVisibility(View.GONE);
            }
            if (mTeaserTextView != null)
            {
                mTeaserTextView.setText(null);
                mTeaserTextView.setVisibility(View.GONE);
            }
        }
    }

    protected void loadPlaybackState(@Nullable PlaybackStateCompat state)
    {
        // A null state shows the 1.0 label.
        updateSpeedText(state != null ? state.getPlaybackSpeed() : 1.0f);
}

    @Override
    public void onMediaControllerCreated(AppCompatActivity activity, MediaControllerCompat controller) {
        // Pushes the controller's current metadata through the callback so the views fill at once
        // instead of waiting for the next change. The speed label is not updated here.
        mPlaybackCallback.onMetadataChanged(controller.getMetadata());
    }

    @Override
    public void onMediaControllerRemoved(AppCompatActivity activity) {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the callback is unregistered and the control is detached from the
        // shared player.
        AudioActivityCompat.unregisterMediaCallback(getActivity(), this, mPlaybackCallback);

        BaseMediaBrowserService.getPlayer().detachUi(mPlayerControl);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null)
        {
            // The callback is registered only while the fragment has an activity to register with.
            AudioActivityCompat.registerMediaCallback(getActivity(), this, mPlaybackCallback);
        }

        BaseMediaBrowserService.getPlayer().attachUi(mPlayerControl);

        // Registration here pairs with uiEvent, which ignores events once the fragment is detached
        // or being removed.
        EV.register("evAudioPlayerError", this);
    }

    private void updateSpeedText(float speed)
    {
        // speedStrings is read by the same index as the speeds array, so the two resources must
        // stay in the same order.
        String[] speedStrings = getResources().getStringArray(R.array.p4p_audio_player_speed_string_values);
        float[] speeds = AudioPlayer.getSupportedSpeed(getContext());
        int speedIndex = 0;

        // Linear search with exact float equality. With three speeds where 1.0 is second, 1.0
        // gives index 1, while an unmatched value ends at speeds.length.
        while (speedIndex < speeds.length && speeds[speedIndex] != speed)
        {
            speedIndex++;
        }

        // An index past the end of speedStrings is replaced by the player's default speed index.
        if (speedIndex < 0 || speedIndex >= speedStrings.length)
        {
            speedIndex = AudioPlayer.getDefaultSpeedIndex(getContext());
        }

        mPlaybackSpeedTextView.setText(speedStrings[speedIndex]);
    }

    @Override
    public boolean uiEvent(String eventName, Object value) {

        // Returns false, meaning not handled, while the fragment cannot show a dialog.
        if (!isAdded() || isRemoving())
        {
            return false;
        }

        // Event names are compared ignoring case. The neutral button has no listener, so tapping
        // it just dismisses the dialog.
        if (eventName.equalsIgnoreCase("evAudioPlayerError"))
        {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());

            alertBuilder
                    .setTitle(R.string.p4p_audio_player_error_title)
                    .setMessage(R.string.p4p_audio_player_error_message)
                    .setNeutralButton(R.string.p4p_audio_player_error_button, null);

            alertBuilder.create().show();
        }

        // Any other event name also returns true once the fragment is attached.
        return true;
    }
}
