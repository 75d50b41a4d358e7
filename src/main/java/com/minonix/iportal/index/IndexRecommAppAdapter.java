/*
 * Binds a plain list of apps to grid cells one to one, with no pages or edit mode; each cell shows
 * the app's icon and name in the shared item_index_app layout.
 */
package com.minonix.iportal.index;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.MicroApp;
import com.minonix.iportal.util.ImageUtil;

import java.util.List;

/**
 * The recommended apps' grid: icon and name (the card's grid opens the app tapped).
 */
public class IndexRecommAppAdapter<T> extends BaseAdapter {

    private final SudyActivity mCtx;
    private final List<T> list;

    public IndexRecommAppAdapter(SudyActivity ctx, List<T> list, IndexRecyclerAdapter recyclerAdapter) {
        this.mCtx = ctx;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public T getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_index_app, parent, false);
        }
        // Items are cast to MicroApp, so the list must hold only MicroApp instances; any other
        // element throws ClassCastException.
        MicroApp app = (MicroApp) getItem(position);
        ImageUtil.showAppIcon(mCtx, app.getIconUrl(), convertView.findViewById(R.id.app_icon));
        ((TextView) convertView.findViewById(R.id.app_name)).setText(app.getAppName());
        // The shared layout carries a delete mark; it is hidden on every bind, so it never shows
        // in this grid.
        convertView.findViewById(R.id.app_delete).setVisibility(View.GONE);
        return convertView;
    }
}
