/*
 * Pairs a full-size ChatPic with its ChatThumb. AlbumPicture parses its picContent JSON into this
 * type, and showImage reads the pic's path and resId and the thumb's resId, treating either part
 * as absent when it is null.
 */
package com.minonix.iportal.db.msg.group;

import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;

import java.io.Serializable;

/**
 * The picture of a group-album photo: the full picture and its thumbnail.
 */
public class GroupPicture implements Serializable {

    private static final long serialVersionUID = 1L;

    private ChatPic pic;
    private ChatThumb thumb;

    public ChatPic getPic() {
        return pic;
    }

    public void setPic(ChatPic pic) {
        this.pic = pic;
    }

    public ChatThumb getThumb() {
        return thumb;
    }

    public void setThumb(ChatThumb thumb) {
        this.thumb = thumb;
    }
}
