package com.obnomex.audio.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Pauses the player when the audio output becomes noisy (headphones unplugged, Bluetooth audio
 * lost), so playback does not go on through the speaker. Registered with INTENT_FILTER while
 * playing (MediaSessionCallbackHandler).
 */
public class PlayerBecomingNoisyReceiver extends BroadcastReceiver {

    public static final IntentFilter INTENT_FILTER = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final AudioPlayer mPlayer;

    public PlayerBecomingNoisyReceiver(AudioPlayer player) {
        mPlayer = player;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();
        }
    }
}
