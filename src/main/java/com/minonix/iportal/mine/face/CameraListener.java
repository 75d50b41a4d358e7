/*
 * Callbacks from a camera helper to its user: the camera opened (with its id, display orientation
 * and whether the preview is mirrored), each NV21 preview frame, closing, errors and configuration
 * changes.
 */
package com.minonix.iportal.mine.face;

import android.hardware.Camera;

/**
 * What CameraHelper tells about its camera.
 */
public interface CameraListener {

    void onCameraOpened(Camera camera, int cameraId, int displayOrientation, boolean isMirror);

    /** A preview frame (NV21). */
    void onPreview(byte[] nv21, Camera camera);

    void onCameraClosed();

    void onCameraError(Exception e);

    void onCameraConfigurationChanged(int cameraID, int displayOrientation);
}
