/*
 * Feeds article slides to a ViewPager. Each page inflates a layout showing the article's title and
 * its first icon, and tapping a page opens ArticleDetailActivity with the article's id, site, URL,
 * title and comment settings. The icon URL is handled three ways: empty or null shows only the
 * placeholder, absolute http(s) is loaded after unescaping "&amp;", and anything else is prefixed
 * with URL_MAKE_SERVER. Pages are added to and removed from the pager directly. getItemPosition
 * returns POSITION_NONE so a data change rebuilds every page.
 */
package com.minonix.iportal.mine;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.util.Urls;

import java.util.ArrayList;
import java.util.List;

public class ImageIndicatorApapter  extends PagerAdapter {
    private Context mCtx;
    /**
     * The initial empty list is replaced in the constructor by the caller's list, which is kept by
     * reference.
     */
    private List<Article> articles = new ArrayList<Article>();

    private LayoutInflater inflater;

    public ImageIndicatorApapter(Context mCtx, List<Article> articles) {
        this.mCtx = mCtx;
        inflater = LayoutInflater.from(mCtx);
        this.articles = articles;
    }

    @Override
    public int getCount() {

        return articles.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {

        // Each page's key object is its own view, so matching is an identity comparison.
        return view == (View)o;
    }

    @Override
    public Object instantiateItem(View viewGroup, int i) {
        View itemView = inflater
                .inflate( R.layout.item_index_all_photo, null);
        ImageView index_all_photo_id =(ImageView)itemView.findViewById(R.id.index_all_photo_id);
        TextView index_all_photo_title=(TextView)itemView.findViewById(R.id.index_all_photo_title);
        final Article article = articles.get(i);
        index_all_photo_title.setText(article.getTitle());

        //显示第一个图片
        String IconPicUrl="";
        // Only the first icon is used. An article with no icons keeps the empty string and falls
        // to the placeholder branch.
        if (article.getIconUrlList().size()>0){
            IconPicUrl=(String) article.getIconUrlList().get(0);
        }
        // A null first entry is treated the same as an empty one.
        if (IconPicUrl == null || IconPicUrl.length() == 0) {
            Glide.with(mCtx).load("")
                    .placeholder(R.drawable.imgload_news).into(index_all_photo_id);
        } else if (IconPicUrl.startsWith("http://") || IconPicUrl.startsWith("https://")) {
            // Turns HTML-escaped "&amp;" back into "&" so query parameters in absolute URLs
            // survive.
            String newUrl = IconPicUrl.replaceAll("&amp;", "&");
            Glide.with(mCtx).load(newUrl)
                    .placeholder(R.drawable.imgload_news).into(index_all_photo_id);
        } else {
            // A relative path is joined to the server base. For example, "/img/a.jpg" becomes
            // URL_MAKE_SERVER followed by "/img/a.jpg".
            Glide.with(mCtx)
                    .load(Urls.URL_MAKE_SERVER + IconPicUrl)
                    .placeholder(R.drawable.imgload_news)
                    .into(index_all_photo_id);
        }

        ((ViewPager)viewGroup).addView(itemView);
        // The listener captures this page's article, so each page opens its own detail screen.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mCtx, ArticleDetailActivity.class);
                intent.putExtra("articleId", article.getId());
                intent.putExtra("siteId", article.getSiteId());
                intent.putExtra("articleUrl", article.getArticleUrl());
                intent.putExtra("articleTitle", article.getTitle());
                intent.putExtra("commentNeedConfirm", article.getCommentNeedConfirm());
                intent.putExtra("commentState", article.getCommentState());
                mCtx.startActivity(intent);
            }
        });
        return itemView;
    }
    /**
     * Removes exactly the view that instantiateItem added and returned for this position.
     */
    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager discard and re-create every page on notifyDataSetChanged,
        // so list changes always show.
        return POSITION_NONE;
    }

}
