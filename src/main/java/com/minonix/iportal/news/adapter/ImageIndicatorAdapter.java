/*
 * Supplies ViewPager pages, one per article in the list, each showing the article's title and its
 * first icon image loaded with Glide. Each page is inflated fresh in instantiateItem, added to the
 * pager, and removed again in destroyItem. The page view itself is the key object the pager
 * tracks. Tapping a page opens ArticleDetailActivity with the article's fields as extras.
 */
package com.minonix.iportal.news.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.minonix.iportal.R;
import com.minonix.iportal.db.news.Article;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.util.Urls;

import java.util.List;

public class ImageIndicatorAdapter extends PagerAdapter {
	private Context mCtx;
	/**
	 * Kept as passed, not copied, so changes to the caller's list show up in getCount.
	 */
	private List<Article> articles;
	private LayoutInflater inflater;

	public ImageIndicatorAdapter(Context ctx, List<Article> articles) {
		mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.articles = articles;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Holds because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(View container, int position) {
		View itemView = inflater.inflate(R.layout.item_index_all_photo, null);
		ImageView imageView = itemView.findViewById(R.id.index_all_photo_id);
		TextView tv = itemView.findViewById(R.id.index_all_photo_title);

		// Final so the click listener below can capture it.
		final Article article = articles.get(position);
		String iconUrl = article.getTitle();
		tv.setText(iconUrl);
		iconUrl = "";
		// An empty icon list leaves iconUrl as "", so only the placeholder shows.
		if (article.getIconUrlList().size() > 0) {
			iconUrl = article.getIconUrlList().get(0);
		}
		if (iconUrl == null || iconUrl.length() == 0) {
			Glide.with(mCtx).load(iconUrl).placeholder(R.drawable.imgload_news_big).into(imageView);
		} else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
			// Escaped ampersands in absolute URLs are turned back into "&", e.g. "a?x=1&amp;y=2"
			// becomes "a?x=1&y=2".
			String iconUrltrue = iconUrl.replaceAll("&amp;", "&");
			Glide.with(mCtx).load(iconUrltrue).placeholder(R.drawable.imgload_news_big).into(imageView);
		} else {
			// A relative path is joined to the server base, e.g. "img/a.jpg" becomes
			// URL_MAKE_SERVER + "img/a.jpg".
			Glide.with(mCtx).load(Urls.URL_MAKE_SERVER + iconUrl).placeholder(R.drawable.imgload_news_big).into(imageView);
		}
		((ViewPager) container).addView(itemView);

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

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// With POSITION_NONE, notifyDataSetChanged makes the pager destroy and rebuild every page,
		// not just changed ones.
		return PagerAdapter.POSITION_NONE;
	}
}
