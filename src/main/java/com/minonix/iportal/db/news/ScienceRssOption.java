package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A science news column the user may subscribe to.
 * The id is "<navigation id>_<suffix>": the part before "_" becomes the column's navigation id
 * when it is subscribed.
 */
@DatabaseTable(tableName = "t_m_science_rssoption")
public class ScienceRssOption {

    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private String columnName;
    @DatabaseField
    private int columnType;
    @DatabaseField
    private long columnId;
    @DatabaseField(index = true)
    private long siteId;
    @DatabaseField(index = true)
    private long userId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    // A bare navigation id is kept in the "<id>_" form.
    public void setId(long id) {
        this.id = id + "_";
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public int getColumnType() {
        return columnType;
    }

    public void setColumnType(int columnType) {
        this.columnType = columnType;
    }

    public long getColumnId() {
        return columnId;
    }

    public void setColumnId(long columnId) {
        this.columnId = columnId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
