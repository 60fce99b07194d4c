// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.upstream.DataSource (not served by any registry).
// Only the nested factory type the app hands to ProgressiveMediaSource.Factory.
package com.google.android.exoplayer2.upstream;

public interface DataSource {

    /**
     * Empty here; ExoPlayer's Factory declares createDataSource().
     */
    interface Factory {
    }
}
