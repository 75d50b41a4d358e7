/*
 * Adapter that shows AttributesItem rows, each with a name, a check mark when selected and,
 * depending on dataSort, a permission icon. Row views are reused through a ViewHolder kept in the
 * view's tag. The list is held by reference and getCount reads its current size, so changes to it
 * show after the list view refreshes.
 */
package com.minonix.iportal.mine;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.mine.contact.AttributesItem;

import java.util.List;

public class SelectAttributesAdapter extends BaseAdapter {

    private Context ctx;
    private List<AttributesItem> list;
    private LayoutInflater inflater;
    /**
     * Values 1 and 3 hide the permission icon and 2 shows it. Any other value leaves the icon's
     * visibility as it was on the reused view.
     */
    private int dataSort;

    public SelectAttributesAdapter(Context ctx, List<AttributesItem> list, int dataSort) {
        this.ctx = ctx;
        this.list = list;
        this.inflater = LayoutInflater.from(this.ctx);
        this.dataSort = dataSort;
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids move when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        AttributesItem pvi = (AttributesItem) this.getItem(position);
        if (convertView == null) {
            // The item is inflated without a parent, so the layout params on its root element are
            // not applied.
            convertView = inflater.inflate(R.layout.item_my_attributes, null);
            vh = new ViewHolder();
            vh.nameView = (TextView) convertView.findViewById(R.id.attribute_name_view);
            vh.selectView = (ImageView) convertView.findViewById(R.id.attribute_select_view);
            vh.powerView = (ImageView) convertView.findViewById(R.id.attribute_power_view);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // 仅 dataSort 为 2 时显示权限图标
        if (dataSort == 1) {
            vh.powerView.setVisibility(View.GONE);
        } else if (dataSort == 2) {
            vh.powerView.setVisibility(View.VISIBLE);
            // Id "a" gets the fully-open icon and "p" the fully-closed one. Any other id,
            // including null, gets the partly-open icon; calling equals on the literal avoids a
            // null error.
            if ("a".equals(pvi.getId())) {
                vh.powerView.setImageResource(R.drawable.limit_totally_open);
            } else if ("p".equals(pvi.getId())) {
                vh.powerView.setImageResource(R.drawable.limit_totally_close);
            } else {
                vh.powerView.setImageResource(R.drawable.limit_some_open);
            }
        } else if (dataSort == 3) {
            vh.powerView.setVisibility(View.GONE);
        }
        // Selection is set on every bind because reused rows still show the previous item's state.
        if (pvi.isSelect()) {
            vh.selectView.setVisibility(View.VISIBLE);
        } else {
            vh.selectView.setVisibility(View.GONE);
        }

        vh.nameView.setText(pvi.getName());
        return convertView;
    }

    /**
     * Holds the three child views so reused rows skip findViewById.
     */
    private class ViewHolder {
        TextView nameView;
        ImageView selectView;
        ImageView powerView;
    }
}
