/*
 * Carries the captured face image as one public string, bitmap, passed through the constructor.
 */
package com.minonix.iportal.event;

/**
 * A face photo was taken: bitmap is the base64 JPEG (no data-URI prefix).
 */
public class FaceSuccessEvent {

    public String bitmap;

    public FaceSuccessEvent(String bitmap) {
        this.bitmap = bitmap;
    }
}
