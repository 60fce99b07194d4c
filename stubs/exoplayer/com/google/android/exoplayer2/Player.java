// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.Player (not served by any registry).
// Only the members the app and the stand-in PlayerView use.
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    /**
     * ExoPlayer also has STATE_ENDED (4); without it, playback here never reports an end.
     */
    int STATE_READY = 3;

    /** Receives the player's state changes and errors; every method has an empty default. */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    void release();
}
