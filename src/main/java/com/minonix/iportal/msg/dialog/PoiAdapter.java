/*
 * Shows a list of places as rows with a name and an address, plus a check mark on the row whose
 * entry reports itself as selected. Rows are recycled through a Holder stored in each view's tag,
 * so the three view lookups run only when a row view is first inflated.
 */
package com.minonix.iportal.msg.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.content.ChatPosition;

import java.util.List;

/**
 * Rows of places: name, address, and a check mark on the chosen one.
 */
public class PoiAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept by reference, not copied, so a caller that changes it or moves the
     * selection must call notifyDataSetChanged to redraw.
     */
    private final List<ChatPosition> pois;

    public PoiAdapter(Context context, List<ChatPosition> pois) {
        inflater = LayoutInflater.from(context);
        this.pois = pois;
    }

    @Override
    public int getCount() {
        return pois.size();
    }

    @Override
    public Object getItem(int position) {
        return pois.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_dialog_poi, parent, false);
            holder = new Holder();
            holder.name = convertView.findViewById(R.id.poi_name);
            holder.address = convertView.findViewById(R.id.poi_address);
            holder.select = convertView.findViewById(R.id.poi_select);
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        ChatPosition poi = pois.get(position);
        holder.name.setText(poi.getName());
        holder.address.setText(poi.getAddress());
        // INVISIBLE rather than GONE keeps the mark's space in the row, so names and addresses
        // stay aligned whether a row is chosen or not.
        holder.select.setVisibility(poi.isSelect() ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    private static class Holder {
        TextView name;
        TextView address;
        TextView select;
    }
}
