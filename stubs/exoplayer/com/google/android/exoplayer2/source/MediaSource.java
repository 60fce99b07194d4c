// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.source.MediaSource (not served by any registry).
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {

    /** The media address the source was made for (stand-in only: the player reads it in prepare). */
    Uri getUri();
}
