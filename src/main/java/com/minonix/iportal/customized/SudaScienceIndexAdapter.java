/*
 * Shows a science column as a RecyclerView that mixes a picture-carousel header with article rows.
 * getItemViewType picks the layout from each item. Anything that is not a ScienceArticle becomes
 * the carousel, an article with icon URLs gets the one-photo row, and an article without them gets
 * the text-only row. onBindViewHolder fills the carousel by parsing the item's text into articles
 * tagged with this column's siteId and columnId, and fills article rows from the article's fields.
 * Taps on any row go to one listener as a position in the same data list.
 */
package com.minonix.iportal.customized;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.db.news.ScienceArticle;
import com.minonix.iportal.news.adapter.ImageIndicatorAdapter;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.NewsViewPager;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The article list of a science column. A String item is the column's top pictures (a JSON
 * array, shown as a carousel); the ScienceArticle items are rows with a picture when they have
 * one, with their summary and visit count. A tap reports the item's position.
 */
public class SudaScienceIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClickListener(int position);
    }

    /**
     * View types; TYPE_TOP is also the fallback for any item that is not a ScienceArticle.
     */
    private static final int TYPE_TOP = 0;
    private static final int TYPE_ICON = 1;
    private static final int TYPE_TEXT = 2;

    private final SudyActivity mCtx;
    /**
     * The caller's list, read but never changed here; the caller must change it and then call a
     * notify method.
     */
    private final List<Object> mData;
    private final long siteId;
    private final long columnId;
    private OnItemClickListener onItemClickListener;

    public SudaScienceIndexAdapter(SudyActivity ctx, List<Object> data, long siteId, long columnId) {
        mCtx = ctx;
        mData = data;
        this.siteId = siteId;
        this.columnId = columnId;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = mData.get(position);
        // The carousel item is expected to be a String. Any other non-article type also lands here
        // and is later parsed from its toString.
        if (!(item instanceof ScienceArticle)) {
            return TYPE_TOP;
        }
        // Articles with an empty icon list get the text-only layout.
        return ((ScienceArticle) item).getIconUrlList().isEmpty() ? TYPE_TEXT : TYPE_ICON;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        if (viewType == TYPE_TOP) {
            return new TopHolder(inflater.inflate(R.layout.fragment_imageindicator, parent, false));
        }
        return new ArticleHolder(inflater.inflate(viewType == TYPE_ICON ? R.layout.item_science_one_photo
                : R.layout.item_science_nophoto, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The position is read at tap time, so a row that moved since binding still reports where
        // it is now.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClickListener(holder.getAdapterPosition());
            }
        });
        if (holder instanceof TopHolder) {
            TopHolder top = (TopHolder) holder;
            // A new carousel adapter is built on each bind. If the text is not a valid array,
            // topArticles returns an empty or partial list, and the carousel shows only what
            // parsed.
            top.pager.setAdapter(new ImageIndicatorAdapter(mCtx, topArticles(mData.get(position).toString())));
            // The indicator is reattached at page 0, so rebinding the header resets the carousel
            // to its first picture.
            top.indicator.setViewPager(top.pager, 0);
            return;
        }
        ArticleHolder row = (ArticleHolder) holder;
        ScienceArticle article = (ScienceArticle) mData.get(position);
        // The title passes through SeuMobileUtil.handleTitle with 30 before display.
        row.title.setText(SeuMobileUtil.handleTitle(30, article.getTitle()));
        row.from.setText(fromLine(article));
        String content = article.getContent();
        // A null or empty summary hides the content line instead of leaving a blank gap.
        row.content.setVisibility(content != null && content.length() > 0 ? View.VISIBLE : View.GONE);
        row.content.setText(content);
        // Shown as the count followed by the viewer suffix, e.g. 12 gives "12人浏览".
        row.visitCount.setText(article.getVisitCount() + "人浏览");
        // Only a layout that contains the icon view gets a picture, and only the first URL of the
        // list is used.
        if (row.icon != null) {
            String iconUrl = article.getIconUrlList().get(0);
            // Relative paths are joined to the server base, e.g. "/img/a.jpg" becomes
            // Urls.URL_MAKE_SERVER + "/img/a.jpg"; full http or https URLs are used as they are.
            if (!iconUrl.startsWith("http://") && !iconUrl.startsWith("https://")) {
                iconUrl = Urls.URL_MAKE_SERVER + iconUrl;
            }
            Glide.with(mCtx).load(iconUrl).placeholder(R.drawable.imgload_news).into(row.icon);
        }
    }

    /** "来自  <from>  <date>"; the date format "none" leaves the date out. */
    private static String fromLine(ScienceArticle article) {
        String dateFormat = article.getDateFormat();
        if (dateFormat == null || dateFormat.length() == 0) {
            // With no format given, the pattern yyyy-MM-dd is used.
            dateFormat = "yyyy-MM-dd";
        }
        // The timestamp is read as milliseconds by Date. The value "none" yields an empty date, so
        // with the source "A" the result is "来自  A  " with its trailing spaces kept.
        String date = dateFormat.equals("none") ? "" : new SimpleDateFormat(dateFormat).format(new Date(article.getPublishTimestamp()));
        if (article.getFrom() != null && article.getFrom().length() > 0) {
            return "来自  " + article.getFrom() + "  " + date;
        }
        // Without a source the result is the date alone, which is empty when the format is "none".
        return date;
    }

    /** The top pictures as articles of this column, opened like the news carousel's. */
    private List<Article> topArticles(String json) {
        // Articles built before a parse error are kept and returned, because the catch only logs;
        // an error on the second element leaves a one-item list.
        List<Article> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                Article article = new Article();
                // The id arrives as text and is parsed to a long; a non-numeric id throws and ends
                // parsing at this element.
                article.setId(Long.parseLong(o.getString("id")));
                // getString throws on a missing id, articleUrl, title or iconUrls and ends the
                // loop. from, commentState and isNeedConfirm fall back to empty or 0 through opt,
                // and the title is trimmed.
                article.setArticleUrl(o.getString("articleUrl"));
                article.setTitle(o.getString("title").trim());
                article.setFrom(o.optString("from"));
                // siteId and columnId are not in the JSON; every top article takes this column's
                // ids.
                article.setSiteId(siteId);
                article.setColumnId(columnId);
                article.setCommentState(o.optInt("commentState"));
                article.setCommentNeedConfirm(o.optInt("isNeedConfirm"));
                // iconUrls is itself a string holding a JSON array, so it is parsed a second time,
                // and each element is added as text.
                JSONArray icons = new JSONArray(o.getString("iconUrls"));
                for (int j = 0; j < icons.length(); j++) {
                    article.getIconUrlList().add(icons.get(j).toString());
                }
                list.add(article);
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        return list;
    }

    static class TopHolder extends RecyclerView.ViewHolder {
        NewsViewPager pager;
        CirclePageIndicator indicator;

        TopHolder(View itemView) {
            super(itemView);
            pager = itemView.findViewById(R.id.imageview_pager_news);
            indicator = itemView.findViewById(R.id.imageview_indicator_news);
        }
    }

    /**
     * Shared by both article layouts; icon stays null when the inflated layout lacks the icon
     * view.
     */
    static class ArticleHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView from;
        TextView content;
        TextView visitCount;
        ImageView icon;

        ArticleHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.science_title_tv);
            from = itemView.findViewById(R.id.science_from_tv);
            content = itemView.findViewById(R.id.content);
            visitCount = itemView.findViewById(R.id.visit_count_tv);
            icon = itemView.findViewById(R.id.science_icon_iv);
        }
    }
}
