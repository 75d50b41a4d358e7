/*
 * Feeds a sectioned RecyclerView from a list of AppCategory objects: each category is one section,
 * its name is the header and its childrenApps are the items. Only the last section has a footer.
 * The caller's list is held by reference and never copied, so the owner must call a notify method
 * after changing it. Taps on items go to the OnItemClickCallBack set through
 * setOnItemClickCallBack.
 */
package com.minonix.iportal.customized;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.AppCategory;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.view.sectionedrv.SectionedRecyclerViewAdapter;

import java.util.List;

public class SeuAppSectionedAdapter extends SectionedRecyclerViewAdapter<SeuAppSectionedAdapter.CountHeaderViewHolder, SeuAppSectionedAdapter.CountItemViewHolder, SeuAppSectionedAdapter.CountFooterViewHolder> {
    private List<AppCategory> appCategoryData;
    protected Context context;
    public OnItemClickCallBack onItemClickCallBack;

    public SeuAppSectionedAdapter(Context context, List<AppCategory> appCategoryData) {
        this.context = context;
        this.appCategoryData = appCategoryData;
    }

    @Override
    protected int getItemCountForSection(int section) {
        // A category whose childrenApps is still null counts as zero items, so it shows only its
        // header.
        return (appCategoryData.get(section).getChildrenApps() == null) ? 0 :
                appCategoryData.get(section).getChildrenApps().size();
    }

    @Override
    protected int getSectionCount() {
        // A null list yields no sections, and nothing else in the adapter is then read.
        return (appCategoryData == null) ? 0 : appCategoryData.size();
    }

    /**
     * With three categories, only section 2 gets a footer.
     */
    @Override
    protected boolean hasFooterInSection(final int section) {
        //只有最后一个分类有footer
        return section == (appCategoryData.size() - 1);
    }

    @Override
    protected CountHeaderViewHolder onCreateSectionHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutInflater().inflate(R.layout.layout_seu_app_sectioned_title, parent, false);
        return new CountHeaderViewHolder(view);
    }

    @Override
    protected CountFooterViewHolder onCreateSectionFooterViewHolder(ViewGroup parent, int viewType) {
        // The footer reuses the section-title layout, and its binder sets nothing, so it shows the
        // layout exactly as inflated.
        View view = getLayoutInflater().inflate(R.layout.layout_seu_app_sectioned_title, parent, false);
        return new CountFooterViewHolder(view);
    }

    @Override
    protected CountItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = getLayoutInflater().inflate(R.layout.layout_seu_app_sectioned_item, parent, false);
        return new CountItemViewHolder(view);
    }

    @Override
    protected void onBindSectionHeaderViewHolder(CountHeaderViewHolder holder, int section) {
        AppCategory appCategory = appCategoryData.get(section);
        holder.render(appCategory.getName());
    }

    @Override
    protected void onBindSectionFooterViewHolder(CountFooterViewHolder holder, int section) {
    }

    @Override
    protected void onBindItemViewHolder(CountItemViewHolder holder, int section, int position) {
        // position is the index within the section's childrenApps, not within the whole list.
        CacheApp app = appCategoryData.get(section).getChildrenApps().get(position);
        holder.render(app);
    }

    protected LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(context);
    }

    class CountItemViewHolder extends RecyclerView.ViewHolder {
        private ImageView mAppIconIv, mAppIsTest;
        private TextView mAppNameTv;

        public CountItemViewHolder(View itemView) {
            super(itemView);
            mAppIconIv = itemView.findViewById(R.id.app_iv);
            mAppIsTest = itemView.findViewById(R.id.test_app_iv);
            mAppNameTv = itemView.findViewById(R.id.seu_app_name_tv);

        }

        public void render(CacheApp app) {
            // A null or empty icon URL shows the default background icon.
            if ((app.getIconUrl() != null) && (app.getIconUrl().length() != 0)) {
                // Only http and https URLs are loaded; any other non-empty value loads nothing and
                // leaves the ImageView as it was.
                if (app.getIconUrl().startsWith("http://") || app.getIconUrl().startsWith("https://")) {
                    Glide.with(context).load(app.getIconUrl()).placeholder(R.drawable.app_icon_bg).into(mAppIconIv);
                }
            } else {
                Glide.with(context).load(R.drawable.app_icon_bg).into(mAppIconIv);
            }
            // 设置显示应用为测试应用
            if (app.isTest() || app.getTestVersion().length() > 3) {
                // The badge shows when the app is flagged as a test app or its testVersion text is
                // longer than three characters, so an empty object {} (two characters) does not
                // count.
                mAppIsTest.setVisibility(View.VISIBLE);
            } else {
                mAppIsTest.setVisibility(View.GONE);
            }
            mAppNameTv.setText(app.getAppName());
            // The listener is set again on every bind, so a recycled row always reports the app it
            // currently shows.
            itemView.setOnClickListener(v -> onItemClickCallBack.onItemClickCallBack(app));
        }
    }

    class CountFooterViewHolder extends RecyclerView.ViewHolder {

        public CountFooterViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * The text passed in is not used.
         */
        public void render(String appName) {
        }
    }

    class CountHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView mAppCategoryTitleTv;
        public CountHeaderViewHolder(View itemView) {
            super(itemView);
            mAppCategoryTitleTv = itemView.findViewById(R.id.app_category_title_tv);
        }

        /**
         * Called with the category name by onBindSectionHeaderViewHolder.
         */
        public void render(String appName) {
            mAppCategoryTitleTv.setText(appName);
        }
    }

    /**
     * 应用回调

     */
    public interface OnItemClickCallBack {
        void onItemClickCallBack(CacheApp app);
    }

    /**
     * Must be set before any item is tapped, because the row listener calls it directly.
     */
    public void setOnItemClickCallBack(OnItemClickCallBack onItemClickCallBack){
        this.onItemClickCallBack = onItemClickCallBack;
    }
}
