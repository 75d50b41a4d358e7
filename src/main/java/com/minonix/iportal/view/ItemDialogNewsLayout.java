/*
 * Inflates a single text line and shows the same news label for every chat; only the background
 * depends on the caller.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;

/**
 * A news message. The code gives no more of a news message's content than its bubble flag, so
 * this shows the kind of message; out of a bubble it stands on a white card.
 */
public class ItemDialogNewsLayout extends LinearLayout {

    private final TextView text;

    public ItemDialogNewsLayout(Context context) {
        this(context, null);
    }

    public ItemDialogNewsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_text_part, this, true);
        text = findViewById(R.id.dialog_part_text);
    }

    public void setChatData(Chat chat, boolean inBubble) {
        text.setText("[图文]");
        // Resource 0 removes the background so the enclosing bubble shows through; outside a
        // bubble the view gets a white background.
        setBackgroundResource(inBubble ? 0 : R.color.white);
    }
}
