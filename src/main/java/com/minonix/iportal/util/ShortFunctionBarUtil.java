/*
 * Replaces and reads the stored home-page shortcuts through the shared DBHelper. setShOrtDatas
 * empties the table and then inserts each shortcut with its index as the sort value, and
 * listShortDatas returns the rows ordered by that value. Database errors are logged, not thrown.
 */
package com.minonix.iportal.util;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.index.ShortFunctionBar;

import org.json.JSONArray;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The shortcuts of the home page header (widget 9 of the default apps: "functionShortCut"),
 * kept in t_m_short_function in the order the portal gives them.
 */
public class ShortFunctionBarUtil {

    /** Replaces the stored shortcuts with the portal's list ({name, icon, type, link}). */
    public static void setShOrtDatas(Context ctx, JSONArray shortcuts) {
        try {
            DBHelper db = DBHelper.getInstance(ctx);
            // The table is cleared before the null check, so passing null removes all stored
            // shortcuts.
            TableUtils.clearTable(db.getConnectionSource(), ShortFunctionBar.class);
            if (shortcuts == null) {
                return;
            }
            Dao<ShortFunctionBar, Long> dao = db.getShortFunctionBarDao();
            for (int i = 0; i < shortcuts.length(); i++) {
                // Entries that are not JSON objects are skipped, but their index is still used up,
                // so sort values can have gaps.
                JSONObject jo = shortcuts.optJSONObject(i);
                if (jo == null) {
                    continue;
                }
                ShortFunctionBar bar = new ShortFunctionBar();
                // Missing keys are stored as empty strings, because optString returns "" for them.
                bar.setName(jo.optString("name"));
                bar.setIcon(jo.optString("icon"));
                bar.setType(jo.optString("type"));
                bar.setLink(jo.optString("link"));
                bar.setSort(i);
                dao.create(bar);
            }
        } catch (SQLException e) {
            SeuLogUtil.error(e);
        }
    }

    /** The stored shortcuts in order. */
    public static List<ShortFunctionBar> listShortDatas() {
        try {
            // Uses the app-wide context from SeuMobileUtil rather than a caller's context, and
            // sorts ascending on the sort column.
            return DBHelper.getInstance(SeuMobileUtil.getContext()).getShortFunctionBarDao()
                    .queryBuilder().orderBy("sort", true).query();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            // Callers get an empty list on failure, never null.
            return new ArrayList<>();
        }
    }
}
