/*
 * Maps one row of t_m_science_article through ORMLite annotations, with Article's columns minus
 * keyword, type and the video fields. It has no key helper of its own: the id is filled with
 * Article.localId, so a science article and a plain article with the same server and column id get
 * equal ids but live in separate tables. iconUrls holds the stored picture list as text, and
 * iconUrlList is an unstored list that callers fill.
 */
package com.minonix.iportal.db.news;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An article of a science news column (t_m_science_article); the id is Article.localId(server id,
 * column id).
 */
@DatabaseTable(tableName = "t_m_science_article")
public class ScienceArticle implements Serializable {

    /**
     * Fixed so Java serialization does not compute a version from the fields; adding a field here
     * keeps this number unless it is changed.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Primary key; Article.localId(6002, 201) would put 6002000201 here, server id first and the
     * column id in the low six digits.
     */
    @DatabaseField(id = true)
    private long id;
    @DatabaseField
    private long siteId;
    /**
     * Indexed, so per-column queries on this table can use an index instead of scanning every row.
     */
    @DatabaseField(index = true)
    private long columnId;
    // paging cursor of the column
    @DatabaseField
    private long rowId;
    @DatabaseField
    private boolean top;
    @DatabaseField
    private String title;
    @DatabaseField
    private String articleUrl;
    @DatabaseField
    private String from;
    // JSON array of picture URLs
    @DatabaseField
    private String iconUrls;
    @DatabaseField
    private long publishTimestamp;
    @DatabaseField
    private String dateFormat;
    @DatabaseField
    private int commentCount;
    @DatabaseField
    private int commentState;
    @DatabaseField
    private int commentNeedConfirm;
    @DatabaseField
    private boolean specialTopic;
    @DatabaseField
    private String content;
    /**
     * Kept as text rather than a number, so it holds whatever form the caller sets.
     */
    @DatabaseField
    private String visitCount;

    /**
     * Not an ORMLite column: it starts empty on every instance, including ones built from a
     * database row, and setIconUrls does not refill it.
     */
    private ArrayList<String> iconUrlList = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getColumnId() {
        return columnId;
    }

    public void setColumnId(long columnId) {
        this.columnId = columnId;
    }

    public long getRowId() {
        return rowId;
    }

    public void setRowId(long rowId) {
        this.rowId = rowId;
    }

    public boolean isTop() {
        return top;
    }

    public void setTop(boolean top) {
        this.top = top;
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

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getIconUrls() {
        return iconUrls;
    }

    public void setIconUrls(String iconUrls) {
        this.iconUrls = iconUrls;
    }

    public long getPublishTimestamp() {
        return publishTimestamp;
    }

    public void setPublishTimestamp(long publishTimestamp) {
        this.publishTimestamp = publishTimestamp;
    }

    public String getDateFormat() {
        return dateFormat;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public int getCommentCount() {
        return commentCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public int getCommentState() {
        return commentState;
    }

    public void setCommentState(int commentState) {
        this.commentState = commentState;
    }

    public int getCommentNeedConfirm() {
        return commentNeedConfirm;
    }

    public void setCommentNeedConfirm(int commentNeedConfirm) {
        this.commentNeedConfirm = commentNeedConfirm;
    }

    public boolean isSpecialTopic() {
        return specialTopic;
    }

    public void setSpecialTopic(boolean specialTopic) {
        this.specialTopic = specialTopic;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(String visitCount) {
        this.visitCount = visitCount;
    }

    // the iconUrls parsed by the screens; not stored
    public List<String> getIconUrlList() {
        // Hands out the list object itself, not a copy, so the parsed URLs are added in place.
        return iconUrlList;
    }
}
