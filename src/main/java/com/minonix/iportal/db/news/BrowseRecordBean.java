/*
 * Has no table annotations, so it is never a local row. Every id is a String, while Article keeps
 * longs, so matching an entry to a stored Article needs a parse, which fails on non-numeric text.
 */
package com.minonix.iportal.db.news;

/**
 * An entry of the user's browse history, as the server lists it (all values are text).
 */
public class BrowseRecordBean {

    private String id;
    private String articleId;
    private String siteId;
    private String columnId;
    private String title;
    /**
     * articleUrl and articleWapUrl are two separate addresses; nothing here picks between them or
     * fills one from the other.
     */
    private String articleUrl;
    private String articleWapUrl;
    /**
     * Text as received; nothing here parses it or orders entries by it.
     */
    private String lastVisitTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getArticleId() {
        return articleId;
    }

    public void setArticleId(String articleId) {
        this.articleId = articleId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getArticleWapUrl() {
        return articleWapUrl;
    }

    public void setArticleWapUrl(String articleWapUrl) {
        this.articleWapUrl = articleWapUrl;
    }

    public String getLastVisitTime() {
        return lastVisitTime;
    }

    public void setLastVisitTime(String lastVisitTime) {
        this.lastVisitTime = lastVisitTime;
    }
}
