/*
 * Tests the QR scanner on a device without a camera. picture encodes a text as a QR code PNG in
 * the app's cache directory. scan launches MipcaActivityCapture, taps its album button and answers
 * the GET_CONTENT request with that file's Uri, so the scanner decodes the picture. Native
 * graphics mode makes the Bitmap pixels and the PNG encoding real; setUp and tearDown save and
 * restore the process-wide CookieHandler around each test.
 */
package com.minonix.iportal.home;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.zxing.client.MipcaActivityCapture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The QR scanner; without a camera it reads a picked picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest {
    private AppHost host;
    /**
     * Static so that tearDown can put back the handler that was in place before this test.
     */
    private static CookieHandler cookies;

    @Before
    public void setUp() {
        // this test's sandbox (native pictures) makes an HTTP client of its own, which sets the
        // process's cookie handler: the other tests' one is put back after
        cookies = CookieHandler.getDefault();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Puts back the handler saved in setUp, undoing the one the native sandbox's HTTP client
        // installed.
        CookieHandler.setDefault(cookies);
    }

    private static Uri picture(String text) throws Exception {
        // A 240 by 240 module matrix; the UTF-8 hint lets non-ASCII text survive the round trip.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240,
                Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        Bitmap bitmap = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                // Set modules become black pixels, the rest white, giving the decoder a plain
                // high-contrast image.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        // The hash in the name gives different texts different files; the same text overwrites its
        // own file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "qr" + text.hashCode() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** The scanner, its album tapped and the picture picked. */
    private Activity scan(String text) throws Exception {
        Activity scanner = host.launch(MipcaActivityCapture.class);
        assertTrue(AppHost.describe(scanner).contains("没有可用的相机"));
        scanner.findViewById(R.id.capture_album).performClick();
        // The album tap must start a content pick for a result, and this takes that request off
        // the queue.
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Delivers the picked picture back, as if the picker returned it with RESULT_OK.
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture(text)));
        // Runs the queued work, so decoding and its result are done before the caller checks the
        // screen.
        AppHost.idle();
        return scanner;
    }

    @Test
    public void pickedPictureIsReadAndItsTextShown() throws Exception {
        Activity scanner = scan("借书证 2026001");
        assertEquals("借书证 2026001", ((TextView) scanner.findViewById(R.id.capture_result)).getText().toString());
    }

    @Test
    public void anAddressOpensInTheWebContainer() throws Exception {
        // An address on the stub server; scanning it must open the web container with it instead
        // of showing it as text.
        String page = AppHost.server().getBaseUrl() + "/webapp/101/index.html";
        Activity scanner = scan(page);
        Intent opened = shadowOf(scanner).getNextStartedActivity();
        assertEquals(WebAppActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(page, opened.getStringExtra("urls"));
        // After handing the address to WebAppActivity, the scanner finishes itself.
        assertTrue(scanner.isFinishing());
    }
}
