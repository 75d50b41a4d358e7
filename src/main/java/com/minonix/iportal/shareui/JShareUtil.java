/*
 * Builds a plain-text ACTION_SEND with the title as subject and the text joined to the url, and
 * shows the system chooser titled with the title.
 */
package com.minonix.iportal.shareui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.minonix.iportal.util.SeuLogUtil;

/**
 * The share panel: offers the link (with its title and text) to the apps that can share it.
 * JShare has no share service in this build, so the panel is the system's.
 */
public class JShareUtil {

    public void showBroadView(Activity activity, String url, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // A null or empty text gives the url alone; otherwise the text is "<text> <url>".
        intent.putExtra(Intent.EXTRA_TEXT, (text == null || text.length() == 0 ? "" : text + " ") + url);
        try {
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            SeuLogUtil.error(e);
        }
    }
}
