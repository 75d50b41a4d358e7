/*
 * Shows each column not yet subscribed as a grid cell whose add icon appears only in column edit
 * mode. A tap removes the column from this list and hands it to a SudaScienceAddColumnAdapter,
 * built over the same list, for its deleteRss and addNviaRss steps. It then posts the refresh
 * event with code 1 so the subscribed columns are redrawn.
 */
package com.minonix.iportal.customized;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.util.ToastUtil;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * A grid of science columns that can be added (the add section of SudaScienceAllColumnAdapter).
 * Adding works as in SudaScienceAddColumnAdapter: the option is removed and the new column is
 * handed to the editor (event 1).
 */
public class SudaAddColumnAdapter extends BaseAdapter {

    private final SudyActivity mCtx;
    private final List<ScienceRssOption> list;
    private final SudaScienceAddColumnAdapter columns;

    public SudaAddColumnAdapter(SudyActivity ctx, List<ScienceRssOption> list) {
        mCtx = ctx;
        this.list = list;
        // Built over the same list object, so both adapters see the same options.
        columns = new SudaScienceAddColumnAdapter(ctx, list);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(mCtx).inflate(R.layout.grid_news_add, parent, false);
        }
        final ScienceRssOption option = list.get(position);
        TextView name = convertView.findViewById(R.id.item_title_news);
        ImageView add = convertView.findViewById(R.id.remove_column);
        name.setText(option.getColumnName());
        // The icon's visibility follows the global edit flag and is reapplied on each bind, so the
        // grid must be refreshed when that flag changes.
        add.setVisibility(SeuMobileApplication.newsColumnEdit ? View.VISIBLE : View.GONE);
        add.setOnClickListener(v -> {
            // With 16 or more subscribed columns the add is refused with a toast; at 15 it goes
            // ahead.
            if (SudaScienceAllColumnAdapter.navigationRssData.size() > 15) {
                ToastUtil.show("订阅栏目超过最大数量");
                return;
            }
            // The option is removed from this grid and the grid redrawn before the event is
            // posted, so the cell disappears at once.
            list.remove(option);
            notifyDataSetChanged();
            columns.deleteRss(option);
            EventBus.getDefault().post(new SudaScienceNewsFreshEvent(1, columns.addNviaRss(option)));
        });
        return convertView;
    }
}
