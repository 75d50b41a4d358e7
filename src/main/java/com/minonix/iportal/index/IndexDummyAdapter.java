/*
 * A grid adapter that only reserves cells: the count follows the DummyApp list, each position maps
 * to the item at the same index, and every cell is the item_index_app layout with nothing bound
 * into it.
 */
package com.minonix.iportal.index;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.app.DummyApp;

import java.util.List;

/**
 * The placeholder tiles of the home page's index grid (card -1): empty cells, one per item.
 */
public class IndexDummyAdapter extends BaseAdapter {

    private final SudyActivity mCtx;
    private final List<DummyApp> list;

    public IndexDummyAdapter(SudyActivity ctx, List<DummyApp> list, IndexRecyclerAdapter recyclerAdapter) {
        this.mCtx = ctx;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public DummyApp getItem(int position) {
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
        // The inflated cell is returned untouched, so each placeholder shows the layout's defaults
        // and gets no click handling.
        return convertView;
    }
}
