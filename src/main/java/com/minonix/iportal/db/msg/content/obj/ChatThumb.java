/*
 * Describes a thumbnail by its size and format and by the places it can be loaded from. Each
 * setter stores its value and then calls the inherited changed(), and no field is checked against
 * or derived from another.
 */
package com.minonix.iportal.db.msg.content.obj;

import com.minonix.iportal.db.msg.content.ChatPart;

/**
 * A thumbnail: base64 embed (before upload), size, local path, server resId or a web src.
 */
public class ChatThumb extends ChatPart {

    private static final long serialVersionUID = 1L;

    private String embed;
    /**
     * Width and height start at 0 and accept any int, including negatives; nothing here fills them
     * from the embedded image.
     */
    private int width;
    private int height;
    private String format;
    /**
     * AlbumPicture.showImage uses this resId, with the photo's photoId, only for the non-full view
     * and only when the full picture has no existing local file.
     */
    private String resId;
    private String path;
    private String src;

    public String getEmbed() {
        return embed;
    }

    public void setEmbed(String embed) {
        this.embed = embed;
        changed();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
        changed();
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
        changed();
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
        changed();
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
        changed();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        changed();
    }

    public String getSrc() {
        return src;
    }

    public void setSrc(String src) {
        this.src = src;
        changed();
    }
}
