/*
 * Lays out the column editor as a RecyclerView whose rows come from listData. The entry "canDrag"
 * becomes the draggable grid of subscribed columns, and every other entry becomes the grid of
 * columns that can be added. Both grids read static lists that are shared with
 * SudaScienceAddColumnAdapter, which reads the subscribed list to enforce its limit. Edit mode
 * lives in the static SeuMobileApplication.newsColumnEdit flag: a long-press or the edit button
 * turns it on, and the complete button turns it off. Each change rebinds every row, and the
 * buttons post refresh events: type 4 on entering edit mode, and type 3 with the ordered list on
 * completing.
 */
package com.minonix.iportal.customized;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.ScienceNavigationRss;
import com.minonix.iportal.db.news.ScienceRssOption;
import com.minonix.iportal.event.SudaScienceNewsFreshEvent;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.view.DragSortGenGridView;
import com.minonix.iportal.view.SkinCornerTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SudaScienceAllColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private SudyActivity mCtx;
    private LayoutInflater inflater;
    /**
     * View type codes returned by getItemViewType; onCreateViewHolder picks a layout by comparing
     * against them.
     */
    private int CanDragColumn = 1;
    private int AddColumn = 2;
    private List<String> listData;
    private String curSelectId;
    // 可拖动GridView的数据源
    public static List<ScienceNavigationRss> navigationRssData = new ArrayList<>();
    /**
     * Data source of the add grid. Because it is static, it outlives this adapter, and each
     * SudaAddColumnAdapter created during binding is given this same list.
     */
    public static List<ScienceRssOption> rssOptionsDta = new ArrayList<>();
    /**
     * Adapter position at which the drag row was last bound. draPosition copies it when the add
     * row is bound, so draPosition holds 0 if the add row binds first.
     */
    public static int canPosition;
    public static int draPosition;

    public SudaScienceAllColumnAdapter(SudyActivity mCtx, List<String> listData, String curSelectId) {
        this.mCtx = mCtx;
        this.listData = listData;
        this.curSelectId = curSelectId;
        inflater = LayoutInflater.from(mCtx);
    }

    @Override
    public int getItemViewType(int position) {
        String item = listData.get(position);
        // For listData ["canDrag", "add"] the types are 1 and 2. The match is exact and
        // case-sensitive, and a null entry throws.
        if (item.equals("canDrag")) {
            return CanDragColumn;
        } else {
            return AddColumn;
        }
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


        // 创建不同的 ViewHolder
        if (viewType == CanDragColumn) {
            return new CanDragViewHolder(inflater.inflate(R.layout.item_science_show_column, parent, false));

        } else if (viewType == AddColumn) {
            return new AddColumnViewHolder(inflater.inflate(R.layout.item_science_add_column, parent, false));
        } else {
            // getItemViewType only returns 1 or 2, so this branch is not reached from this
            // adapter.
            return null;
        }

    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CanDragViewHolder) {
            canPosition = position;
            // A new grid adapter is built on every bind, so each notifyDataSetChanged rebuilds the
            // subscribed grid from the current static list.
            SudaScienceCanDragColumnAdapter adapter = new SudaScienceCanDragColumnAdapter(mCtx, navigationRssData, curSelectId);
            ((CanDragViewHolder) holder).dragGrid.setAdapter(adapter);
            Log.e("jyang", "canDrag");
            ((CanDragViewHolder) holder).dragGrid.setOnReorderingListener(new SpecialOnReorderListener(adapter, navigationRssData));
            ((CanDragViewHolder) holder).dragGrid.setOnItemLongClickListener((parent, view, position1, id) -> {
                // A long-press enters edit mode without posting an event, unlike the edit button.
                // Returning true consumes the press, so a click does not also fire.
                SeuMobileApplication.newsColumnEdit = true; // 进入编辑模式
                notifyDataSetChanged(); // 刷新 Adapter
                return true;
            });

            ((CanDragViewHolder) holder).dragGrid.setOnItemClickListener((parent, view, position1, id) -> {

                boolean newsColumnEdit = SeuMobileApplication.newsColumnEdit;

            });

            // The header follows the static flag on every bind, so a change made elsewhere takes
            // effect once this row is rebound.
            if (SeuMobileApplication.newsColumnEdit) {
                ((CanDragViewHolder) holder).edit.setVisibility(View.GONE);
                ((CanDragViewHolder) holder).complete.setVisibility(View.VISIBLE);
                ((CanDragViewHolder) holder).newsTitle.setText("按住拖动排序");
            } else {
                ((CanDragViewHolder) holder).newsTitle.setText("点击进入栏目");
                ((CanDragViewHolder) holder).edit.setVisibility(View.VISIBLE);
                ((CanDragViewHolder) holder).complete.setVisibility(View.GONE);
            }

            // 点击进入编辑模式
            ((CanDragViewHolder) holder).edit.setOnClickListener(v -> {
                // The buttons are switched directly for immediate feedback. The
                // notifyDataSetChanged that follows rebinds the row and applies the same state
                // again from the flag.
                SeuMobileApplication.newsColumnEdit = true; // 进入编辑模式
                ((CanDragViewHolder) holder).edit.setVisibility(View.GONE);
                ((CanDragViewHolder) holder).complete.setVisibility(View.VISIBLE);
                SudaScienceNewsFreshEvent  event = new SudaScienceNewsFreshEvent(4);
                EventBus.getDefault().post(event);
                notifyDataSetChanged();
            });
            // 完成编辑模式
            ((CanDragViewHolder) holder).complete.setOnClickListener(v -> {
                // The flag is cleared before notifyDataSetChanged so that the rebind shows the
                // non-edit state. The event carries the static list in its current, possibly
                // reordered, order.
                SeuMobileApplication.newsColumnEdit = false; // 结束编辑模式
                ((CanDragViewHolder) holder).edit.setVisibility(View.VISIBLE);
                ((CanDragViewHolder) holder).complete.setVisibility(View.GONE);
                notifyDataSetChanged();
                SudaScienceNewsFreshEvent  event = new SudaScienceNewsFreshEvent(3,navigationRssData);
                EventBus.getDefault().post(event);
            });

        } else if (holder instanceof AddColumnViewHolder) {
            draPosition = canPosition;
            // Rebuilt on each bind from the static option list, so the add grid shows that list as
            // it stands when the row is rebound.
            SudaAddColumnAdapter adapter = new SudaAddColumnAdapter(mCtx, rssOptionsDta);
            ((AddColumnViewHolder) holder).addGrid.setAdapter(adapter);

            ((AddColumnViewHolder) holder).addGrid.setOnItemClickListener((parent, view, position12, id) -> {
            });
        }
    }

    class CanDragViewHolder extends RecyclerView.ViewHolder {

        SkinCornerTextView edit, complete;
        DragSortGenGridView dragGrid;
        TextView newsTitle, remind;

        CanDragViewHolder(View itemView) {
            super(itemView);

            newsTitle = itemView.findViewById(R.id.news_title);
            edit = itemView.findViewById(R.id.edit);
            complete = itemView.findViewById(R.id.edit_complete);
            dragGrid = itemView.findViewById(R.id.drag_grid);
            remind = itemView.findViewById(R.id.remind);

        }
    }

    class AddColumnViewHolder extends RecyclerView.ViewHolder {

        TextView newsTitleAdd;
        TextView remindAdd;
        GridView addGrid;

        AddColumnViewHolder(View itemView) {
            super(itemView);
            newsTitleAdd = itemView.findViewById(R.id.news_title_add);
            addGrid = itemView.findViewById(R.id.add_grid);
            remindAdd = itemView.findViewById(R.id.remind_add);
        }
    }

    // 重新排序订阅栏目
    class SpecialOnReorderListener implements DragSortGenGridView.OnReorderingListener {

        /**
         * The same static list the drag grid adapter was given, kept so that ReorderUtil can work
         * on it after each move.
         */
        private List<ScienceNavigationRss> navigationRssData;
        private SudaScienceCanDragColumnAdapter adapter;

        public SpecialOnReorderListener(SudaScienceCanDragColumnAdapter adapter, List<ScienceNavigationRss> navigationRssData) {
            this.adapter = adapter;
            this.navigationRssData = navigationRssData;
        }

        /**
         * Steps run in a fixed order: the edited flag is saved first, then the grid adapter moves
         * the item from fromPosicontion to toPosition, and only then is the list passed to
         * ReorderUtil.
         */
        @Override
        public void onReordering(int fromPosicontion, int toPosition) {
            // 保存栏目已编辑标记
            PreferenceUtil.getInstance(mCtx).savePersistSys(SeuMobileUtil.ScienceRssColumnIsEdited, true);
            // 重新排序 GridView 数据
            adapter.reorder(fromPosicontion, toPosition);
            // 更新排序数据
            ReorderUtil.getInstance().reorderSudaScience(navigationRssData);
        }
    }


}
