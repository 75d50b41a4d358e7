/*
 * Resolves the app's storage root once, at class load, and builds sub-folders under it, creating
 * them on demand. Also reads text files, maps a format to a MIME type or to a picture/file
 * category, and opens files in other apps through a FileProvider URI with read permission granted.
 */
package com.minonix.iportal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The app's folders and file helpers. Every folder is under the app's external files dir, or its
 * internal files dir when there is no external storage.
 */
public class FileUtil {

    /**
     * Extensions counted as pictures. They are compared after extension() strips a leading dot and
     * lower-cases, so ".PNG" matches.
     */
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    /** Root of the app's folders. */
    public static final String EXTERNALS_STORAGE = rootPath();
    /** Personal files: crash logs are in "/crash/" under it. */
    public static final String PERSONAL_PATH = getDirectory("/personal");
    /** Pictures saved from web pages. */
    public static final String WEBVIEW_PICTURE_SOURCE = getDirectory("/pictures");

    /**
     * Runs during class initialization, before PERSONAL_PATH and WEBVIEW_PICTURE_SOURCE, which
     * read EXTERNALS_STORAGE through getDirectory, so the field order above matters. Falls back to
     * the internal files dir; with no context at all, it uses an "iportal" folder in the JVM temp
     * dir.
     */
    private static String rootPath() {
        Context context = SeuMobileUtil.getContext();
        File dir = null;
        if (context != null) {
            dir = context.getExternalFilesDir(null);
            if (dir == null) {
                dir = context.getFilesDir();
            }
        }
        if (dir == null) {
            dir = new File(System.getProperty("java.io.tmpdir"), "iportal");
        }
        return dir.getAbsolutePath();
    }

    /** The folder EXTERNALS_STORAGE + sub, made when missing. */
    public static String getDirectory(String sub) {
        // The separator is added only when sub lacks one, so "pictures" and "/pictures" both give
        // root + "/pictures".
        String path = EXTERNALS_STORAGE + (sub.startsWith("/") ? "" : "/") + sub;
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /** The file as UTF-8 text, "" when it cannot be read. */
    public static String read(File file) {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            SeuLogUtil.error(e);
            return "";
        }
    }

    /** Hands a downloaded package to the installer. */
    public static void openApk(Activity activity, File file) {
        open(activity, file, "application/vnd.android.package-archive");
    }

    /** Opens a downloaded file with an app for its format (e.g. "pdf"). */
    public static void openFile(Context context, String path, String format) {
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension(format));
        open(context, new File(path), mime == null ? "*/*" : mime);
    }

    /** Folder, ending with "/", where a downloaded file of the format is kept. */
    public static String getFilePathByFormat(Context context, String format) {
        // Picture formats go to the dialog image folder and everything else to the dialog file
        // folder; either way a trailing "/" is added.
        if ("pic".equals(getFileTypeByFormat(context, format))) {
            return SettingManager.DIALOG_IMAGE_PATH + "/";
        }
        return SettingManager.DIALOG_FILE_PATH + "/";
    }

    /** "pic" for picture formats, else "file". */
    public static String getFileTypeByFormat(Context context, String format) {
        return PICTURES.contains(extension(format)) ? "pic" : "file";
    }

    public static String changeBtoKb(long size) {
        return SeuUtil.changeBtoKb(size);
    }

    private static String extension(String format) {
        if (format == null) {
            return "";
        }
        String ext = format.startsWith(".") ? format.substring(1) : format;
        return ext.toLowerCase(Locale.ROOT);
    }

    private static void open(Context context, File file, String mime) {
        // The authority must be the package name + ".fileprovider". FileProvider throws
        // IllegalArgumentException for a file outside its configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // without it Android throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有可以打开此文件的应用");
        }
    }
}
