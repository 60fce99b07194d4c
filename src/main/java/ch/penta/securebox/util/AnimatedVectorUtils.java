/*
 * Puts an AnimatedVectorDrawable into an image view and then starts it, so the animation runs in
 * the view that shows it.
 */
package ch.penta.securebox.util;

import android.annotation.TargetApi;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Build;

import androidx.appcompat.widget.AppCompatImageView;

public class AnimatedVectorUtils {
    @TargetApi(Build.VERSION_CODES.M)
    public static void startVectorAnimation(AppCompatImageView image, AnimatedVectorDrawable anim) {
        image.setImageDrawable(anim);
        anim.start();
    }
}
