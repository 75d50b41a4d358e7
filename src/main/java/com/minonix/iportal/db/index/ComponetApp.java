/*
 * Maps one per-user entry of the available-card list to table t_m_componet_app through ORMLite. It
 * records which app owns the card, the card's name and icon, whether it is shown on the home page,
 * and its sort and fixed settings. Rows for one user are found through the indexed userId column.
 */
package com.minonix.iportal.db.index;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A card that the user may add to the home page, as the card-app list of the server gives it.
 * The id is "<userId>_<componentId>".
 */
@DatabaseTable(tableName = "t_m_componet_app")
public class ComponetApp {

    /**
     * The caller composes this key; for userId 7 and componentId 30 it is "7_30". Each user can
     * therefore hold at most one row per card.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField(index = true)
    private long userId;
    // orginAppId of the app that owns the card
    @DatabaseField
    private int appId;
    /**
     * Held as an int while Component.comId is a long, so the two can only be matched for ids
     * within int range.
     */
    @DatabaseField
    private int componentId;
    @DatabaseField
    private String componetName;
    // 1 = shown on the home page
    @DatabaseField(columnName = "index")
    private int index;
    @DatabaseField
    private int sort;
    @DatabaseField
    private int fixed;
    @DatabaseField
    private String iconUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getAppId() {
        return appId;
    }

    public void setAppId(int appId) {
        this.appId = appId;
    }

    public int getComponentId() {
        return componentId;
    }

    public void setComponentId(int componentId) {
        this.componentId = componentId;
    }

    public String getComponetName() {
        return componetName;
    }

    public void setComponetName(String componetName) {
        this.componetName = componetName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getFixed() {
        return fixed;
    }

    public void setFixed(int fixed) {
        this.fixed = fixed;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
}
