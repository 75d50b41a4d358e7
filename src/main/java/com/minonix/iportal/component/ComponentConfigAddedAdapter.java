/*
 * Renders the cards already added to the home page as list rows, each with its icon, its name and
 * a delete mark, from the list handed to the ArrayAdapter. Deleting is not done here. The delete
 * mark only reports the row position to the listener the screen has set, which must then change
 * the list and refresh the adapter.
 */
package com.minonix.iportal.component;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.Component;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * The cards on the home page in the card manager: icon, name, a drag handle to reorder them
 * and a delete mark (the listener gets the row's position).
 */
public class ComponentConfigAddedAdapter extends ArrayAdapter<Component> {

    public interface OnDeleteListener {
        void onDelete(int position);
    }

    private final SudyActivity mCtx;
    private OnDeleteListener onDeleteListener;

    public ComponentConfigAddedAdapter(SudyActivity ctx, DBHelper dbHelper, List<Component> list) {
        super(ctx, R.layout.item_component_added, list);
        this.mCtx = ctx;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_component_added, parent, false);
        }
        Component component = getItem(position);
        ImageUtil.showAppIcon(mCtx, component.getIconUrl(), (ImageView) convertView.findViewById(R.id.component_icon));
        ((TextView) convertView.findViewById(R.id.component_name)).setText(component.getName());
        // The click handler is replaced on every bind, so a recycled row reports the position it
        // now shows, not the one it was created for. With no listener set, taps do nothing.
        convertView.findViewById(R.id.component_delete).setOnClickListener(v -> {
            if (onDeleteListener != null) {
                onDeleteListener.onDelete(position);
            }
        });
        return convertView;
    }
}
