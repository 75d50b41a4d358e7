/*
 * The constructor builds one alternation pattern from all smiley codes. replace() then lays
 * ImageSpans over each matched code and, for groups, zero-width spans over mention tags. Spans
 * never change the characters, so the returned text reads exactly like the input string.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.ReplacementSpan;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Draws the smiley codes of a chat text (R.array.smiles, item i shown by drawable smiley_<i>) as
 * pictures. In a group the mention tags <at uid=".." uxid=".." name=".."/> stay in the text (they
 * are sent) but take no room: the "@name" typed before them is what shows.
 */
public class SmileyParser {

    /**
     * The tag must contain uid, uxid and name in that order before the closing />; a tag that
     * crosses a line break is not matched, because the dot skips newlines.
     */
    private static final Pattern AT_TAG = Pattern.compile("<at.*?uid.*?uxid.*?name.*?/>");

    private final Context context;
    private final String[] smileys;
    private final Pattern pattern;

    public SmileyParser(Context context) {
        // Keeps the application context so that a long-lived parser does not hold an activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        smileys = this.context.getResources().getStringArray(R.array.smiles);
        StringBuilder sb = new StringBuilder();
        for (String smiley : smileys) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(smiley));
        }
        // Alternatives are tried in array order. If ":)" comes before ":))", the longer code shows
        // as the ":)" picture followed by a plain ")".
        pattern = Pattern.compile(sb.toString());
    }

    public CharSequence replace(String text, boolean isGroup) {
        if (text == null) {
            return "";
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // This is 20 dp in pixels: at density 2.0 each picture is 40 by 40.
        int size = Math.round(20 * context.getResources().getDisplayMetrics().density);
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            int index = indexOf(matcher.group());
            // A code whose drawable smiley_<i> is missing gets id 0 and stays as plain text.
            int id = context.getResources().getIdentifier("smiley_" + index, "drawable", SeuUtil.SUDY_TAG);
            Drawable drawable = id == 0 ? null : ContextCompat.getDrawable(context, id);
            if (drawable == null) {
                continue;
            }
            drawable.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (isGroup) {
            Matcher at = AT_TAG.matcher(text);
            while (at.find()) {
                builder.setSpan(new HiddenSpan(), at.start(), at.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    /**
     * Finds the code's position in R.array.smiles. It returns -1 only for a code not in the array,
     * which a match of the pattern built from that array cannot produce.
     */
    private int indexOf(String code) {
        for (int i = 0; i < smileys.length; i++) {
            if (smileys[i].equals(code)) {
                return i;
            }
        }
        return -1;
    }

    // draws nothing and takes no width
    private static class HiddenSpan extends ReplacementSpan {
        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            return 0;
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
                         int bottom, Paint paint) {
        }
    }
}
