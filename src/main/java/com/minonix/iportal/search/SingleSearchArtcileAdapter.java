/*
 * Binds the articles found by a search to rows with a title and a line for source and date. The
 * list holds Object elements, and each one is cast to Article when it is bound. The keyword and
 * the date pattern both come from each article, so the highlight and the date format can differ
 * from row to row. The layout's comment counter is always hidden.
 */
package com.minonix.iportal.search;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * All articles found by a search within articles, page after page: the title with the searched
 * keyword in red, and "来自 <from>  <date>" in the article's date format ("none" hides the date).
 */
public class SingleSearchArtcileAdapter extends RecyclerView.Adapter<SingleSearchArtcileAdapter.ArticleHolder> {
    private final Context context;
    private final List<Object> articles;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public SingleSearchArtcileAdapter(Context context, List<Object> articles) {
        this.context = context;
        this.articles = articles;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public ArticleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ArticleHolder(LayoutInflater.from(context).inflate(R.layout.search_article_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ArticleHolder holder, int position) {
        Article article = (Article) articles.get(position);
        // The highlight uses the article's own keyword, not one set on the adapter.
        holder.title.setText(SingleSearchContactAdapter.highlight(article.getTitle(), article.getKeyword()));
        String format = article.getDateFormat();
        // A missing or empty pattern falls back to yyyy-MM-dd.
        if (format == null || format.length() == 0) {
            format = "yyyy-MM-dd";
        }
        StringBuilder line = new StringBuilder();
        // The source prefix is added only when a source is present.
        if (article.getFrom() != null && article.getFrom().length() > 0) {
            line.append("来自  ").append(article.getFrom()).append("  ");
        }
        // The pattern value "none" leaves the date out.
        if (!format.equals("none")) {
            // A new formatter is built on every bind, using the device's default locale and time
            // zone. The timestamp is read as milliseconds since the epoch.
            line.append(new SimpleDateFormat(format).format(new Date(article.getPublishTimestamp())));
        }
        // trim removes the trailing spaces left after the source when no date follows. With no
        // source and the pattern "none", the line is empty.
        holder.content.setText(line.toString().trim());
        holder.commentCount.setVisibility(View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return articles == null ? 0 : articles.size();
    }

    static class ArticleHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView content;
        final TextView commentCount;

        ArticleHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            content = itemView.findViewById(R.id.content);
            commentCount = itemView.findViewById(R.id.commentcount);
        }
    }
}
