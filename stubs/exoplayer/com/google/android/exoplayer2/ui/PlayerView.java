// Stand-in for ExoPlayer 2.11 com.google.android.exoplayer2.ui.PlayerView (not served by any registry).
// A black FrameLayout (no video surface: the stand-in player decodes nothing) holding a PlayerControlView;
// a tap shows or hides the controls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {

    private final PlayerControlView controller;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
        controller = new PlayerControlView(context);
        addView(controller, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setPlayer(Player player) {
        controller.setPlayer(player);
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        controller.setVisibilityListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Toggles the controls even with no player set; ExoPlayer's PlayerView ignores touches
        // until it has a player.
        if (event.getAction() == MotionEvent.ACTION_UP)
            performClick();
        return true;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (controller.getVisibility() == VISIBLE)
            controller.hide();
        else
            controller.show();
        return true;
    }
}
