/*
 * Shows the app section of the search results. It has a header row titled 应用, at most three
 * matched apps, and a footer only when more than two apps matched. The footer opens
 * SingleSearchActivity with the full list. App names show the first occurrence of the keyword in
 * red, and apps whose ids appear in a stored comma-separated list show a new-app dot. Taps on app
 * rows go to the registered OnItemClickListener with the item's index in the data list, not its
 * adapter position. setKeyWord must be called before rows are bound, because name highlighting
 * searches for the keyword.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.app.CacheApp;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.util.List;

import skin.support.content.res.SkinCompatResources;

/**
 * @Deacription 最外层显示的应用
 **/
public class SearchAppAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Held as Objects; content rows cast each element to CacheApp, and the footer passes the whole
     * list on as Serializable.
     */
    private List<Object> appDatas;

    private LayoutInflater inflater;
    // 关键词
    private String keyWord;
    /**
     * Rebuilt on every bind from preferences, wrapped in commas for whole-id matching.
     */
    private String appIds;
    //头部视图为1，尾部为1个,内容为全部数目
    private int mHeaderCount = 1;
    private int mBottomCount = 1;


    //item类型
    public static final int ITEM_TYPE_HEADER = 0;  //列表页头部
    public static final int ITEM_TYPE_CONTENT = 1; //列表页内容
    public static final int ITEM_TYPE_BOTTOM = 2;  //列表页尾部
    public OnItemClickListener mOnItemClickListener;

    public SearchAppAdapter(Context context, List<Object> appDatas) {
        this.context = context;
        this.appDatas = appDatas;
        this.inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    /**
     * 判断当前item是哪种类型
     */
    @Override
    public int getItemViewType(int position) {
        // With 5 apps, count is 3: position 0 is the header, positions 1 to 3 are content and
        // position 4 is the footer. With 2 apps, count is 2 and getItemCount is 3, so positions
        // stop at 2 and no footer is ever asked for.
        int count = appDatas.size() > 2 ? 3 : appDatas.size();
        if (mHeaderCount != 0 && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        } else if (mBottomCount != 0 && position >= mHeaderCount + count) {
            return ITEM_TYPE_BOTTOM;
        } else {
            return ITEM_TYPE_CONTENT;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            return new AppHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
        } else if (viewType == ITEM_TYPE_BOTTOM) {
            return new AppFooterHolder(inflater.inflate(R.layout.index_search_footer, parent, false));
        } else {
            return new AppHolder(inflater.inflate(R.layout.search_app_item_layout, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Commas on both ends make the match whole-id only. For a stored "12,7" the string becomes
        // ",12,7,"; id 2 searches for ",2,", which is not found, although a plain "2" would match
        // inside "12".
        appIds = "," + PreferenceUtil.getInstance(context).queryPersistSysString("NEW_APPS_IDS") + ",";
        if (holder instanceof AppHolder) {
            // Subtracts the header row to get the index into appDatas.
            CacheApp app = (CacheApp) appDatas.get(position - mHeaderCount);
            if (appIds.indexOf("," + app.getAppId() + ",") != -1) {
                //新应用显示圆点
                ((AppHolder) holder).appNewsTag.setVisibility(View.VISIBLE);
            } else {
                ((AppHolder) holder).appNewsTag.setVisibility(View.GONE);
            }

            String iconPath = app.getIconUrl();
            if (((AppHolder) holder).appIv != null) {
                // An empty path shows only the placeholder; only absolute http or https paths are
                // loaded.
                if (iconPath == null || iconPath.length() == 0) {
                    Glide.with(context).load("").placeholder(R.drawable.app_icon_bg).into(((AppHolder) holder).appIv);
                } else if (iconPath.startsWith("http://") || iconPath.startsWith("https://")) {
                    Glide.with(context).load(iconPath).placeholder(R.drawable.app_icon_bg).into(((AppHolder) holder).appIv);
                }
            }

            if (((AppHolder) holder).appName != null) {
                ((AppHolder) holder).appName.setText(changeTextColor(app.getAppName()));
            }

            // the test tag shows for a test app only
            ((AppHolder) holder).testAppTag.setVisibility(app.isTest() ? View.VISIBLE : View.GONE);

            ((AppHolder) holder).itemView.setOnClickListener(view -> {
                // Passes the data index computed from the position captured at bind time.
                mOnItemClickListener.mOnItemClickListener(position - mHeaderCount);
            });
        } else if (holder instanceof AppHeaderHolder) {
            ((AppHeaderHolder) holder).categoryTv.setText("应用");
        } else if (holder instanceof AppFooterHolder) {
            ((AppFooterHolder) holder).footerCategoryTv.setText("查看更多应用");
        }
    }

    @Override
    public int getItemCount() {
        // Empty or null data gives no rows, not even a header. For example, 5 apps give 1 + 3 + 1
        // = 5 rows, and 2 apps give 2 + 1 = 3 rows.
        return appDatas == null || appDatas.size() == 0 ? 0 : (appDatas.size() > 2 ? mHeaderCount + 3 + mBottomCount : appDatas.size() + mHeaderCount);
    }

    class AppHolder extends RecyclerView.ViewHolder {
        private final ImageView appIv;
        private final TextView appName;
        private final ImageView appNewsTag;
        private final ImageView testAppTag;

        public AppHolder(View itemView) {
            super(itemView);
            appIv = itemView.findViewById(R.id.app_iv);
            appName = itemView.findViewById(R.id.app_name);
            appNewsTag = itemView.findViewById(R.id.item_app_new);
            testAppTag = itemView.findViewById(R.id.test_signal_index);
        }
    }

    // 显示首行以及顶部分类
    class AppHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView categoryTv;

        public AppHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = itemView.findViewById(R.id.title_text);
        }
    }

    // 显示尾部按钮
    class AppFooterHolder extends RecyclerView.ViewHolder {
        private ImageView searchIv;
        private TextView footerCategoryTv;
        /**
         * The gray search icon, tinted with the current skin's primary color, is built once per
         * footer holder.
         */
        private Drawable search = SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(context, R.drawable.search_gray), SkinCompatResources.getColor(context, R.color.primaryColor));

        public AppFooterHolder(View itemView) {
            super(itemView);
            searchIv = itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            footerCategoryTv = itemView.findViewById(R.id.title_footer);
            itemView.setOnClickListener(v -> {
                // Passes the current keyword, the full unclipped app list and category "3" to the
                // single-category search screen.
                Intent intent = new Intent(context, SingleSearchActivity.class);
                intent.putExtra("key", keyWord);
                intent.putExtra("data", (Serializable) appDatas);
                intent.putExtra("category", "3");
                context.startActivity(intent);
            });
        }
    }

    /**
     * Colors the first occurrence of keyWord red. For "Mail Box" with keyword "Box", first is 5
     * and last is 8, so characters 5 to 7 turn red. With no match, or an empty keyword, the span
     * runs from 0 to 0, has zero length and colors nothing.
     */
    private SpannableStringBuilder changeTextColor(String name) {
        int first = 0;
        int last = 0;
        if (name.indexOf(keyWord) == -1) {
            first = 0;
            last = 0;
        } else {
            first = name.indexOf(keyWord);
            last = first + keyWord.length();
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(name);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        builder.setSpan(redSpan, first, last, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return builder;
    }

    /**
     * Receives the index into the data list, already adjusted for the header row.
     */
    public interface OnItemClickListener {
        void mOnItemClickListener(int position);
    }
}
