/*
 * Feeds a list of search categories to an AdapterView, with one text row per category showing its
 * name. Rows are reused with the view-holder pattern: a row is inflated only when no convertView
 * is offered, and its holder is stored in the view's tag so later calls skip findViewById.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.minonix.iportal.R;

import java.util.List;

public class NewIndexSearchCategoryAdapter extends BaseAdapter {
    private Context mCtx;
    private List<NewSearchCategoryInfo> mNewSearchCategoryInfos;

    public NewIndexSearchCategoryAdapter(Context context, List<NewSearchCategoryInfo> list) {
        mCtx = context;
        mNewSearchCategoryInfos = list;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return mNewSearchCategoryInfos == null ? 0 : mNewSearchCategoryInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return mNewSearchCategoryInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NewIndexSearchCategoryHolder holder;
        if (convertView == null) {
            // With a null parent, the layout's root layout params are not applied.
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.item_new_search_category_layout, null);
            holder = new NewIndexSearchCategoryHolder();
            holder.mCategoryNameTv = (TextView) convertView.findViewById(R.id.category_tv);
            convertView.setTag(holder);
        } else {
            // A reused row already carries the holder set when it was first inflated.
            holder = (NewIndexSearchCategoryHolder) convertView.getTag();
        }
        NewSearchCategoryInfo info = mNewSearchCategoryInfos.get(position);
        holder.mCategoryNameTv.setText(info.getName());

        return convertView;
    }

    /**
     * Caches the category text view for one row.
     */
    class NewIndexSearchCategoryHolder {
        TextView mCategoryNameTv;
    }
}
