/*
 * Shows article search results as a short RecyclerView section: a header row, at most three
 * article rows and, when more than two articles exist, a footer row. getItemCount and
 * getItemViewType both cap the content at three items, onCreateViewHolder inflates one layout per
 * view type, and onBindViewHolder turns a row position into a dataList index by subtracting
 * mHeaderCount. Each article bind stores that article's keyword in keyWord. changeTextColor then
 * reads keyWord to colour the match in the title red. A footer click sends keyWord and the whole
 * list to SingleSearchActivity.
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

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.util.SkxDrawableHelper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import skin.support.content.res.SkinCompatResources;

public class SearchArticleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the results; onBindViewHolder casts each content element to Article, so elements of
     * any other type fail at bind time.
     */
    private List<Object> dataList;
    private LayoutInflater inflater;
    private Context context;
    /**
     * With one header, adapter position 0 is the header and a content row's list index is its
     * position minus 1.
     */
    private int mHeaderCount = 1;//头部View个数
    private int mBottomCount = 1;//底部View个数
    public static final int ITEM_TYPE_HEADER = 0;
    public static final int ITEM_TYPE_CONTENT = 1;
    public static final int ITEM_TYPE_BOTTOM = 2;
    public OnItemClickListener mOnItemClickListener;
    /**
     * Overwritten on every content bind, so it holds the keyword of the most recently bound
     * article when a title is coloured or the footer is tapped.
     */
    private String keyWord;

    public interface OnItemClickListener {
        void mOnItemClickListener(int position);
    }

    public SearchArticleAdapter(Context context, List<Object> dataList) {
        this.context = context;
        this.dataList = dataList;
        inflater = LayoutInflater.from(context);
    }

    public void setOnItemClickListener(OnItemClickListener mOnItemClickListener) {
        this.mOnItemClickListener = mOnItemClickListener;
    }

    //判断当前item是否是HeadView
    public boolean isHeaderView(int position) {
        return mHeaderCount != 0 && position < mHeaderCount;
    }

    //判断当前item是否是FooterView
    public boolean isBottomView(int position) {
        // Measures against the full dataList size rather than the three-row cap used by
        // getItemViewType and getItemCount.
        return mBottomCount != 0 && position >= (mHeaderCount + dataList.size());
    }

    @Override
    public int getItemViewType(int position) {
        int itemCount;
        // Content rows are capped at three, so with five articles position 4 is the first at or
        // past 1 + 3 and becomes the footer.
        if (dataList.size() > 2) {
            itemCount = 3;
        } else {
            itemCount = dataList.size();
        }

        if (mHeaderCount != 0 && position < mHeaderCount) {
            return ITEM_TYPE_HEADER;
        } else if (mBottomCount != 0 && position >= (mHeaderCount + itemCount)) {
            return ITEM_TYPE_BOTTOM;
        }
        return ITEM_TYPE_CONTENT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_HEADER) {
            return new ArticleHeaderHolder(inflater.inflate(R.layout.index_search_header, parent, false));
        }

        if (viewType == ITEM_TYPE_BOTTOM) {
            return new ArticleFooterHolder(inflater.inflate(R.layout.index_search_footer, parent, false));
        }

        return new ArticleHolder(inflater.inflate(R.layout.search_article_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof ArticleHolder) {
            // Position 1 maps to dataList index 0 because the header takes position 0.
            Article article = (Article) dataList.get(position - mHeaderCount);
            String dateFormatString = article.getDateFormat();
            String title = article.getTitle();
            keyWord = article.getKeyword();
            String bString = "";

            // A missing or empty pattern falls back to year-month-day.
            if (dateFormatString == null || dateFormatString.length() == 0) {
                dateFormatString = "yyyy-MM-dd";
            }

            // The literal "none" drops the date, leaving only the source prefix or an empty
            // string.
            if (!dateFormatString.equals("none")) {
                SimpleDateFormat bartDateFormat = new SimpleDateFormat(dateFormatString);
                Date date = new Date();
                // The publish timestamp is taken as milliseconds, which is what Date.setTime
                // expects.
                date.setTime(article.getPublishTimestamp());
                if (article.getFrom() == null || article.getFrom().equals("")) {
                    bString = bartDateFormat.format(date);
                } else {
                    String from = "来自  " + article.getFrom() + "  ";
                    bString = from + bartDateFormat.format(date);
                }
            } else {
                if (article.getFrom() == null || article.getFrom().equals("")) {
                    bString = "";
                } else {
                    String from = "来自  " + article.getFrom() + "  ";
                    bString = from;
                }
            }

            ((ArticleHolder) holder).artTitle.setText(changeTextColor(title));
            ((ArticleHolder) holder).itemView.setOnClickListener(v -> mOnItemClickListener.mOnItemClickListener(position - mHeaderCount));
            ((ArticleHolder) holder).artContent.setText(bString);
            ((ArticleHolder) holder).timeTv.setText(String.valueOf(article.getCommentCount()));
            ((ArticleHolder) holder).timeTv.setVisibility(View.GONE);
        } else if (holder instanceof ArticleHeaderHolder) {
            ((ArticleHeaderHolder) holder).categoryTv.setText("相关文章");
        }else if (holder instanceof ArticleFooterHolder) {
            ((ArticleFooterHolder) holder).footerCategoryTv.setText("查看更多文章");
        }
    }

    @Override
    public int getItemCount() {
        int len;
        // A null or empty list yields no rows at all, not even the header.
        if (dataList != null && dataList.size() != 0) {
            if (dataList.size() > 2) {
                // More than two items gives three content rows plus header and footer, so ten
                // articles still produce 5 rows.
                len = 3 + mHeaderCount + mBottomCount;
            } else {
                // Two or fewer items give only the header and those items, with no footer.
                len = dataList.size() + mHeaderCount;
            }
        } else {
            len = 0;
        }
        return len;
    }

    /**
     * 标题article
     */
    class ArticleHolder extends RecyclerView.ViewHolder {
        private final TextView artTitle;
        private final TextView artContent;
        private final TextView timeTv;

        public ArticleHolder(@NonNull View itemView) {
            super(itemView);
            artTitle = itemView.findViewById(R.id.title);
            artContent = itemView.findViewById(R.id.content);
            timeTv = itemView.findViewById(R.id.commentcount);
        }
    }

    /**
     * 头部标题view
     */
    class ArticleHeaderHolder extends RecyclerView.ViewHolder {
        private final TextView categoryTv;

        public ArticleHeaderHolder(View itemView) {
            super(itemView);
            categoryTv = itemView.findViewById(R.id.title_text);
        }
    }

    /**
     * 底部view
     */
    class ArticleFooterHolder extends RecyclerView.ViewHolder {
        private ImageView searchIv;
        private TextView footerCategoryTv;

        /**
         * The icon is tinted with the current skin's primary colour each time a footer holder is
         * created.
         */
        private Drawable search = SkxDrawableHelper.tintDrawable(ContextCompat.getDrawable(context, R.drawable.search_gray), SkinCompatResources.getColor(context, R.color.primaryColor));

        public ArticleFooterHolder(View itemView) {
            super(itemView);
            footerCategoryTv = itemView.findViewById(R.id.title_footer);
            searchIv = itemView.findViewById(R.id.tag);
            searchIv.setImageDrawable(search);
            // Opens the full search screen with category "2" and the entire dataList; the list's
            // runtime type must be Serializable for the cast to succeed.
            itemView.setOnClickListener(view -> {
                Intent intent = new Intent(context, SingleSearchActivity.class);
                intent.putExtra("key", keyWord);
                intent.putExtra("data", (Serializable) dataList);
                intent.putExtra("category", "2");
                context.startActivity(intent);
            });
        }
    }

    /**
     * 变色处理
     **/
    private SpannableStringBuilder changeTextColor(String content) {
        //记录关键词的开始下标
        int start = content.indexOf(keyWord);
        int end;
        // When the keyword is not found, the span is zero-length at index 0, so the title shows
        // uncoloured.
        if (start == -1) {
            start = 0;
            end = 0;
        } else {
            end = start + keyWord.length();
        }

        // SPAN_EXCLUSIVE_INCLUSIVE, set below, also colours text inserted right after the match,
        // but not text inserted before it.
        SpannableStringBuilder style = new SpannableStringBuilder(content);
        //红色字体
        style.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return style;
    }
}
