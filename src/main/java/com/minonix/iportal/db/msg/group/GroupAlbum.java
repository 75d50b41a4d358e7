/*
 * Maps one row of the group-album table and shows its cover. The cover is stored as JSON text and
 * parsed on first request into an AlbumPicture kept in an unstored field. That cover then parses
 * its own picContent when showImage asks for its picture, so one cover display lazily parses two
 * levels of JSON.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * An album of a group (boxId). picContent is the JSON of its cover AlbumPicture; getCoverPicture()
 * reads it when the cover itself was not set.
 */
@DatabaseTable(tableName = "t_m_groupalbum")
public class GroupAlbum implements Serializable {

    private static final long serialVersionUID = 1L;

    @DatabaseField(id = true)
    private String albumId;
    @DatabaseField(index = true)
    private String boxId;
    @DatabaseField
    private String subject;
    /**
     * Stored as given; nothing here keeps it in step with the number of AlbumPicture rows for this
     * albumId.
     */
    @DatabaseField
    private int count;
    @DatabaseField
    private String createrId;
    @DatabaseField
    private String createrName;
    // ms as text
    @DatabaseField
    private String createTime;
    @DatabaseField
    private String picContent;
    // 1 = has photos the user has not seen
    @DatabaseField
    private int hasNew;

    /**
     * Not annotated, so it is never a column. setCoverPicture does not touch picContent, so a
     * cover set here is not kept when the row is saved and read back.
     */
    private AlbumPicture coverPicture;

    public String getAlbumId() {
        return albumId;
    }

    public void setAlbumId(String albumId) {
        this.albumId = albumId;
    }

    public String getBoxId() {
        return boxId;
    }

    public void setBoxId(String boxId) {
        this.boxId = boxId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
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

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getPicContent() {
        return picContent;
    }

    public void setPicContent(String picContent) {
        this.picContent = picContent;
    }

    public int getHasNew() {
        return hasNew;
    }

    public void setHasNew(int hasNew) {
        this.hasNew = hasNew;
    }

    public AlbumPicture getCoverPicture() {
        if (coverPicture == null && picContent != null && picContent.trim().startsWith("{")
                && picContent.trim().length() > 2) {
            try {
                coverPicture = JSON.parseObject(picContent, AlbumPicture.class);
            } catch (RuntimeException e) {
                // A parse failure is not cached, so every later call tries the same text again.
                coverPicture = null;
            }
        }
        return coverPicture;
    }

    public void setCoverPicture(AlbumPicture coverPicture) {
        this.coverPicture = coverPicture;
    }

    // Shows the cover's thumbnail.
    public void showImage(ImageView view, Context context) {
        AlbumPicture cover = getCoverPicture();
        // With no cover, the view is cleared rather than left showing an earlier image. Otherwise
        // the cover's one-argument showImage is used, so the full picture is never requested here.
        if (cover == null) {
            view.setImageDrawable(null);
            return;
        }
        cover.showImage(view, context);
    }
}
