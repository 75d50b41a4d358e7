/*
 * Scans QR codes from live camera frames, or from one picture chosen through a content picker, and
 * sends the first text found to handle. The camera is opened in onResume and released in onPause.
 * Preview starts once both a camera and a valid surface exist, so whichever of onResume and
 * surfaceCreated comes second starts it. Frames are decoded one at a time on a single background
 * thread, with the decoding flag touched only on the UI thread. Once handle runs, done stops
 * further frames and keeps onResume from reopening the camera.
 */
package com.minonix.zxing.client;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The QR scanner: reads a QR code from the camera's frames, or, without a camera, from a
 * picture the user picks. Started for a result, it returns the text ("result"); otherwise a web
 * address opens in the web container and any other text is shown.
 */
public class MipcaActivityCapture extends SudyActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final int PICK_IMAGE = 1;

    /**
     * A single thread, so at most one frame is decoded at a time; onDestroy interrupts it.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private Camera camera;
    private SurfaceHolder holder;
    private TextView hintView;
    private TextView resultView;
    /**
     * True while a frame is queued or being decoded; later frames are dropped until the result is
     * back on the UI thread.
     */
    private boolean decoding;
    /**
     * Set once a code has been handled; the screen then stays on that result.
     */
    private boolean done;

    @Override
    protected void setRootView() {
        super.setRootView();
        setContentView(R.layout.activity_capture);
    }

    @Override
    protected void initWidght() {
        super.initWidght();
        setTitleBack(true, R.drawable.nav_back_black);
        setTitleName("扫一扫");
        hintView = findViewById(R.id.capture_hint);
        resultView = findViewById(R.id.capture_result);
        SurfaceView preview = findViewById(R.id.capture_preview);
        holder = preview.getHolder();
        holder.addCallback(this);
        findViewById(R.id.capture_album).setOnClickListener(v -> pickImage());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After a result, returning to this screen does not restart scanning.
        if (done) {
            return;
        }
        try {
            // Camera.open() returns the first back-facing camera or null if there is none, and
            // throws if the camera cannot be opened, so both outcomes end in the album hint.
            camera = Camera.getNumberOfCameras() > 0 ? Camera.open() : null;
        } catch (RuntimeException e) {
            SeuLogUtil.error(e);
            camera = null;
        }
        if (camera == null) {
            hintView.setText("没有可用的相机，请从相册选择二维码图片");
            return;
        }
        hintView.setText("将二维码放入框内，即可自动扫描");
        startPreview();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releasing on pause frees the camera for other apps and stops frames while the picker is
        // open.
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        decoder.shutdownNow();
    }

    private void startPreview() {
        // Before surfaceCreated the surface is not yet valid; surfaceCreated calls this again.
        if (camera == null || holder.getSurface() == null || !holder.getSurface().isValid()) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared first so that no frame is delivered for a camera that is
            // being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /** Each frame is read while the last one is not being read still. */
    @Override
    public void onPreviewFrame(final byte[] data, Camera cam) {
        // Frames arrive on the UI thread because the camera was opened there, so this check and
        // the flag set below cannot race with the reset below.
        if (decoding || done || cam == null) {
            return;
        }
        // The preview size is read here so the worker needs only the frame bytes and that size.
        final Camera.Size size = cam.getParameters().getPreviewSize();
        decoding = true;
        decoder.execute(() -> {
            Result result = null;
            try {
                // In the default preview format the first width x height bytes are luminance,
                // which is all the reader uses. The crop covers the whole frame, unmirrored.
                PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                        0, 0, size.width, size.height, false);
                // decode throws rather than returning null when no code is found, and the catch
                // leaves the result null.
                result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            } catch (Exception e) {
                // no code in this frame
            }
            final Result found = result;
            // The flag is cleared on the UI thread, where onPreviewFrame reads it, so the next
            // frame is accepted only after this one is handled.
            runOnUiThread(() -> {
                decoding = false;
                if (found != null) {
                    handle(found.getText());
                }
            });
        });
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result is ignored, and the camera reopened by onResume
        // keeps scanning.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // onActivityResult runs before onResume, so when a code is found handle sets done first
        // and the camera is not reopened.
        Result result = ImageUtil.decodeQRCode(readPicture(data.getData()));
        if (result == null) {
            ToastUtil.show("未发现二维码");
        } else {
            handle(result.getText());
        }
    }

    private Bitmap readPicture(Uri uri) {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            SeuLogUtil.error(e);
            return null;
        }
    }

    /** What the code says: back to the caller, a web page, or shown. */
    private void handle(String text) {
        done = true;
        // done and the released camera together stop any new frames from being decoded.
        releaseCamera();
        // Non-null only when this screen was started for a result; the caller then receives the
        // text under the key result.
        if (getCallingActivity() != null) {
            setResult(RESULT_OK, new Intent().putExtra("result", text));
            finish();
            return;
        }
        // Only http and https texts open the web page, passed under the extras title and urls.
        if (text.startsWith("http://") || text.startsWith("https://")) {
            Intent intent = new Intent(this, WebAppActivity.class);
            intent.putExtra("title", "扫描结果");
            intent.putExtra("urls", text);
            startActivity(intent);
            finish();
            return;
        }
        // Any other text stays on this screen, and scanning does not resume while this activity
        // lives, since done stays set.
        hintView.setText("扫描结果");
        resultView.setText(text);
        resultView.setVisibility(View.VISIBLE);
    }
}
