/*
 * Sets a MsgView badge from an unread count: a null view is ignored, zero or negative hides it,
 * and counts over 99 show as 99+, so 150 reads 99+ and 7 reads 7.
 */
package com.minonix.iportal.util.comTabView;

import android.view.View;

/**
 * Shows an unread count on a badge: hidden at 0, "99+" above 99.
 */
public class UnreadMsgUtils {

    public static void showShiep(MsgView msgView, long count) {
        if (msgView == null) {
            return;
        }
        if (count <= 0) {
            msgView.setVisibility(View.GONE);
            return;
        }
        msgView.setVisibility(View.VISIBLE);
        msgView.setText(count > 99 ? "99+" : String.valueOf(count));
    }
}
