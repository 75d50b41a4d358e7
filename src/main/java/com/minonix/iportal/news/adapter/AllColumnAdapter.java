/*
 * Builds the column-management screen as a RecyclerView with two kinds of rows, chosen by the
 * strings in listData. The string "canDrag" yields the draggable grid of columns on the navigation
 * bar, and any other value yields the grid of columns that can be added. Each bind creates a fresh
 * CanDragColumnAdapter or AddColumnAdapter over the static lists navigationRssData and
 * rssOptionsDta, which other classes also change directly. Edit mode lives in the global
 * SeuMobileApplication.newsColumnEdit: long-press or the edit button sets it and the complete
 * button clears it. Each change calls notifyDataSetChanged so both grids rebuild, and changes
 * reach other screens as NewsFreshEvent posts.
 */
package com.minonix.iportal.news.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.RssOption;
import com.minonix.iportal.event.NewsFreshEvent;
import com.minonix.iportal.news.NewsFragment;
import com.minonix.iportal.util.ReorderUtil;
import com.minonix.iportal.view.DragSortGenGridView;
import com.minonix.iportal.view.SkinCornerTextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class AllColumnAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private SudyActivity mCtx;
	private List<String> listData;
	private LayoutInflater inflater;
	/**
	 * Copied from canPosition when the add row binds, so it holds the position the drag row stored
	 * at its last bind.
	 */
	public static int draPosition ;
	public static int canPosition ;
	/**
	 * Shared with CanDragColumnAdapter, which removes deleted columns from it directly; drag
	 * reorders also change it in place.
	 */
	public static List<NavigationRss> navigationRssData = new ArrayList<>();
	public static List<RssOption> rssOptionsDta = new ArrayList<>();
	/**
	 * Passed to every CanDragColumnAdapter, which outlines the column whose id, as text, equals
	 * it.
	 */
	private String curSelectId;
	private int CanDragColumn = 1;
	private int AddColumn = 2;
	public AllColumnAdapter(SudyActivity ctx, List<String> listData, String curSelectId) {
		mCtx = ctx;
		this.listData = listData;
		this.curSelectId = curSelectId;
		inflater = LayoutInflater.from(mCtx);
	}

	@Override
	public int getItemViewType(int position) {
		// Only the exact string "canDrag" selects the drag row; every other entry is an add row.
		if (listData.get(position).equals("canDrag")){
			return CanDragColumn;
		}else {
			return AddColumn;
		}
	}

	@Override
	public int getItemCount() {
		return listData.size();
	}


	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == CanDragColumn){
			CanDragViewHolder canDragViewHolder = new CanDragViewHolder(inflater.inflate(R.layout.item_news_show_column, parent, false));
			return canDragViewHolder;
		}else if (viewType == AddColumn){
			AddColumnViewHolder addColumnViewHolder = new AddColumnViewHolder(inflater.inflate(R.layout.item_news_add_column, parent, false));
			return addColumnViewHolder;
		}
		return null;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof CanDragViewHolder){
			canPosition = position;
			// A new adapter is built on each bind over the static list itself, so the grid, this
			// adapter and the reorder listener all work on one list object.
			CanDragColumnAdapter canDragColumnAdapter = new CanDragColumnAdapter(mCtx,navigationRssData,curSelectId);
			((CanDragViewHolder) holder).dragGrid.setAdapter(canDragColumnAdapter);
			Log.e("jyang","canDrag");

			((CanDragViewHolder) holder).dragGrid.setOnReorderingListener(new SpecialOnReorderListener(canDragColumnAdapter,navigationRssData));
			((CanDragViewHolder) holder).dragGrid.setOnItemLongClickListener((parent1, view, position1, id) -> {
				//编辑状态切换
				SeuMobileApplication.newsColumnEdit = true;
				// Rebinds every row, so the add grid also reads the new edit flag and shows its
				// buttons.
				notifyDataSetChanged();
				return true;
			});
			((CanDragViewHolder) holder).dragGrid.setOnItemClickListener((parent1, view, position1, id) -> {
				if (SeuMobileApplication.newsColumnEdit){
					//编辑状态下，所有点击无效
				}
			});
			// The title hint and the edit/complete buttons follow the flag, and only one of the
			// two buttons is visible at a time.
			if (SeuMobileApplication.newsColumnEdit){
				((CanDragViewHolder) holder).edit.setVisibility(View.GONE);
				((CanDragViewHolder) holder).complete.setVisibility(View.VISIBLE);
				((CanDragViewHolder) holder).newsTitle.setText("按住拖动排序");

			}else {
				((CanDragViewHolder) holder).newsTitle.setText("点击进入栏目");
				((CanDragViewHolder) holder).edit.setVisibility(View.VISIBLE);
				((CanDragViewHolder) holder).complete.setVisibility(View.GONE);
			}
			((CanDragViewHolder) holder).edit.setOnClickListener(v ->{
				// The buttons switch at once for immediate feedback, then the whole list rebinds
				// with the new flag.
				SeuMobileApplication.newsColumnEdit = true;
				((CanDragViewHolder) holder).edit.setVisibility(View.GONE);
				((CanDragViewHolder) holder).complete.setVisibility(View.VISIBLE);
				NewsFreshEvent newsFreshEvent = new NewsFreshEvent(4);
				EventBus.getDefault().post(newsFreshEvent);
				notifyDataSetChanged();
			});
			((CanDragViewHolder) holder).complete.setOnClickListener(v ->{
				SeuMobileApplication.newsColumnEdit = false;
				((CanDragViewHolder) holder).edit.setVisibility(View.VISIBLE);
				((CanDragViewHolder) holder).complete.setVisibility(View.GONE);
				notifyDataSetChanged();
				//监听变化内容传给上层
				NewsFreshEvent newsFreshEvent = new NewsFreshEvent(3,navigationRssData);
				// The event carries the live navigationRssData list, in its current order, to
				// subscribers.
				EventBus.getDefault().post(newsFreshEvent);
			});
		}else if (holder instanceof AddColumnViewHolder){
			// Takes the drag row's position as stored by its last bind.
			draPosition = canPosition;
			// Given the static rssOptionsDta by reference, so adds made in this grid remove
			// entries from it.
			AddColumnAdapter addColumnAdapter = new AddColumnAdapter(mCtx,rssOptionsDta);
			((AddColumnViewHolder)holder).addGrid.setAdapter(addColumnAdapter);
			((AddColumnViewHolder)holder).addGrid.setOnItemClickListener((parent, view, position1, id) -> {
			});
		}

	}

	/**
	 * Holds the drag row's title, edit and complete buttons and the sortable grid.
	 */
	class CanDragViewHolder extends RecyclerView.ViewHolder{
		TextView newsTitle;
		SkinCornerTextView edit;
		SkinCornerTextView complete;
		DragSortGenGridView dragGrid;
		TextView remind;
		CanDragViewHolder(View view){
			super(view);
			newsTitle = (TextView) view.findViewById(R.id.news_title);
			edit = (SkinCornerTextView) view.findViewById(R.id.edit);
			complete = (SkinCornerTextView) view.findViewById(R.id.edit_complete);
			dragGrid = (DragSortGenGridView) view.findViewById(R.id.drag_grid);
			remind = (TextView) view.findViewById(R.id.remind);
		}
	}
	class AddColumnViewHolder extends RecyclerView.ViewHolder{
		TextView newsTitleAdd;
		TextView remindAdd;
		GridView addGrid;
		AddColumnViewHolder(View view){
			super(view);
			newsTitleAdd = (TextView) view.findViewById(R.id.news_title_add);
			addGrid = (GridView) view.findViewById(R.id.add_grid);
			remindAdd = (TextView) view.findViewById(R.id.remind_add);
		}
	}
	class AddNewsColumnViewHolder extends RecyclerView.ViewHolder{
		TextView newsTitleAdd;
		TextView remindAdd;
		RecyclerView sites;
		AddNewsColumnViewHolder(View view){
			super(view);
			newsTitleAdd = (TextView) view.findViewById(R.id.news_title_add);
			sites = (RecyclerView) view.findViewById(R.id.site_columns);
			remindAdd = (TextView) view.findViewById(R.id.remind_add);
		}
	}

	/**
	 * Passes drag events from the grid to the adapter and to the shared list.
	 */
	class SpecialOnReorderListener implements DragSortGenGridView.OnReorderingListener{
		private CanDragColumnAdapter adapter;
		private List<NavigationRss> navigationRssData;
		public SpecialOnReorderListener(CanDragColumnAdapter adapter, List<NavigationRss> navigationRssData){
			this.adapter = adapter;
			this.navigationRssData = navigationRssData;
		}
		@Override
		public void onReordering(int fromPosition, int toPosition) {
			// Marks the column set as changed for NewsFragment before the new order is applied.
			NewsFragment.RssColumnEdited=true;
			// Moves the dragged cell in the adapter's list, which here is the same object as
			// navigationRssData, then hands that list in its new order to ReorderUtil.
			adapter.reorder(fromPosition, toPosition);
			//重新排序
			ReorderUtil.getInstance().reorderNew(navigationRssData);
		}
	}
}
