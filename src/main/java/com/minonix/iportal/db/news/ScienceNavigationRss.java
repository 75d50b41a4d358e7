package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A science news column subscribed by the user (shown in the bar when isShowNav is 1).
 */
@DatabaseTable(tableName = "t_m_science_navigationrss")
public class ScienceNavigationRss {

    @DatabaseField(id = true)
    private Long id;
    @DatabaseField
    private String name;
    // 0 and 1 fixed columns, 2 added by the user
    @DatabaseField
    private int queryType;
    @DatabaseField
    private long columnId;
    @DatabaseField
    private long siteId;
    @DatabaseField(index = true)
    private long userId;
    // 1 shown in the bar
    @DatabaseField
    private int isShowNav;
    @DatabaseField
    private int sort;
    // JSON array of the column's top pictures
    @DatabaseField
    private String topArticles;
    // a column that is a web page: its address
    @DatabaseField
    private String linkUrl;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getQueryType() {
        return queryType;
    }

    public void setQueryType(int queryType) {
        this.queryType = queryType;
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

    public int getIsShowNav() {
        return isShowNav;
    }

    public void setIsShowNav(int isShowNav) {
        this.isShowNav = isShowNav;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public String getTopArticles() {
        return topArticles;
    }

    public void setTopArticles(String topArticles) {
        this.topArticles = topArticles;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }
}
