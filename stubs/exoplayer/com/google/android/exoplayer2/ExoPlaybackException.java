// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.ExoPlaybackException (not served by any registry).
package com.google.android.exoplayer2;

/** Reported to Player.EventListener.onPlayerError when a media source can't be played. */
public final class ExoPlaybackException extends Exception {

    /**
     * Only a message here; ExoPlayer's exception also carries an error type and its cause.
     */
    ExoPlaybackException(String message) {
        super(message);
    }
}
