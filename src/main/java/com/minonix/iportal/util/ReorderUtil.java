/*
 * Lazily created singleton whose two methods overwrite each row's sort with its 1-based list
 * position, for news and science subscription rows. Nothing is stored here, so the caller persists
 * the rows afterwards.
 */
package com.minonix.iportal.util;

import com.minonix.iportal.db.news.NavigationRss;
import com.minonix.iportal.db.news.ScienceNavigationRss;

import java.util.List;

/**
 * Renumbers the sort of the subscribed columns after a drag, in the order they now have on screen
 * (1, 2, 3...). The rows are stored when the editing is completed.
 */
public class ReorderUtil {

    private static ReorderUtil instance;

    public static synchronized ReorderUtil getInstance() {
        if (instance == null) {
            instance = new ReorderUtil();
        }
        return instance;
    }

    /**
     * Example: a list of three rows gets sorts 1, 2 and 3 in list order, and an empty list changes
     * nothing.
     */
    public void reorderNew(List<NavigationRss> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSort(i + 1);
        }
    }

    public void reorderSudaScience(List<ScienceNavigationRss> list) {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).setSort(i + 1);
        }
    }
}
