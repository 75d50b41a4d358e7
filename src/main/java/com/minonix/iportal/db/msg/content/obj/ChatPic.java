/*
 * Holds the text fields that locate one photo. Each setter stores its value and then calls the
 * inherited changed(), with no check that the value differs, so every assignment reaches the
 * ChatPart base.
 */
package com.minonix.iportal.db.msg.content.obj;

import com.minonix.iportal.db.msg.content.ChatPart;

/**
 * The full picture of a photo: server resId, local path, base64 embed or a web src.
 */
public class ChatPic extends ChatPart {

    private static final long serialVersionUID = 1L;

    /**
     * AlbumPicture.showImage turns this resId into an address together with the album's photoId,
     * but only after path fails to name an existing file.
     */
    private String resId;
    private String format;
    private String path;
    private String embed;
    private String src;

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
        changed();
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
        changed();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        changed();
    }

    public String getEmbed() {
        return embed;
    }

    public void setEmbed(String embed) {
        this.embed = embed;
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
