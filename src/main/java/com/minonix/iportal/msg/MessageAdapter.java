/*
 * RecyclerView adapter over the caller's conversation list; the caller changes the list and
 * notifies. Binding fills name, last message, time and an unread badge, draws the head through
 * showHead, and sets a click that opens MsgChatActivity with the conversation's address, bare id,
 * name and group flags.
 */
package com.minonix.iportal.msg;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.MsgChatActivity;
import com.minonix.iportal.service.xmpp.Address;
import com.minonix.iportal.util.DateUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.ShowHeadUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

/**
 * Rows of the conversation list: the other side's head (a person's head, a group's icon), name,
 * last message, its time and the unread count. A row opens its chat.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.ViewHolder> {
    private final Context ctx;
    /**
     * Owned by the caller; the adapter only reads it.
     */
    private final List<Conversation> conversations;

    public MessageAdapter(Context ctx, List<Conversation> conversations) {
        this.ctx = ctx;
        this.conversations = conversations;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(ctx).inflate(R.layout.item_msg_conversation, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Conversation conv = conversations.get(position);
        holder.name.setText(conv.getTargetName());
        holder.content.setText(conv.getMsgContent());
        // A timestamp of 0 or less shows no time.
        holder.time.setText(conv.getTimeStamp() > 0 ? DateUtil.getDateStr2(DateUtil.convertLongToDate(conv.getTimeStamp())) : "");
        int unread = conv.getUnReadCount();
        // The badge is hidden when there are 0 unread.
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        // The count is capped: 150 unread shows "99+", 7 shows "7".
        holder.unread.setText(unread > 99 ? "99+" : String.valueOf(unread));
        showHead(conv.getTargetId(), holder.head);
        // a row opens its chat
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(ctx, MsgChatActivity.class);
            intent.putExtra("targetAddress", conv.getTargetId());
            // Both forms are passed: the full address, for example "b:7", and its bare path "7".
            intent.putExtra("targetId", new Address(conv.getTargetId()).getPath());
            intent.putExtra("targetName", conv.getTargetName());
            // The stored group flags go along as they are.
            intent.putExtra("targetIsGroup", conv.getIsGroup());
            intent.putExtra("targetIsGroupBox", conv.getIsGroupBox());
            ctx.startActivity(intent);
        });
    }

    /** A person's head, or a group's icon from the server. */
    static void showHead(String targetId, ImageView view) {
        Address address = new Address(targetId);
        // "b:" targets are groups: their icon comes from the server by box id, and no stored head
        // is looked up.
        if (targetId.startsWith("b:")) {
            ImageUtil.showNetWorkRoundImage(Urls.GET_MESSAGE_BOX_URL + "?type=icon&boxId=" + address.getPath(), view);
            return;
        }
        long userId;
        try {
            // Only numeric paths are users; anything else leaves the image view as it is.
            userId = Long.parseLong(address.getPath());
        } catch (NumberFormatException e) {
            return;
        }
        ShowHeadUtil util = ShowHeadUtil.getInstance(view.getContext());
        // One stored-head lookup per bind, for just this id; a missing result is passed on as
        // null.
        util.showListHead(util.queryShowHeadResult(new String[]{address.getPath()}).get(userId), view, userId);
    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * Finds the row's views once per inflated row, so binding does no lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView head;
        final TextView name;
        final TextView content;
        final TextView time;
        final TextView unread;

        ViewHolder(View itemView) {
            super(itemView);
            head = itemView.findViewById(R.id.conv_head);
            name = itemView.findViewById(R.id.conv_name);
            content = itemView.findViewById(R.id.conv_content);
            time = itemView.findViewById(R.id.conv_time);
            unread = itemView.findViewById(R.id.conv_unread);
        }
    }
}
