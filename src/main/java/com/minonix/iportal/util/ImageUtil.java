/*
 * Bitmap helpers used across the app. Decoding goes through decodeSampled, which reads only the
 * bounds first and picks a power-of-two sample size; scaleToFit then trims to the exact size.
 * compress and setPickResult lower the JPEG quality step by step until the bytes fit MAX_BYTES.
 * Icon loading maps an address string to a Glide model through imageModel. decodeQRCode writes the
 * shared statics isQR and result, which any later call overwrites.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.minonix.iportal.R;
import com.minonix.iportal.image.ImageFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Picture helpers: reading and shrinking pictures, Base64, round icons, and reading the QR code
 * of a picture (the last one read is kept in {@link #result}, {@link #isQR} tells whether the
 * picture in hand has one).
 */
public class ImageUtil {

    /** Whether the picture last looked at holds a QR code. */
    public static boolean isQR = false;
    /** The QR code last read; toString() gives its text. */
    public static Result result;

    /** Longest side of a picture sent as a whole (compress). */
    private static final int MAX_SIDE = 1280;
    /** Largest JPEG size compress aims at. */
    private static final int MAX_BYTES = 300 * 1024;
    /** Longest side of a chat thumbnail (readBitmapAutoSize). */
    private static final int THUMB_SIDE = 200;

    // ---- reading and shrinking

    private static Bitmap decodeSampled(String path, int maxSide) {
        // A first pass with inJustDecodeBounds fills only outWidth and outHeight, without
        // allocating pixels; for a file that is not a picture they stay non-positive.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        // Doubles the sample while the halved image would still be at least maxSide, so the
        // decoded bitmap never drops below maxSide. Example: 4000 px with maxSide 1280 gives
        // 4000/2=2000 ≥ 1280, so the sample becomes 2; then 4000/4=1000 < 1280 stops. The bitmap
        // decodes at 2000 px, and scaleToFit brings it to 1280.
        while (Math.max(options.outWidth, options.outHeight) / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        // A fresh Options object clears inJustDecodeBounds, so this second pass returns pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * The picture at path made fit for sending: at most 1280 px on its longest side and, as a
     * JPEG, about 300 KB at most. Null when the file is no picture.
     */
    public static Bitmap compress(String path) {
        Bitmap bitmap = decodeSampled(path, MAX_SIDE);
        if (bitmap == null) {
            return null;
        }
        bitmap = scaleToFit(bitmap, MAX_SIDE);
        int quality = 90;
        byte[] bytes = toJpeg(bitmap, quality);
        // Quality steps down 90, 80 … to 30 at the lowest. If even quality 30 stays over 300 KB,
        // that result is kept anyway.
        while (bytes.length > MAX_BYTES && quality > 30) {
            quality -= 10;
            bytes = toJpeg(bitmap, quality);
        }
        // Decoding the JPEG bytes back returns pixels that carry the compression loss, so what the
        // caller later sends matches this size estimate.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** A thumbnail of the picture at path (at most 200 px on its longest side), or null. */
    public static Bitmap readBitmapAutoSize(String path) {
        Bitmap bitmap = decodeSampled(path, THUMB_SIDE);
        if (bitmap == null) {
            return null;
        }
        return scaleToFit(bitmap, THUMB_SIDE);
    }

    /** The bitmap scaled down (aspect kept) to the given width; narrower ones stay as they are. */
    public static Bitmap resizeImage(Bitmap bitmap, int width) {
        // Returns the same object when no shrink is needed, including a width of 0 or less, so
        // callers must not assume they got a copy.
        if (bitmap == null || bitmap.getWidth() <= width || width <= 0) {
            return bitmap;
        }
        // Example: 1000x600 to width 500 gives height round(600*0.5)=300. The max(1, …) keeps a
        // very wide strip at least 1 px tall.
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxSide) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxSide) {
            return bitmap;
        }
        // Example: 2000x1500 with maxSide 1280 gives f=0.64, so the result is 1280x960.
        float f = (float) maxSide / longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * f)),
                Math.max(1, Math.round(bitmap.getHeight() * f)), true);
    }

    private static byte[] toJpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    /**
     * Ends a picture picker that was started for a result: realUrl and thumbUrl name a compressed
     * copy of the picture at path (see compress), oriUrl the picture itself, and selectImages holds
     * the pictures the caller passed in (extra "selectImages") with this one added, up to the
     * caller's "limitCount". A file that is no picture gives RESULT_CANCELED and a toast.
     */
    @SuppressWarnings("unchecked")
    public static void setPickResult(Activity picker, String path) {
        Bitmap bitmap = compress(path);
        if (bitmap == null) {
            ToastUtil.show("获取图片失败");
            picker.setResult(Activity.RESULT_CANCELED);
            return;
        }
        // The copy goes under the app's "/picked" folder, named by the current time in
        // milliseconds.
        File copy = new File(FileUtil.getDirectory("/picked"), System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(copy)) {
            // The bitmap from compress is encoded again: at 90 first, then at 80 down to 30 until
            // it fits MAX_BYTES, as in compress.
            byte[] bytes = toJpeg(bitmap, 90);
            for (int q = 80; bytes.length > MAX_BYTES && q >= 30; q -= 10) {
                bytes = toJpeg(bitmap, q);
            }
            out.write(bytes);
        } catch (IOException e) {
            SeuLogUtil.error(e);
            ToastUtil.show("获取图片失败");
            picker.setResult(Activity.RESULT_CANCELED);
            return;
        }
        Intent request = picker.getIntent();
        ArrayList<ImageFile> images = new ArrayList<>();
        Serializable given = request.getSerializableExtra("selectImages");
        if (given instanceof ArrayList) {
            images.addAll((ArrayList<ImageFile>) given);
        }
        // limitCount defaults to no limit. At the limit, the new picture is not added to
        // selectImages, but realUrl, thumbUrl and oriUrl still name it. Example: limit 9 with 9
        // pictures passed in → the list comes back unchanged.
        if (images.size() < request.getIntExtra("limitCount", Integer.MAX_VALUE)) {
            // The ImageFile keeps the original path, and its thumbnail points at the compressed
            // copy.
            ImageFile image = new ImageFile(path);
            image.setThumbPath(copy.getAbsolutePath());
            images.add(image);
        }
        Intent data = new Intent();
        data.putExtra("realUrl", copy.getAbsolutePath());
        data.putExtra("thumbUrl", copy.getAbsolutePath());
        data.putExtra("oriUrl", path);
        data.putExtra("selectImages", images);
        picker.setResult(Activity.RESULT_OK, data);
    }

    // ---- Base64

    /** The bitmap as a JPEG in Base64 (no line breaks); "" for null. */
    public static String imgToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return "";
        }
        // NO_WRAP keeps the output on a single line.
        return Base64.encodeToString(toJpeg(bitmap, 90), Base64.NO_WRAP);
    }

    /**
     * The picture in a Base64 string (a "data:...;base64," head is skipped). When a folder and a
     * file name are given, it is also saved there as a JPEG. Null when it is no picture.
     */
    public static Bitmap base64ToBitmap(String base64, String dir, String fileName) {
        if (base64 == null) {
            return null;
        }
        // Handles data URLs: "data:image/png;base64,AAAA" becomes "AAAA", and plain Base64 passes
        // through unchanged.
        int comma = base64.indexOf("base64,");
        if (comma >= 0) {
            base64 = base64.substring(comma + "base64,".length());
        }
        byte[] bytes;
        try {
            // Malformed Base64 throws IllegalArgumentException and yields null. Bytes that decode
            // but are not a picture give null from decodeByteArray.
            bytes = Base64.decode(base64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Saves only when there is a picture and both the folder and the name are non-empty. A
        // write failure is logged, and the bitmap is still returned.
        if (bitmap != null && dir != null && dir.length() > 0 && fileName != null && fileName.length() > 0) {
            File file = new File(dir, fileName);
            // Creates the folder, and any sub-folders the file name contains, before writing.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                SeuLogUtil.error(e);
            }
        }
        return bitmap;
    }

    // ---- round icons

    /** What Glide loads for an address: "drawable://<id>" a resource, a relative path on the portal. */
    static Object imageModel(String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        if (url.startsWith("drawable://")) {
            try {
                return Integer.parseInt(url.substring("drawable://".length()));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        // Absolute addresses and on-device paths under /storage or /data are loaded as given.
        if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file:")
                || url.startsWith("content:") || url.startsWith("/storage") || url.startsWith("/data")) {
            return url;
        }
        // Anything else is taken as relative to the portal: "img/a.png" and "/img/a.png" both
        // become Urls.URL_APP_STORE + "/img/a.png".
        return Urls.URL_APP_STORE + (url.startsWith("/") ? "" : "/") + url;
    }

    /** Shows a picture from an address ("drawable://<id>" for a resource) cut round. */
    public static void showNetWorkRoundImage(String url, ImageView imageView) {
        // Using the application context ties the load to the app rather than to the view's
        // activity, so stopping that activity does not pause the load.
        Glide.with(imageView.getContext().getApplicationContext())
                .load(imageModel(url))
                .placeholder(R.drawable.user)
                .error(R.drawable.user)
                .circleCrop()
                .into(imageView);
    }

    /**
     * Shows an app icon: an address as for showNetWorkRoundImage, or a bare resource id (the home
     * page's tiles keep theirs so); the plain app icon while it loads or without one.
     */
    public static void showAppIcon(Context context, String iconUrl, ImageView imageView) {
        // An all-digit string is taken as a resource id, e.g. "123" → Integer 123; anything else
        // follows the imageModel rules. No error drawable is set, so Glide keeps showing the
        // placeholder when a load fails.
        Object model = iconUrl != null && iconUrl.matches("\\d+") ? Integer.valueOf(iconUrl) : imageModel(iconUrl);
        Glide.with(context).load(model).placeholder(R.drawable.app_icon_bg).into(imageView);
    }

    /** The fixed round icons of the Luas site: 1 notices box, 2 other boxes, 3 a person. */
    public static void showLuasRoundImage(ImageView imageView, int index) {
        int res;
        switch (index) {
            case 1:
                res = R.drawable.luas_round_1;
                break;
            case 2:
                res = R.drawable.luas_round_2;
                break;
            // Any index other than 1 or 2, including 0 or a negative one, gets the person icon.
            default:
                res = R.drawable.luas_round_3;
                break;
        }
        Glide.with(imageView.getContext().getApplicationContext()).load(res).circleCrop().into(imageView);
    }

    // ---- QR codes

    /**
     * Reads the QR code in a picture. Sets {@link #result} to it and {@link #isQR} to whether
     * there was one; returns it, or null.
     */
    public static Result decodeQRCode(Bitmap bitmap) {
        Result found = null;
        if (bitmap != null) {
            int w = bitmap.getWidth(), h = bitmap.getHeight();
            // One int per pixel: a 3000x4000 bitmap takes 12,000,000 ints, about 48 MB.
            int[] pixels = new int[w * h];
            bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            // TRY_HARDER trades speed for finding codes in harder pictures. CHARACTER_SET reads
            // text that declares no encoding as UTF-8.
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            try {
                found = new QRCodeReader().decode(
                        new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            } catch (Exception e) {
                found = null;
            }
        }
        // isQR is updated on every call, but result is replaced only on success, so after a failed
        // read it still holds the previous code. Check isQR before using result.
        isQR = found != null;
        if (found != null) {
            result = found;
        }
        return found;
    }
}
