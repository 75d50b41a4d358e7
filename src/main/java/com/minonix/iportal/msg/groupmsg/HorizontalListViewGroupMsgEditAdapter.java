/*
 * Binds a list of ChannelItem to single-row cells, showing each channel's name and, when the item
 * is selected, a tick, a highlighted name colour and the view's selected state. The adapter keeps
 * the caller's list by reference, so the screen changes select on its items and then calls
 * notifyDataSetChanged to redraw.
 */
package com.minonix.iportal.msg.groupmsg;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.ChannelItem;

import java.util.List;

/**
 * The channels of the group-message compose screen, in one row; a ticked channel is shown
 * selected (the screen toggles ChannelItem.select on tap).
 */
public class HorizontalListViewGroupMsgEditAdapter extends BaseAdapter {

    private Context ctx;
    private List<ChannelItem> list;
    private LayoutInflater inflater;

    /**
     * The list is stored as given; getCount and getView read it on every call, so changes the
     * caller makes to it show on the next redraw.
     */
    public HorizontalListViewGroupMsgEditAdapter(Context ctx, List<ChannelItem> list) {
        this.ctx = ctx;
        this.list = list;
        inflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return list.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view takes its ViewHolder from the tag, so findViewById runs only when a cell
        // is first inflated.
        if (view == null) {
            view = inflater.inflate(R.layout.item_group_msg_channel, parent, false);
            holder = new ViewHolder();
            holder.name = view.findViewById(R.id.channel_name);
            holder.tick = view.findViewById(R.id.channel_select);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        ChannelItem item = list.get(position);
        holder.name.setText(item.getName());
        // Colour, tick and selected state are set on every bind, for both the selected and the
        // unselected case, so a recycled cell never keeps the previous item's look.
        holder.name.setTextColor(ContextCompat.getColor(ctx,
                item.isSelect() ? R.color.primaryColor : R.color.new_text));
        holder.tick.setVisibility(item.isSelect() ? View.VISIBLE : View.GONE);
        view.setSelected(item.isSelect());
        return view;
    }

    private static class ViewHolder {
        TextView name;
        ImageView tick;
    }
}
