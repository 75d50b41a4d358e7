/*
 * Stores the navigation-bar part of a configuration: the tab titles as one JSON-array setting,
 * each toolbar field as its own setting, and the right-hand entries as database rows of the
 * current user. listTabs reads the tab setting back. Each part is written only when its key is
 * present, so a configuration lacking a key leaves the earlier value in place.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.RightFunction;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The navigation bars the default apps carry (widget 8, "navigationBar"): the bottom bar's tabs
 * ("bottom": [{title}], in order), which MainActivity builds its tabs from, and the home
 * toolbar: its kind and left entry ("type", "title", "left", "leftIcon", kept as the
 * InitUtil.BAR_* settings) and its right-hand functions ("right": [{right, rightIcon}], kept per
 * user in t_m_right_function).
 */
public class BottomBarUtil {

    /** Persistent setting: the bottom bar's tab titles as a JSON array. */
    public static final String BOTTOM_BAR = "BOTTOM_BAR";

    public static void setActionBar(Context ctx, JSONObject navigationBar) {
        if (navigationBar == null) {
            return;
        }
        PreferenceUtil pref = PreferenceUtil.getInstance(ctx);
        JSONArray bottom = navigationBar.optJSONArray("bottom");
        if (bottom != null) {
            JSONArray titles = new JSONArray();
            for (int i = 0; i < bottom.length(); i++) {
                JSONObject tab = bottom.optJSONObject(i);
                // Tabs that are not objects or have an empty title are dropped, so three tabs
                // where one lacks a title give a two-title array.
                if (tab != null && tab.optString("title").length() > 0) {
                    titles.put(tab.optString("title"));
                }
            }
            pref.savePersistSys(BOTTOM_BAR, titles.toString());
        }
        saveBar(pref, navigationBar, "type", InitUtil.BAR_TYPE);
        saveBar(pref, navigationBar, "title", InitUtil.BAR_TITLE);
        saveBar(pref, navigationBar, "left", InitUtil.BAR_LEFT);
        saveBar(pref, navigationBar, "leftIcon", InitUtil.BAR_LEFT_ICON);
        JSONArray right = navigationBar.optJSONArray("right");
        if (right != null) {
            saveRightFunctions(ctx, right);
        }
    }

    private static void saveBar(PreferenceUtil pref, JSONObject bar, String name, String key) {
        // Uses has() rather than optString, so an absent field keeps its stored setting while a
        // present empty one is saved as empty.
        if (bar.has(name)) {
            pref.savePersistSysHasDef(key, bar.optString(name));
        }
    }

    private static void saveRightFunctions(Context ctx, JSONArray right) {
        long userId = SeuMobileUtil.getCurrentUserId();
        try {
            Dao<RightFunction, String> dao = DBHelper.getInstance(ctx).getRightFunctionDao();
            DeleteBuilder<RightFunction, String> delete = dao.deleteBuilder();
            // All the user's rows are removed first and the array is rewritten, so the table
            // mirrors the latest array; the delete and each create are separate calls, and an
            // SQLException stops the loop and is only logged.
            delete.where().eq("userId", userId);
            delete.delete();
            for (int i = 0; i < right.length(); i++) {
                JSONObject jo = right.optJSONObject(i);
                if (jo == null) {
                    continue;
                }
                RightFunction function = new RightFunction();
                // Ids join the user id and the array index, e.g. user 42's third entry is 42_2; a
                // skipped null entry still uses up its index, so sort values can have gaps.
                function.setId(userId + "_" + i);
                function.setUserId(userId);
                function.setSort(i);
                function.setRight(jo.optString("right"));
                function.setRightIcon(jo.optString("rightIcon"));
                dao.create(function);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** The bottom bar's tab titles in order; empty when no bar was given. */
    public static List<String> listTabs(Context ctx) {
        List<String> titles = new ArrayList<>();
        String saved = PreferenceUtil.getInstance(ctx).queryPersistSysString(BOTTOM_BAR);
        if (saved.length() == 0) {
            return titles;
        }
        try {
            JSONArray array = new JSONArray(saved);
            for (int i = 0; i < array.length(); i++) {
                titles.add(array.getString(i));
            }
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        return titles;
    }
}
