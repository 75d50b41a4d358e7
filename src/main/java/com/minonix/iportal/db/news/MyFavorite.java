/*
 * A plain bean with no table annotations, so it is not a local row. articleId and siteId are
 * longs, and every field is kept exactly as set with no checks.
 */
package com.minonix.iportal.db.news;

/**
 * An article the user saved as a favourite.
 */
public class MyFavorite {

    /**
     * id is separate from articleId; nothing here links the two.
     */
    private long id;
    private long articleId;
    private long siteId;
    private String articleUrl;
    private String articleTitle;
    private String from;
    // ms
    private long favTime;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getArticleId() {
        return articleId;
    }

    public void setArticleId(long articleId) {
        this.articleId = articleId;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public String getArticleTitle() {
        return articleTitle;
    }

    public void setArticleTitle(String articleTitle) {
        this.articleTitle = articleTitle;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public long getFavTime() {
        return favTime;
    }

    public void setFavTime(long favTime) {
        this.favTime = favTime;
    }
}
