// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.video.VideoListener (not served by any registry).
package com.google.android.exoplayer2.video;

/**
 * ExoPlayer's version also has size-change callbacks.
 */
public interface VideoListener {

    /** Called once a prepared source shows its first frame. */
    default void onRenderedFirstFrame() {
    }
}
