// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
// (not served by any registry). The stand-in player opens no connection, so the user agent is not kept.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
