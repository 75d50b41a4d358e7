/*
 * A plain holder for one picture chosen for upload, with three separate path fields. It has no
 * logic and never checks that any path exists or that the paths differ.
 */
package com.minonix.iportal.db.msg;

/**
 * A picture picked for upload: thumbnail, the file to send (realUrl) and the original.
 */
public class PublishArticleCreatePhoto {

    private long id;
    private String thumbUrl;
    private String realUrl;
    private String oriUrl;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public String getRealUrl() {
        return realUrl;
    }

    public void setRealUrl(String realUrl) {
        this.realUrl = realUrl;
    }

    public String getOriUrl() {
        return oriUrl;
    }

    public void setOriUrl(String oriUrl) {
        this.oriUrl = oriUrl;
    }
}
