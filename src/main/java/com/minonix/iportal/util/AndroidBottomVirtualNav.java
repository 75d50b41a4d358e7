/*
 * Attaches a global layout listener to the given view. On each layout pass it compares the bottom
 * of the window's visible frame with the decor view's height and, for a small gap, sets the view's
 * height to that bottom. The instance has no other reference; the listener registered in the
 * constructor keeps it alive as long as the view's tree observer does.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps a screen's content clear of the virtual navigation keys: when they are shown or hidden,
 * the content's height follows the part of the window left visible.
 */
public class AndroidBottomVirtualNav {
    private final View content;
    private final Activity activity;
    private int usableHeightPrevious;

    public static void assistActivity(View content, Activity activity) {
        new AndroidBottomVirtualNav(content, activity);
    }

    private AndroidBottomVirtualNav(View content, Activity activity) {
        this.content = content;
        this.activity = activity;
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::possiblyResizeChildOfContent);
    }

    private void possiblyResizeChildOfContent() {
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        int usableHeightNow = r.bottom;
        // Unchanged heights are skipped, so the requestLayout below does not cause repeated work;
        // the previous height starts at 0.
        if (usableHeightNow == usableHeightPrevious || usableHeightNow <= 0) {
            return;
        }
        // Example: a decor of 1920 with a visible bottom of 1800 leaves 120, less than 480, so the
        // height becomes 1800; with a keyboard at bottom 1100 the gap of 820 is too large and
        // nothing changes.
        int fullHeight = activity.getWindow().getDecorView().getHeight();
        ViewGroup.LayoutParams params = content.getLayoutParams();
        // a small difference is the navigation bar; a large one is the soft keyboard, left alone
        if (fullHeight - usableHeightNow < fullHeight / 4) {
            params.height = usableHeightNow;
            content.requestLayout();
        }
        // Recorded even when the height was left alone, so the same state is not examined again.
        usableHeightPrevious = usableHeightNow;
    }
}
