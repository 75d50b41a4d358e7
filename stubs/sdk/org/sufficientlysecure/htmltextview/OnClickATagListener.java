/*
 * Stand-in for html-textview's OnClickATagListener: told of a tap on a link in an HtmlTextView.
 * Returning true means the tap was handled and the link is not opened.
 */
package org.sufficientlysecure.htmltextview;

import android.view.View;

import androidx.annotation.Nullable;

public interface OnClickATagListener {
    boolean onClick(View widget, String spannedText, @Nullable String href);
}
