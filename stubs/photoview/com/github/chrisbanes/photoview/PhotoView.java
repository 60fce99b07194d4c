// Stand-in for PhotoView 2.3 com.github.chrisbanes.photoview.PhotoView (not served by any registry).
// The app only uses it as an ImageView from layouts, so it is a plain ImageView (no zoom or pan).
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Extends ImageView, while the library's PhotoView extends AppCompatImageView.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
