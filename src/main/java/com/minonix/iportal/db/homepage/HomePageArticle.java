/*
 * Maps one carousel entry to table t_m_homepage_article through ORMLite annotations. It holds
 * display data (title, icon, site name, column path), the link target chosen by linkType, and
 * comment settings and counts. Every member is a plain field with a getter and setter, and no
 * value is derived or checked. Callers must therefore keep fields consistent themselves, for
 * example filling articleUrl when linkType is the link case.
 */
package com.minonix.iportal.db.homepage;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * An article of the home page's picture carousel.
 */
@DatabaseTable(tableName = "t_m_homepage_article")
public class HomePageArticle {

    /**
     * The caller supplies this primary key; it is not generated and is separate from articleId.
     * The same articleId may appear under several ids, since nothing here makes it unique.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private boolean top;
    @DatabaseField
    private long articleId;
    @DatabaseField
    private long siteId;
    @DatabaseField
    private String siteName;
    // link of link-type articles
    @DatabaseField
    private String articleUrl;
    /**
     * A stored copy of the count that is never recomputed here, so it changes only when a caller
     * sets it.
     */
    @DatabaseField
    private int commentCount;
    @DatabaseField
    private String iconUrl;
    @DatabaseField
    private String columnPath;
    // 1 link, 2 article detail
    @DatabaseField
    private int linkType;
    @DatabaseField
    private String title;
    @DatabaseField
    private boolean specialTopic;
    /**
     * Whoever fills this long fixes its unit and clock; the class neither converts nor compares
     * it.
     */
    @DatabaseField
    private long publishTimestamp;
    /**
     * top, specialTopic and displayTitle default to false on a new object until set.
     */
    @DatabaseField
    private boolean displayTitle;
    /**
     * commentNeedConfirm and commentState are ints whose codes this class neither names nor
     * checks; any value is stored as given.
     */
    @DatabaseField
    private int commentNeedConfirm;
    @DatabaseField
    private int commentState;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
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

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getColumnPath() {
        return columnPath;
    }

    public void setColumnPath(String columnPath) {
        this.columnPath = columnPath;
    }

    public int getLinkType() {
        return linkType;
    }

    public void setLinkType(int linkType) {
        this.linkType = linkType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isSpecialTopic() {
        return specialTopic;
    }

    public void setSpecialTopic(boolean specialTopic) {
        this.specialTopic = specialTopic;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public boolean isDisplayTitle() {
        return displayTitle;
    }

    public void setDisplayTitle(boolean displayTitle) {
        this.displayTitle = displayTitle;
    }

    public int getCommentNeedConfirm() {
        return commentNeedConfirm;
    }

    public void setCommentNeedConfirm(int commentNeedConfirm) {
        this.commentNeedConfirm = commentNeedConfirm;
    }

    public int getCommentState() {
        return commentState;
    }

    public void setCommentState(int commentState) {
        this.commentState = commentState;
    }
}
