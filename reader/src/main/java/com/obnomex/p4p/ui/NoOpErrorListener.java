package com.obnomex.p4p.ui;

import android.media.MediaPlayer;

/**
 * Listens to all errors and does nothing - by ignoring the error this listener tells the
 * VideoView to display its own error message.
 */
final class NoOpErrorListener implements MediaPlayer.OnErrorListener {
    @Override
    public boolean onError(MediaPlayer mmediaPlayer, int what, int extra) {
        // Returning false marks the error as unhandled so default handling applies.
        return false;
    }
}
