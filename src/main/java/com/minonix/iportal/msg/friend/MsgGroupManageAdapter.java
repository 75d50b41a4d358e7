/*
 * Binds a list of friend groups to rows holding the group's name and a mark. The mark is shown
 * only on the group whose id equals the id given at construction, which never changes for the
 * adapter's lifetime.
 */
package com.minonix.iportal.msg.friend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.user.Group;

import java.util.List;

/**
 * Rows of the friend groups to pick from; the friend's current group is ticked.
 */
public class MsgGroupManageAdapter extends BaseAdapter {
    private final Context ctx;
    private final List<Group> groups;
    private final long currentGroupId;

    public MsgGroupManageAdapter(Context ctx, List<Group> groups, long currentGroupId) {
        this.ctx = ctx;
        this.groups = groups;
        this.currentGroupId = currentGroupId;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is the group's own id rather than the position, so an item click listener
        // receives the group id directly in its id argument.
        return groups.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_msg_group_select, parent, false);
        }
        // The mark uses INVISIBLE for groups not chosen, so every name keeps the same indent
        // whether or not it is ticked.
        Group group = groups.get(position);
        ((TextView) view.findViewById(R.id.group_select_name)).setText(group.getName());
        ((ImageView) view.findViewById(R.id.group_select_mark))
                .setVisibility(group.getId() == currentGroupId ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}
