/*
 * Maps one row of the group-album photo table and chooses which image to load for it. The row
 * keeps the picture only as JSON text, and getPicture parses it on first need into a field that is
 * never a column. showImage then tries the pic's local file, the thumb resId and the pic resId in
 * that order, and hands the first usable one to Glide. Equality and hashing depend on photoId
 * alone.
 */
package com.minonix.iportal.db.msg.group;

import android.content.Context;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;
import java.io.Serializable;

/**
 * A photo of a group album. picContent is the JSON of its GroupPicture; getPicture() reads it
 * when the picture itself was not set (rows read from the database).
 * state: 0 synced (or cancelled), 1 uploading, 2 queued, 3 failed.
 */
@DatabaseTable(tableName = "t_m_albumpicture")
public class AlbumPicture implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key and the only field that equals and hashCode look at; changing it while the
     * object sits in a hash set or map leaves it filed under the old hash.
     */
    @DatabaseField(id = true)
    private String photoId;
    @DatabaseField(index = true)
    private String albumId;
    @DatabaseField
    private String boxId;
    @DatabaseField
    private String createrId;
    @DatabaseField
    private String createrName;
    // ms as text
    @DatabaseField
    private String createTime;
    // start of the day of createTime, ms as text
    @DatabaseField
    private String subCreateTime;
    @DatabaseField
    private String picContent;
    @DatabaseField
    private int isCover;
    @DatabaseField
    private String remark;
    @DatabaseField
    private int state;

    /**
     * Holds the parsed picContent and is not annotated, so it is not a column. setPicture does not
     * rewrite picContent, so a picture set here is not kept once the row is saved and read back
     * unless picContent is updated too.
     */
    private GroupPicture picture;
    // ticked in the album screen, not stored
    private boolean fileSelect;

    public String getPhotoId() {
        return photoId;
    }

    public void setPhotoId(String photoId) {
        this.photoId = photoId;
    }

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

    public String getSubCreateTime() {
        return subCreateTime;
    }

    public void setSubCreateTime(String subCreateTime) {
        this.subCreateTime = subCreateTime;
    }

    public String getPicContent() {
        return picContent;
    }

    public void setPicContent(String picContent) {
        this.picContent = picContent;
    }

    public int getIsCover() {
        return isCover;
    }

    public void setIsCover(int isCover) {
        this.isCover = isCover;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public GroupPicture getPicture() {
        // Parses only when nothing is cached and the trimmed text starts like a JSON object; null,
        // blank text or text starting with "[" leaves the result null.
        if (picture == null && picContent != null && picContent.trim().startsWith("{")) {
            try {
                picture = JSON.parseObject(picContent, GroupPicture.class);
            } catch (RuntimeException e) {
                // A malformed object leaves the cache empty, so the next call parses again rather
                // than remembering the failure.
                picture = null;
            }
        }
        return picture;
    }

    public void setPicture(GroupPicture picture) {
        this.picture = picture;
    }

    public boolean isFileSelect() {
        return fileSelect;
    }

    public void setFileSelect(boolean fileSelect) {
        this.fileSelect = fileSelect;
    }

    // Shows the thumbnail.
    public void showImage(ImageView view, Context context) {
        showImage(view, context, false);
    }

    // Shows the full picture when full, else the thumbnail: the local file while it is the
    // uploader's own, else the server copy.
    public void showImage(ImageView view, Context context, boolean full) {
        // Example with full false: a pic path naming an existing file is shown as that file; if
        // the file is missing and thumb.resId is set, analyzeFileUrl(thumb resId, photoId) is
        // loaded. With full true the thumb is skipped and pic.resId is tried instead.
        GroupPicture p = getPicture();
        Object source = null;
        if (p != null) {
            // A local file wins in both modes, so even a thumbnail request shows the full-size
            // local file when one exists.
            if (p.getPic() != null && notEmpty(p.getPic().getPath()) && new File(p.getPic().getPath()).exists()) {
                source = new File(p.getPic().getPath());
            } else if (!full && p.getThumb() != null && notEmpty(p.getThumb().getResId())) {
                source = SeuUtil.analyzeFileUrl(p.getThumb().getResId(), photoId);
            } else if (p.getPic() != null && notEmpty(p.getPic().getResId())) {
                source = SeuUtil.analyzeFileUrl(p.getPic().getResId(), photoId);
            }
        }
        if (source == null) {
            // Clearing the drawable stops the view from still showing an image it held before when
            // no source is found.
            view.setImageDrawable(null);
            return;
        }
        Glide.with(context).load(source).into(view);
    }

    /**
     * Only null and "" count as empty; a string of spaces passes and is used as a path or resId.
     */
    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    // The same photo: same photoId.
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AlbumPicture)) {
            return false;
        }
        String other = ((AlbumPicture) o).photoId;
        return photoId == null ? other == null : photoId.equals(other);
    }

    @Override
    public int hashCode() {
        return photoId == null ? 0 : photoId.hashCode();
    }
}
