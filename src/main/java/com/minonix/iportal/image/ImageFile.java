/*
 * A serializable pair of picture locations: path is fixed by the constructor, while thumbPath
 * starts null and is set later, so readers must allow for a picture with no thumbnail yet.
 */
package com.minonix.iportal.image;

import java.io.Serializable;

/**
 * A picked picture: its full-size path or address and the one of its thumbnail. Passed between
 * screens as an extra ("selectImages").
 */
public class ImageFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private String path;
    private String thumbPath;

    public ImageFile(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }
}
