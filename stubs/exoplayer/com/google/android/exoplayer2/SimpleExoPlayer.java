// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.SimpleExoPlayer (not served by any registry).
// It decodes nothing: prepare() reports buffering, then, on the next turn of the player's looper, ready
// and the first frame for an http(s) source (or an error for any other source); setPlayWhenReady plays
// and pauses; release() stops all reports.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    public static final class Builder {

        /**
         * The context is ignored; ExoPlayer's Builder uses it to create the renderers.
         */
        public Builder(Context context) {
        }

        public SimpleExoPlayer build() {
            return new SimpleExoPlayer();
        }
    }

    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<VideoListener> videoListeners = new CopyOnWriteArrayList<>();
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    private SimpleExoPlayer() {
    }

    public void prepare(MediaSource mediaSource) {
        handler.removeCallbacksAndMessages(null);
        Uri uri = mediaSource.getUri();
        setPlaybackState(STATE_BUFFERING);
        handler.post(() -> {
            String scheme = uri.getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                setPlaybackState(STATE_READY);
                for (VideoListener listener : videoListeners) {
                    // Sent although no video surface exists; ExoPlayer sends it only after a frame
                    // is drawn to a surface.
                    listener.onRenderedFirstFrame();
                }
            } else {
                ExoPlaybackException error = new ExoPlaybackException("Unsupported source: " + uri);
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
                setPlaybackState(STATE_IDLE);
            }
        });
    }

    public void addVideoListener(VideoListener listener) {
        videoListeners.add(listener);
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady)
            return;
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        videoListeners.clear();
        playbackState = STATE_IDLE;
    }

    private void setPlaybackState(int playbackState) {
        if (this.playbackState == playbackState)
            return;
        this.playbackState = playbackState;
        notifyStateChanged();
    }

    private void notifyStateChanged() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
