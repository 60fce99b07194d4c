// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.ui.PlayerControlView (not served by any registry).
// A play/pause button that follows the player's state and toggles it; show() and hide() report the
// new visibility to the VisibilityListener.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.google.android.exoplayer2.Player;

public class PlayerControlView extends FrameLayout {

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }

    private final ImageButton playPauseButton;
    private final Player.EventListener stateListener = new Player.EventListener() {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            updatePlayPause();
        }
    };
    private Player player;
    private VisibilityListener visibilityListener;

    public PlayerControlView(Context context) {
        super(context);
        playPauseButton = new ImageButton(context);
        playPauseButton.setBackgroundColor(0);
        playPauseButton.setOnClickListener(v -> player.setPlayWhenReady(!player.getPlayWhenReady()));
        addView(playPauseButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        updatePlayPause();
    }

    public void setPlayer(Player player) {
        if (this.player != null)
            this.player.removeListener(stateListener);
        this.player = player;
        if (player != null)
            player.addListener(stateListener);
        updatePlayPause();
    }

    public void setVisibilityListener(VisibilityListener listener) {
        visibilityListener = listener;
    }

    /**
     * Stays visible until hide() is called; ExoPlayer's control view hides itself after a timeout,
     * 5000 ms by default.
     */
    public void show() {
        changeVisibility(VISIBLE);
    }

    public void hide() {
        changeVisibility(GONE);
    }

    private void changeVisibility(int visibility) {
        if (getVisibility() == visibility)
            return;
        setVisibility(visibility);
        if (visibilityListener != null)
            visibilityListener.onVisibilityChange(visibility);
    }

    private void updatePlayPause() {
        // Follows playWhenReady alone; ExoPlayer's control view also shows play while the player
        // is idle or has ended.
        boolean playing = player != null && player.getPlayWhenReady();
        playPauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        playPauseButton.setContentDescription(playing ? "Pause" : "Play");
        playPauseButton.setEnabled(player != null);
    }
}
