/*
 * Inflates the fixed label layout of a group message's receiver row into itself; it holds no state
 * and takes no data.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.minonix.iportal.R;

/**
 * The label chip ("收信人：") placed first among the receiver chips of a group message.
 */
public class GroupMessageReceiverTipLayout extends LinearLayout {

    public GroupMessageReceiverTipLayout(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_group_message_receiver_tip, this, true);
    }
}
