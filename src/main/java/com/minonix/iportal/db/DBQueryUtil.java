/*
 * Runs a raw SELECT with positional arguments and maps each result row to an entity through the
 * DAO's raw row mapper.
 */
package com.minonix.iportal.db;

import com.j256.ormlite.dao.Dao;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Raw SQL queries that select whole rows of an entity's table ("select a.* ...").
 */
public class DBQueryUtil {

    // The rows as entities; an empty list on error. Values for "?" are given in args.
    public static <T> List<T> list(String sql, Class<T> type, String... args) {
        try {
            Dao<T, ?> dao = DBHelper.getInstance(SeuMobileUtil.getContext()).getDao(type);
            // The raw row mapper matches result columns to fields by name, so the query must
            // return the entity's own columns; getResults reads every row into memory at once.
            return dao.queryRaw(sql, dao.getRawRowMapper(), args).getResults();
        } catch (SQLException e) {
            SeuLogUtil.error(e);
            return new ArrayList<>();
        }
    }
}
