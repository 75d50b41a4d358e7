/*
 * Inflates a receiver chip's layout into itself and forwards taps on its delete icon to a listener
 * set later. The name comes from outside through setNameText.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;

/**
 * One receiver chip of a group message: the receiver's name and a delete icon.
 */
public class GroupMessageReceiverEditLayout extends LinearLayout {

    /** Told when the chip's delete icon is tapped. */
    public interface GroupMessageReceiverDeleteListener {
        void onDelete();
    }

    private TextView nameText;
    private GroupMessageReceiverDeleteListener deleteListener;

    public GroupMessageReceiverEditLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_group_message_receiver_edit, this, true);
        nameText = findViewById(R.id.receiver_name);
        // The listener is read when the tap happens, so it can be set or replaced after
        // construction; taps while none is set are dropped.
        findViewById(R.id.receiver_delete).setOnClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onDelete();
            }
        });
    }

    public void setNameText(String name) {
        nameText.setText(name);
    }

    public void setGroupMessageReceiverDeleteListener(GroupMessageReceiverDeleteListener listener) {
        deleteListener = listener;
    }
}
