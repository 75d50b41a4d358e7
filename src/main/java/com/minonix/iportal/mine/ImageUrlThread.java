/*
 * Fetches the pressed image off the main thread, decodes it and searches it for a QR code. It
 * publishes the outcome through the activity's imgurl and the static ImageUtil.result and
 * ImageUtil.isQR, then signals the activity's handler. Those fields are written just before the
 * message is sent, so the handler should read them only after message 0 arrives.
 */
package com.minonix.iportal.mine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.Result;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuLogUtil;
import com.minonix.iportal.view.SeuWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * For an image the user pressed in the about page: keeps its address for saving, loads it and
 * looks for a QR code in it (ImageUtil.isQR / ImageUtil.result), then tells the page's handler
 * (message 0) so the dialog can offer to open the code.
 */
class ImageUrlThread extends Thread {
    private final AboutUsActivity activity;
    private final String data;

    ImageUrlThread(AboutUsActivity activity, String data) {
        this.activity = activity;
        this.data = data;
    }

    @Override
    public void run() {
        // the web view hands "<image url>===iportal_js===<remark>"
        String url = data == null ? "" : data.split(SeuWebView.IMAGE_DATA_SEPARATOR, -1)[0];
        activity.imgurl = url;
        Result result = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(20000);
            conn.setReadTimeout(20000);
            // Any status other than 200 leaves result null, so the handler is told there is no QR
            // code.
            if (conn.getResponseCode() == 200) {
                Bitmap bitmap;
                try (InputStream in = conn.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                if (bitmap != null) {
                    result = ImageUtil.decodeQRCode(bitmap);
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            SeuLogUtil.error(e);
        }
        // These writes run on every path, failures included, so a result left over from an earlier
        // image is always overwritten.
        ImageUtil.result = result;
        ImageUtil.isQR = result != null;
        activity.handler.sendEmptyMessage(0);
    }
}
