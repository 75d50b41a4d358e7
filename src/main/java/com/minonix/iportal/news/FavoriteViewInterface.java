/*
 * The callbacks FavoritePresenters uses to drive the screen: loading shown and hidden around a
 * fetch, and a fresh copy of the full list after each fetch or delete.
 */
package com.minonix.iportal.news;

import com.minonix.iportal.db.news.MyFavorite;

import java.util.List;

/** The favourites screen as FavoritePresenters sees it. */
public interface FavoriteViewInterface {

    void showLoading();

    void hideLoading();

    /** The favourites loaded so far; hasMore when the last page was full. */
    void fetchedData(List<MyFavorite> favorites, boolean hasMore);

    /** The favourites left after a delete. */
    void deletedData(List<MyFavorite> favorites);
}
