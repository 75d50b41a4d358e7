/*
 * A plain serializable holder for one group notice with no logic, so every field keeps exactly
 * what was set, including null. Times and the picture list stay as text: callers turn createTime
 * into a number and parse pictures as JSON themselves, and an unparsable value shows up only
 * there.
 */
package com.minonix.iportal.db.msg;

import java.io.Serializable;

/**
 * A notice of a group. pictures is a JSON array text; createTime is ms as text.
 */
public class GroupNotice implements Serializable {

    /**
     * Fixed, so a notice written with Java serialization reads back after compatible field
     * changes.
     */
    private static final long serialVersionUID = 1L;

    private String noticeId;
    private String subject;
    private String content;
    /**
     * Kept as an int, not a boolean. The class puts no range on it and stores any value.
     */
    private int isTop;
    private String createTime;
    private String createrId;
    private String createrName;
    /**
     * A count set from outside; nothing in this class ever changes it.
     */
    private int unReadersCount;
    private String pictures;

    public String getNoticeId() {
        return noticeId;
    }

    public void setNoticeId(String noticeId) {
        this.noticeId = noticeId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getIsTop() {
        return isTop;
    }

    public void setIsTop(int isTop) {
        this.isTop = isTop;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public int getUnReadersCount() {
        return unReadersCount;
    }

    public void setUnReadersCount(int unReadersCount) {
        this.unReadersCount = unReadersCount;
    }

    public String getPictures() {
        return pictures;
    }

    public void setPictures(String pictures) {
        this.pictures = pictures;
    }
}
