/*
 * List adapter that draws conversations held by the calling screen, which owns both the list and
 * the head map and must notify the adapter after changing them. Each row shows name, last message
 * and time; a group's icon is loaded by its box id and a person's head comes from the map.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadResult;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;
import java.util.Map;

/**
 * Rows of found conversations: head (from the heads looked up by the screen), name, last message
 * and time.
 */
public class ConversationAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<Conversation> conversations;
    /**
     * Heads keyed by user id; a user missing from the map passes null to showListHead.
     */
    private final Map<Long, ShowHeadResult> heads;

    public ConversationAdapter(Context ctx, List<Conversation> conversations, Map<Long, ShowHeadResult> heads) {
        this.ctx = ctx;
        this.conversations = conversations;
        this.heads = heads;
    }

    @Override
    public int getCount() {
        return conversations.size();
    }

    @Override
    public Object getItem(int position) {
        return conversations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return conversations.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused; the texts below are set on every bind.
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_msg_conversation, parent, false);
        }
        Conversation conv = conversations.get(position);
        ((TextView) view.findViewById(R.id.conv_name)).setText(conv.getTargetName());
        ((TextView) view.findViewById(R.id.conv_content)).setText(conv.getMsgContent());
        ((TextView) view.findViewById(R.id.conv_time)).setText(conv.getTimeStamp() > 0
                ? DateUtil.getDateStr2(DateUtil.convertLongToDate(conv.getTimeStamp())) : "");
        // Search results never show an unread badge.
        view.findViewById(R.id.conv_unread).setVisibility(View.GONE);
        ImageView head = view.findViewById(R.id.conv_head);
        // The part of the target address after its prefix: the box id for a group, the user id for
        // a person.
        String path = new Address(conv.getTargetId()).getPath();
        // "b:" addresses are groups, whose icon the server serves by box id.
        if (conv.getTargetId().startsWith("b:")) {
            ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + path, head);
        } else {
            try {
                // A path that is not a number gets no head.
                long userId = Long.parseLong(path);
                ShowHeadUtil.getInstance(ctx).showListHead(heads.get(userId), head, userId);
            } catch (NumberFormatException ignored) {
                // not a person
            }
        }
        return view;
    }
}
