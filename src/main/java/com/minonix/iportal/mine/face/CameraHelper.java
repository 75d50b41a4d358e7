/*
 * Wraps the legacy camera API for a face-capture screen. start() picks the camera with the wanted
 * facing, sizes and orients the preview, and attaches it to the TextureView. Each preview frame is
 * kept as lastFrame and passed to the listener. take() converts that frame at once, or sets
 * waitingForFrame so the next frame is converted. Conversion goes through AsyncUtil: NV21 to ARGB,
 * turned and flipped to match the display, JPEG, then base64, then posted on EventBus.
 */
package com.minonix.iportal.mine.face;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Base64;
import android.view.Surface;
import android.view.TextureView;

import com.minonix.iportal.event.FaceSuccessEvent;
import com.minonix.iportal.service.async.AsyncUtil;
import com.minonix.iportal.service.js.JsCall;
import com.minonix.iportal.util.SeuLogUtil;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * A camera (android.hardware.Camera) previewing on a TextureView. Every preview frame goes to the
 * listener; take() turns the next available frame into an upright JPEG and posts it, base64, in a
 * FaceSuccessEvent.
 */
public class CameraHelper implements Camera.PreviewCallback {

    private static final int JPEG_QUALITY = 80;

    private Camera camera;
    private int cameraId;
    /**
     * Degrees from orientation(); used both for setDisplayOrientation and for turning captured
     * frames upright.
     */
    private int displayOrientation;
    /**
     * True for a front camera; captured frames are flipped horizontally so they look like the
     * preview the user sees.
     */
    private boolean isMirror;
    private Camera.Size previewSize;
    /**
     * A CAMERA_FACING_* value rather than an index; start() maps it to a camera index.
     */
    private final int specificCameraId;
    private TextureView previewDisplayView;
    private final Point previewViewSize;
    private final int rotation;
    private CameraListener cameraListener;
    /**
     * Written by onPreviewFrame and read by take(), both under the instance lock; stop() clears it
     * so a restarted camera never hands out an old frame.
     */
    private byte[] lastFrame;
    private boolean waitingForFrame;

    private CameraHelper(Builder builder) {
        specificCameraId = builder.specificCameraId;
        previewDisplayView = builder.previewDisplayView;
        previewViewSize = builder.previewViewSize;
        rotation = builder.rotation;
        cameraListener = builder.cameraListener;
    }

    /**
     * Every setter returns the builder for chaining. The view size and rotation feed bestSize and
     * orientation, so they should be set before build.
     */
    public static final class Builder {
        private TextureView previewDisplayView;
        private Point previewViewSize;
        private int rotation;
        /**
         * Defaults to the front camera.
         */
        private int specificCameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
        private CameraListener cameraListener;

        public Builder previewOn(TextureView view) {
            previewDisplayView = view;
            return this;
        }

        public Builder previewViewSize(Point size) {
            previewViewSize = size;
            return this;
        }

        /** The display rotation (Surface.ROTATION_*). */
        public Builder rotation(int rotation) {
            this.rotation = rotation;
            return this;
        }

        /** Which camera: a Camera.CameraInfo.CAMERA_FACING_* value. */
        public Builder specificCameraId(int id) {
            specificCameraId = id;
            return this;
        }

        public Builder cameraListener(CameraListener listener) {
            cameraListener = listener;
            return this;
        }

        public CameraHelper build() {
            return new CameraHelper(this);
        }
    }

    /** Opens the camera and starts the preview; nothing when it is open already. */
    public synchronized void start() {
        if (camera != null) {
            return;
        }
        try {
            int count = Camera.getNumberOfCameras();
            if (count == 0) {
                throw new IllegalStateException("no camera");
            }
            // Falls back to camera 0 when no camera has the wanted facing, so a device with only a
            // back camera still opens one.
            cameraId = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == specificCameraId) {
                    cameraId = i;
                    break;
                }
            }
            // Info is read again for the chosen index, because the loop may have left it holding
            // the last camera it examined.
            Camera.getCameraInfo(cameraId, info);
            isMirror = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            displayOrientation = orientation(info);
            camera = Camera.open(cameraId);
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size best = bestSize(parameters.getSupportedPreviewSizes());
            if (best != null) {
                parameters.setPreviewSize(best.width, best.height);
                camera.setParameters(parameters);
            }
            // Read back from the camera rather than taken from best, so previewSize is the size
            // the driver accepted; deliver uses it to interpret each frame.
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            attachPreview();
            if (cameraListener != null) {
                cameraListener.onCameraOpened(camera, cameraId, displayOrientation, isMirror);
            }
        } catch (Exception e) {
            // Any failure releases a half-opened camera and leaves camera null, so a later start()
            // tries again from the beginning.
            if (camera != null) {
                camera.release();
            }
            camera = null;
            if (cameraListener != null) {
                cameraListener.onCameraError(e);
            }
        }
    }

    /** Shows the preview on the view once its surface is there. */
    private void attachPreview() throws IOException {
        if (previewDisplayView == null) {
            return;
        }
        // The preview starts now if the surface already exists; otherwise the listener below
        // starts it once the surface appears.
        SurfaceTexture texture = previewDisplayView.getSurfaceTexture();
        if (texture != null) {
            camera.setPreviewTexture(texture);
            camera.startPreview();
            return;
        }
        previewDisplayView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                synchronized (CameraHelper.this) {
                    // The camera may have been stopped before the surface arrived; in that case
                    // nothing is attached.
                    if (camera == null) {
                        return;
                    }
                    try {
                        camera.setPreviewTexture(surface);
                        camera.startPreview();
                    } catch (IOException e) {
                        if (cameraListener != null) {
                            cameraListener.onCameraError(e);
                        }
                    }
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the surface itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    /** Stops the preview and closes the camera; start() opens it again. */
    public synchronized void stop() {
        if (camera == null) {
            return;
        }
        // The callback is removed first so that no frame arrives while the camera is being torn
        // down.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
        lastFrame = null;
        if (cameraListener != null) {
            cameraListener.onCameraClosed();
        }
    }

    /** Closes the camera for good. */
    public synchronized void release() {
        stop();
        // With the view and listener dropped, a later start() would open the camera with no
        // preview and no callbacks.
        previewDisplayView = null;
        cameraListener = null;
    }

    /**
     * Takes the picture: the latest preview frame, or the next one when none came yet. The
     * picture is posted as a FaceSuccessEvent; the caller answers its callback from there.
     */
    public synchronized void take(JsCall.Callback callback, String type) {
        if (lastFrame != null) {
            deliver(lastFrame);
        } else {
            waitingForFrame = true;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (data == null) {
            return;
        }
        boolean take;
        // The frame is stored and the flag swapped under the lock. A take() racing with a frame
        // therefore either delivers the stored frame or sets the flag for this one, and exactly
        // one delivery results.
        synchronized (this) {
            lastFrame = data;
            take = waitingForFrame;
            waitingForFrame = false;
        }
        if (cameraListener != null) {
            cameraListener.onPreview(data, camera);
        }
        if (take) {
            deliver(data);
        }
    }

    private void deliver(final byte[] nv21) {
        // Copied into locals before the async work, so a stop or restart during conversion cannot
        // change the size or orientation used for this frame.
        final Camera.Size size = previewSize;
        final int degrees = displayOrientation;
        final boolean mirror = isMirror;
        AsyncUtil.execute(() -> {
            try {
                Bitmap frame = nv21ToBitmap(nv21, size.width, size.height);
                Matrix matrix = new Matrix();
                // preScale is applied before the rotation, so the flip happens in sensor
                // coordinates and the frame is then turned by degrees.
                matrix.postRotate(degrees);
                if (mirror) {
                    matrix.preScale(-1, 1);
                }
                Bitmap upright = Bitmap.createBitmap(frame, 0, 0, frame.getWidth(), frame.getHeight(), matrix, true);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                upright.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                String base64 = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
                EventBus.getDefault().post(new FaceSuccessEvent(base64));
            } catch (RuntimeException e) {
                SeuLogUtil.error(e);
                if (cameraListener != null) {
                    cameraListener.onCameraError(e);
                }
            }
        });
    }

    /** An NV21 frame as an RGB bitmap. */
    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        // NV21 holds a full-size luma plane of width*height bytes, followed by interleaved V and U
        // bytes at half resolution in both directions.
        int[] argb = new int[width * height];
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            // Each chroma row serves two luma rows, hence y >> 1, and it is width bytes long
            // because V and U alternate.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int yy = (nv21[y * width + x] & 0xff) - 16;
                if (yy < 0) {
                    yy = 0;
                }
                // x & ~1 picks the pair shared by two neighbouring pixels, e.g. x = 5 uses the
                // bytes at offsets 4 (V) and 5 (U) of the row.
                int uvIndex = uvRow + (x & ~1);
                // A chroma byte past the end of a short buffer reads as 0 instead of throwing.
                int v = uvIndex < nv21.length ? (nv21[uvIndex] & 0xff) - 128 : 0;
                int u = uvIndex + 1 < nv21.length ? (nv21[uvIndex + 1] & 0xff) - 128 : 0;
                int y1192 = 1192 * yy;
                int r = clamp(y1192 + 1634 * v);
                int g = clamp(y1192 - 833 * v - 400 * u);
                int b = clamp(y1192 + 2066 * u);
                // Each channel is an 18-bit value. Shifting left by 6 puts red's top 8 bits at
                // bits 16 to 23, right by 2 puts green's at 8 to 15, and right by 10 puts blue's
                // at 0 to 7.
                argb[y * width + x] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int value) {
        // 262143 is 2^18 - 1, the largest value the 18-bit packing above can take.
        return value < 0 ? 0 : Math.min(value, 262143);
    }

    /** The preview size closest in shape to the view, not larger than needed. */
    private Camera.Size bestSize(List<Camera.Size> sizes) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Without a usable view size, the first size the camera reports is used.
        if (previewViewSize == null || previewViewSize.x <= 0 || previewViewSize.y <= 0) {
            return sizes.get(0);
        }
        // the sensor is landscape: compare with the view turned that way
        float wanted = (float) Math.max(previewViewSize.x, previewViewSize.y) / Math.min(previewViewSize.x, previewViewSize.y);
        Camera.Size best = sizes.get(0);
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size s : sizes) {
            float diff = Math.abs((float) s.width / s.height - wanted);
            // A size wins when its shape is closer by more than 0.01. Within 0.01 of the best
            // shape, it wins only when it is narrower than the current best but still at least as
            // wide as the view's long side.
            if (diff < bestDiff - 0.01f || (Math.abs(diff - bestDiff) <= 0.01f && s.width < best.width
                    && s.width >= Math.max(previewViewSize.x, previewViewSize.y))) {
                best = s;
                bestDiff = diff;
            }
        }
        return best;
    }

    /** How far the preview must turn to be upright on the display. */
    private int orientation(Camera.CameraInfo info) {
        int degrees;
        switch (rotation) {
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
            default:
                degrees = 0;
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // E.g. a front sensor at 270 with display rotation 0 gives (360 - 270 % 360) % 360 =
            // 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // E.g. a back sensor at 90 with display rotation 90 gives (90 - 90 + 360) % 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }
}
