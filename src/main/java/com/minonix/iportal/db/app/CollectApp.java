/*
 * Links a user to a collected app in t_m_collectapp through plain id values.
 */
package com.minonix.iportal.db.app;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An app a user collected (appId of t_m_cacheapp), in the order collected.
 */
@DatabaseTable(tableName = "t_m_collectapp")
public class CollectApp {

    /**
     * Assigned by the database on create, so there is no setter; it stays 0 until the row is
     * saved.
     */
    @DatabaseField(generatedId = true)
    private long id;
    /**
     * Indexed because favourites are looked up per user.
     */
    @DatabaseField(index = true)
    private long userId;
    @DatabaseField
    private long appId;
    /**
     * Position among the user's favourites.
     */
    @DatabaseField
    private int sort;

    public long getId() {
        return id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getAppId() {
        return appId;
    }

    public void setAppId(long appId) {
        this.appId = appId;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }
}
