/*
 * Stand-in for PictureSelector v2's PictureMimeType: the kinds of media to choose.
 */
package com.luck.picture.lib.config;

public final class PictureMimeType {
    public static final int TYPE_IMAGE = 1;

    public static int ofImage() {
        return TYPE_IMAGE;
    }
}
