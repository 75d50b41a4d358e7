/*
 * Turns a user's login name and id into a square QR bitmap. The fields go into an ordered JSON
 * object, and ZXing's QRCodeWriter encodes its text into a BitMatrix. Each module of that matrix
 * is then copied, black or white, into an ARGB_8888 Bitmap.
 */
package com.minonix.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.minonix.iportal.util.SeuLogUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * QR codes the app shows.
 */
public class QRCodeEvents {

    /**
     * Requested width and height in pixels, passed as both dimensions to the writer; the bitmap
     * takes the matrix's own size, read back after encoding.
     */
    private static final int SIZE = 400;

    /**
     * The user's card as a QR code: JSON {"type":"user","userId":..,"loginName":..}, what the
     * scanner reads to find the user. Null when it cannot be made.
     */
    public static Bitmap loadQRcode(String loginName, String userId) {
        // The true argument makes fastjson keep insertion order, so the encoded text always lists
        // type, userId, loginName in that order.
        JSONObject card = new JSONObject(true);
        card.put("type", "user");
        card.put("userId", userId);
        card.put("loginName", loginName);
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // A quiet zone one module wide instead of the writer's wider default, leaving more of the
        // size for the code itself.
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(card.toJSONString(), BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int w = matrix.getWidth();
            int h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Row-major layout: the cell at column x of row y goes to index y*w + x, which
                    // is what setPixels expects with stride w.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            return bitmap;
        } catch (WriterException e) {
            // Encoding failures are logged and turned into null, so callers must check the result
            // before drawing it.
            SeuLogUtil.error(e);
            return null;
        }
    }
}
