// Stand-in for ExoPlayer's com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector (the
// extension-mediasession module is served here only at 2.19.1, which does not fit the reader's ExoPlayer
// 2.14.2), with only the members the reader calls: it holds the media session and the player it is given. It
// mirrors nothing between them; the reader's own media session callbacks and playback states stay in charge.
package com.google.android.exoplayer2.ext.mediasession;

import android.support.v4.media.session.MediaSessionCompat;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;

public final class MediaSessionConnector {
    public final MediaSessionCompat mediaSession;
    @Nullable
    private Player player;

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
    }

    public void setPlayer(@Nullable Player player) {
        this.player = player;
    }
}
