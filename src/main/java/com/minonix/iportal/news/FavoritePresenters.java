/*
 * Keeps the favourites loaded so far in one list and pages through the portal with beginIndex and
 * rowCount. A refresh asks from 0 and replaces the list; a load-more asks from the current size
 * and appends. After each answer the view gets a copy of the whole list, plus whether a full page
 * came back. Deleting posts the id and, on success, removes it locally and hands the view a copy
 * of what remains. The success callbacks return early while mView is null.
 */
package com.minonix.iportal.news;

import com.loopj.android.http.RequestParams;
import com.minonix.iportal.db.news.MyFavorite;
import com.minonix.iportal.http.SudyJsonHttpResponseHandler;
import com.minonix.iportal.presenters.NetBasePresenter;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuHttpClient;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;
import com.minonix.iportal.util.Urls;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the user's favourite articles from the portal a page at a time, and deletes one.
 */
public class FavoritePresenters extends NetBasePresenter<FavoriteViewInterface> {

    /**
     * This list is the only store of the favourites; the view receives only copies, so it cannot
     * change the paging offset taken from its size.
     */
    private final List<MyFavorite> favorites = new ArrayList<>();

    /** refresh starts from the first page, else the next page is added; showLoading tells the view first. */
    public void fetchFavorites(final boolean refresh, boolean showLoading) {
        if (showLoading && mView != null) {
            mView.showLoading();
        }
        RequestParams params = new RequestParams();
        // For example, with a page size of 20 and 40 rows loaded, load-more asks for rows 40 to
        // 59.
        params.put("beginIndex", refresh ? 0 : favorites.size());
        params.put("rowCount", SettingManager.PageSize);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Query_Favorite_Article_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null || mView == null) {
                    return;
                }
                try {
                    if (response.getString("result").equals("1")) {
                        JSONArray data = response.getJSONArray("data");
                        // The clear waits for a successful answer, so a failed refresh keeps the
                        // old list on screen.
                        if (refresh) {
                            favorites.clear();
                        }
                        for (int i = 0; i < data.length(); i++) {
                            favorites.add(parse(data.getJSONObject(i)));
                        }
                        // A full page means there may be more; a short page, for example 7 rows
                        // out of 20, ends paging.
                        mView.fetchedData(new ArrayList<>(favorites), data.length() >= SettingManager.PageSize);
                    } else {
                        ToastUtil.show(response.getString("reason"));
                        mView.fetchedData(new ArrayList<>(favorites), false);
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                if (mView != null) {
                    mView.fetchedData(new ArrayList<>(favorites), false);
                }
            }

            @Override
            public void onFinish() {
                // onFinish hides the loading state after success and failure alike.
                if (mView != null) {
                    mView.hideLoading();
                }
            }
        });
    }

    public void deleteFavorite(final long id) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        params.setNeedLogin(true);
        SeuHttpClient.getClient().post(Urls.Delete_Favorite_Article_URL, params, new SudyJsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                if (response == null || mView == null) {
                    return;
                }
                try {
                    if (response.getString("result").equals("1")) {
                        // The loop walks backwards so that a removal does not skip the next item,
                        // and it drops every entry with that id.
                        for (int i = favorites.size() - 1; i >= 0; i--) {
                            if (favorites.get(i).getId() == id) {
                                favorites.remove(i);
                            }
                        }
                        mView.deletedData(new ArrayList<>(favorites));
                    } else {
                        ToastUtil.show(response.getString("reason"));
                    }
                } catch (JSONException e) {
                    SeuLogUtil.error(e);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                ToastUtil.show("删除收藏失败");
            }
        });
    }

    /**
     * id, articleId, articleUrl, articleTitle and favTime are required, and a missing one throws.
     * That stops the page at that row, after the earlier rows were added, and the view is not
     * told. siteId and from fall back to 0 and "".
     */
    private static MyFavorite parse(JSONObject o) throws JSONException {
        MyFavorite f = new MyFavorite();
        f.setId(o.getLong("id"));
        f.setArticleId(o.getLong("articleId"));
        f.setSiteId(o.optLong("siteId"));
        f.setArticleUrl(o.getString("articleUrl"));
        f.setArticleTitle(o.getString("articleTitle"));
        f.setFrom(o.optString("from"));
        f.setFavTime(o.getLong("favTime"));
        return f;
    }
}
