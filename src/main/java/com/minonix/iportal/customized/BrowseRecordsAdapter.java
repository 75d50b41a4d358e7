/*
 * Binds a list of browse records to rows that show each record's title and last visit time. The
 * list reference comes from the caller and is not copied, so the caller's additions show up after
 * it notifies the adapter. A tap on a row passes that row's record to the registered click
 * listener.
 */
package com.minonix.iportal.customized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.BrowseRecordBean;

import java.util.List;

public class BrowseRecordsAdapter extends RecyclerView.Adapter<BrowseRecordsAdapter.BrowseRecordsHolder> {

    public interface OnItemClickListener {
        void onItemClickListener(BrowseRecordBean bean);
    }

    /**
     * Must be set before any row is tapped, because the click handler calls it with no null check.
     */
    public OnItemClickListener mOnItemClickListener;

    public void setmOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    private Context mCtx;
    private List<BrowseRecordBean> beans;

    public BrowseRecordsAdapter(Context ctx, List<BrowseRecordBean> list) {
        this.mCtx = ctx;
        this.beans = list;

    }

    @NonNull
    @Override
    public BrowseRecordsHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false, because RecyclerView attaches the row view itself.
        return new BrowseRecordsHolder(LayoutInflater.from(mCtx).inflate(R.layout.item_browse_records_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull BrowseRecordsHolder holder, int position) {
        BrowseRecordBean bean = beans.get(position);
        holder.mBrowseRecordTitleTv.setText(bean.getTitle());
        holder.mBrowseRecordTimeTv.setText("最近浏览时间：" + bean.getLastVisitTime());
        // The click handler is reassigned on every bind, so a recycled view always reports the
        // record now bound to it.
        holder.itemView.setOnClickListener(v -> mOnItemClickListener.onItemClickListener(bean));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return beans == null ? 0 : beans.size();
    }

    class BrowseRecordsHolder extends RecyclerView.ViewHolder {

        private TextView mBrowseRecordTitleTv, mBrowseRecordTimeTv;

        public BrowseRecordsHolder(@NonNull View view) {
            super(view);
            mBrowseRecordTitleTv = (TextView) view.findViewById(R.id.browse_record_title_tv);
            mBrowseRecordTimeTv = (TextView) view.findViewById(R.id.browse_record_time_tv);
        }

    }

}
