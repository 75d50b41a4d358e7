/*
 * Shows one article. initWidght reads the intent extras into fields, sets the title bar and the
 * article title, and loads articleUrl into the web view when it is not empty. Tapping the title
 * bar's right text adds the article to the favourites once. A guest is sent to the login screen,
 * while a logged-in user posts the article's fields; a result of "1" changes the text to "已收藏" and
 * blocks any further posts.
 */
package com.minonix.iportal.news;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.iportal.view.SeuWebView;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article: its title and its page. Extras: articleId, siteId (long), articleUrl, articleTitle,
 * siteName (the banner's site, shown as the screen's title). The callers also pass
 * commentNeedConfirm and commentState; this screen has no comments. "收藏" adds the article to the
 * user's favourites.
 */
public class ArticleDetailActivity extends SudyActivity {

    protected long articleId;
    protected long siteId;
    protected String articleUrl;
    protected String articleTitle;
    protected String siteName;
    /**
     * This is set only by a successful add and never cleared, so after one success the right text
     * ignores taps for the rest of this screen's life.
     */
    private boolean isFavorite = false;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_article_detail);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        Intent intent = getIntent();
        // A missing id defaults to 0 and is posted as 0.
        articleId = intent.getLongExtra("articleId", 0);
        siteId = intent.getLongExtra("siteId", 0);
        articleUrl = intent.getStringExtra("articleUrl");
        articleTitle = intent.getStringExtra("articleTitle");
        siteName = intent.getStringExtra("siteName");

        setTitleBack(true, R.drawable.nav_back_black);
        // A null or empty siteName falls back to a fixed title.
        setTitleName(siteName != null && siteName.length() > 0 ? siteName : "文章详情");
        setTitleRightText("收藏");
        ((TextView) findViewById(R.id.article_title_tv)).setText(articleTitle);
        SeuWebView webView = findViewById(R.id.article_detail_wv);
        if (articleUrl != null && articleUrl.length() > 0) {
            webView.loadUrl(articleUrl);
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The superclass handles every click first; the favourite is handled only for the right
        // title text, and only while isFavorite is false.
        if (v.getId() == R.id.title_rightTv && !isFavorite) {
            if (SeuMobileUtil.getCurrentUser() == null) {
                SeuMobileUtil.startLoginActivity(this);
            } else {
                addFavorite();
            }
        }
    }

    private void addFavorite() {
        RequestParams params = new RequestParams();
        params.put("articleId", articleId);
        params.put("siteId", siteId);
        params.put("articleUrl", articleUrl);
        params.put("articleTitle", articleTitle);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Add_Favorite_Article_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                // A null response is dropped without a toast; a result other than "1" shows the
                // portal's reason instead.
                if (response == null) {
                    return;
                }
                try {
                    if (response.getString("result").equals("1")) {
                        isFavorite = true;
                        setTitleRightText("已收藏");
                        toast("收藏成功");
                    } else {
                        toast(response.getString("reason"));
                    }
                } catch (JSONException e) {
                    // A missing result or reason key throws and is only logged, so the button
                    // keeps its text.
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                toast("收藏失败");
            }
        });
    }
}
