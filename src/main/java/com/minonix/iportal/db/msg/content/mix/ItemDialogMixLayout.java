/*
 * A vertical row view that inflates the shared text layout into itself and fills its text view
 * with a fixed label.
 */
package com.minonix.iportal.db.msg.content.mix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * A mixed message (content type 20). The code gives no more of its content than the decoration,
 * so this shows the kind of message; the message id ties a recycled row to its message.
 */
public class ItemDialogMixLayout extends LinearLayout {

    private final TextView text;
    private String msgId;

    public ItemDialogMixLayout(Context context) {
        // Passes null attributes, so inflating and finding the text view happen in one
        // constructor.
        this(context, null);
    }

    public ItemDialogMixLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_text_part, this, true);
        // Must come after inflate, because the text view exists only once the layout has been
        // added to this view.
        text = findViewById(R.id.dialog_part_text);
    }

    public void setMixText(ChatMix mix) {
        // Writes the same fixed label for every mixed message.
        text.setText("[消息]");
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }
}
