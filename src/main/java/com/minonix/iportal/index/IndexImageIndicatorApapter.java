/*
 * Supplies the pages of the home banner ViewPager, one per HomePageArticle. instantiateItem
 * inflates a layout chosen from the Urls settings, loads the article picture through Glide and
 * adds the page to the pager. It also sets a click handler: anchor and script links are ignored,
 * mailto links open a mail client, and detail articles open ArticleDetailActivity. getItemPosition
 * returns POSITION_NONE, so every page is rebuilt after notifyDataSetChanged.
 */
package com.minonix.iportal.index;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.homepage.HomePageArticle;
import com.minonix.iportal.news.ArticleDetailActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import java.util.List;

public class IndexImageIndicatorApapter extends PagerAdapter {

	private Context mCtx;

	private List<HomePageArticle> articles;

	private LayoutInflater inflater;

	/**
	 * Process-wide instance, made again for another context (a new main screen): the banner of a
	 * gone screen could neither load pictures nor start screens.
	 */
	private static IndexImageIndicatorApapter adapter;

	/**
	 * Returns the shared instance. When ctx matches the cached context, the articles argument is
	 * ignored and the old list is kept.
	 */
	public static IndexImageIndicatorApapter getInstance(Context ctx, List<HomePageArticle> articles) {
		if (adapter == null || adapter.mCtx != ctx) {
			adapter = new IndexImageIndicatorApapter(ctx, articles);
		}
		return adapter;
	}

	public IndexImageIndicatorApapter(Context ctx, List<HomePageArticle> articles) {
		super();
		this.mCtx = ctx;
		inflater = LayoutInflater.from(ctx);
		this.articles = articles;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	@Override
	@SuppressLint("InflateParams")
	public Object instantiateItem(View container, final int position) {
		View itemView;
		if (Urls.GalleryStyle == 1) {
			itemView = inflater.inflate(R.layout.item_index_all_photo_jluzh, null);

		} else {
			if (Urls.TargetType == 320)
			{
				itemView = inflater.inflate(R.layout.item_index_all_photo_jluzh2, null);
			}else{
				itemView = inflater.inflate(R.layout.item_index_all_photo, null);
			}
		}

		ImageView item = itemView.findViewById(R.id.index_all_photo_id);
		// TargetType 319 stretches the picture to fill the view; every other type crops it around
		// the center.
		if (Urls.TargetType == 319) {
			item.setScaleType(ImageView.ScaleType.FIT_XY);
		} else {
			item.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		TextView title = itemView.findViewById(R.id.index_all_photo_title);
		final HomePageArticle article = articles.get(position);
		title.setText(article.getTitle());

		if (!article.isDisplayTitle()) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
		}
		// IndexType 2 or TargetType 336 hides the title even when the article asks for it to be
		// shown.
		if (Urls.IndexType == 2 || Urls.TargetType == 336) {
			// 资讯样式2没有标题，所以不展示
			title.setVisibility(View.GONE);
		}

		String iconUrl = article.getIconUrl();
		if (iconUrl == null || iconUrl.length() == 0) {
			Glide.with(mCtx).load("").placeholder(R.drawable.imgload_news_big).into(item);
		} else if (iconUrl.startsWith("http://") || iconUrl.startsWith("https://")) {
			// Unescapes HTML entities left in the URL, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2".
			String urlReplace = iconUrl.replaceAll("&amp;", "&");
			// The cast requires mCtx to be an Activity, and the load is skipped once
			// SeuMobileUtil.isDestroy reports that activity destroyed.
			if (!SeuMobileUtil.isDestroy((Activity) mCtx)) {
				Glide.with(mCtx).load(urlReplace).placeholder(R.drawable.imgload_news_big).into(item);
			}
		} else if (iconUrl.startsWith("drawable://")) {
			Glide.with(mCtx).load(iconUrl).placeholder(R.drawable.imgload_news_big).into(item);
		} else {
			// 相对路径，拼接服务器地址
			Glide.with(mCtx).load(Urls.URL_MAKE_SERVER + iconUrl).placeholder(R.drawable.imgload_news_big).into(item);
		}

		((ViewPager) container).addView(itemView);
		// Under TargetType 317 clicks do nothing; otherwise a click first sets the persisted
		// NEED_REFRESH_INDEX flag to false.
		itemView.setOnClickListener(v -> {
			if( Urls.TargetType==317 )// 该版本焦点图不能点击
			{
				return;
			}

			// 去掉资讯的刷新机制
			PreferenceUtil.getInstance(mCtx).savePersistSys(
					"NEED_REFRESH_INDEX",
					false);

			if (article.getArticleUrl() != null) {
				// The URL is lowercased and trimmed for these prefix checks, so "
				// JavaScript:void(0)" counts as a script link; the extras below pass the
				// unmodified URL.
				String linkurl = article.getArticleUrl().toLowerCase().trim();

				if (linkurl.startsWith("#")
						|| linkurl.startsWith("javascript:")) {
					return;
				}

				// The mailto URI handed to ACTION_SENDTO is the lowercased one. If no app resolves
				// it, a toast asks the user to install a mail client.
				if (linkurl.startsWith("mailto:")) {
					Uri uri = Uri.parse(linkurl);
					Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
					if (intent.resolveActivity(mCtx.getPackageManager()) != null) {
						mCtx.startActivity(Intent.createChooser(intent,
								"Choose Email Client"));
					} else {
						ToastUtil.show("请先安装邮件客户端");
					}
					return;
				}
			}

			// Only link type 2 opens a screen: ArticleDetailActivity, with the article's ids, site
			// name, URL, title and comment settings as extras.
			if (article.getLinkType() == 1) {// 链接型文章

			} else if (article.getLinkType() == 2) {// 文章详情
				Intent intent = new Intent(mCtx, ArticleDetailActivity.class);
				intent.putExtra("articleId", article.getArticleId());
				intent.putExtra("siteId", article.getSiteId());
				intent.putExtra("siteName", article.getSiteName());
				intent.putExtra("articleUrl", article.getArticleUrl());
				intent.putExtra("articleTitle", article.getTitle());
				intent.putExtra("commentNeedConfirm",
						article.getCommentNeedConfirm());
				intent.putExtra("commentState", article.getCommentState());
				mCtx.startActivity(intent);
			} else if (article.getLinkType() == 3) {// 图片集合

			}

		});
		return itemView;
	}

	@Override
	public boolean isViewFromObject(View view, Object o) {
		// instantiateItem returns the page view itself, so an identity comparison matches each
		// page with its key.
		return view == o;
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager destroy and re-create every page on notifyDataSetChanged,
		// so it picks up changed articles.
		return POSITION_NONE;
	}
}
