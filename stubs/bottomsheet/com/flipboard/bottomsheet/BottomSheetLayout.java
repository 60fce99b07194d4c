// Stand-in for flipboard bottomsheet-core 1.5 com.flipboard.bottomsheet.BottomSheetLayout (not served by any
// registry). The app only binds it from a layout and calls nothing on it, so it is a plain FrameLayout.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Unlike the library class, which shows and dismisses a sheet view, this one never shows a sheet.
 */
public class BottomSheetLayout extends FrameLayout {

    public BottomSheetLayout(Context context) {
        super(context);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BottomSheetLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
