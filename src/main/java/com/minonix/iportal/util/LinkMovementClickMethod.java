/*
 * Replaces LinkMovementMethod's touch handling for a TextView. Only down and up events are
 * considered, and each is first mapped to the ClickableSpan under the finger. A down on a link
 * highlights the link's text and records the time. The following up opens the link only if it
 * comes before the long-press timeout. One shared instance serves every widget, and the down time
 * is stored on that instance.
 */
package com.minonix.iportal.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Taps on the links of a text open them, as LinkMovementMethod does, but a long press on a link
 * is left to the view's long-click listener (the message menu), and a touch outside the links is
 * not taken, so the view's own clicks still work.
 */
public class LinkMovementClickMethod extends LinkMovementMethod {

    private static LinkMovementClickMethod instance;

    /**
     * Written on ACTION_DOWN over a link and compared on the following ACTION_UP; it is shared by
     * every TextView using the instance.
     */
    private long downTime;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkMovementClickMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();
        // Moves and every other action are returned as not handled, so they reach the view's own
        // handling.
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        ClickableSpan[] links = linksAt(widget, buffer, event);
        if (links.length == 0) {
            Selection.removeSelection(buffer);
            // Returning false lets the TextView take a touch off the links as its own click or
            // long press.
            return false;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            // Highlights the whole link text while the finger is down.
            Selection.setSelection(buffer, buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0]));
        } else {
            // Assuming a 500 ms timeout, an up 300 ms after the down opens the link, while one 600
            // ms after only clears the highlight and leaves the long press to the view.
            if (event.getEventTime() - downTime < ViewConfiguration.getLongPressTimeout()) {
                links[0].onClick(widget);
            }
            Selection.removeSelection(buffer);
        }
        return true;
    }

    private static ClickableSpan[] linksAt(TextView widget, Spannable buffer, MotionEvent event) {
        // Converts the touch into text-layout coordinates by removing the padding and adding the
        // scroll offset.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return new ClickableSpan[0];
        }
        int line = layout.getLineForVertical(y);
        int off = layout.getOffsetForHorizontal(line, x);
        // Returns the spans at that character offset; when several overlap, the caller uses only
        // the first.
        return buffer.getSpans(off, off, ClickableSpan.class);
    }
}
