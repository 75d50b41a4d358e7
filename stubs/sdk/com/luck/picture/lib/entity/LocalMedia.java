/*
 * Stand-in for PictureSelector v2's LocalMedia: one chosen picture. getPath() is a file path
 * before Android Q and the content Uri string from Q on; getAndroidQToPath() and getRealPath()
 * are a copy of the picture in the app's own storage, a plain file path. No cropping or
 * compressing is done, so the cut and compress paths are null.
 */
package com.luck.picture.lib.entity;

/**
 * Unlike the library's LocalMedia, this one is not Parcelable, so it cannot be put into an Intent
 * or Bundle.
 */
public class LocalMedia {
    private String path;
    private String realPath;
    private String androidQToPath;
    private String mimeType;

    public LocalMedia() {
    }

    public LocalMedia(String path, String realPath, String androidQToPath, String mimeType) {
        this.path = path;
        this.realPath = realPath;
        this.androidQToPath = androidQToPath;
        this.mimeType = mimeType;
    }

    public String getPath() {
        return path;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getAndroidQToPath() {
        return androidQToPath;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCompressPath() {
        return null;
    }

    public boolean isCompressed() {
        return false;
    }

    public String getCutPath() {
        return null;
    }

    public boolean isCut() {
        return false;
    }

    public String getOriginalPath() {
        return null;
    }

    public boolean isOriginal() {
        return false;
    }
}
