/*
 * Formats sizes, phone numbers and download addresses, and empties or measures cache folders on
 * disk. It also hides action bars and shows an animated empty view in place of a list. The methods
 * share no state; only the constants are static. Several methods build on one another:
 * getFileSizeStr sums sizeOf and formats the total with changeBtoKb, clearWebviewCache empties its
 * folders through clearFiles, and the three-argument getMobileStyle masks each line the
 * one-argument form produces.
 */
package com.minonix.iportal.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Patterns;
import android.view.ViewGroup;
import android.widget.AbsListView;

import androidx.appcompat.app.AppCompatActivity;

import com.minonix.iportal.view.GifMovieView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 */
public class SeuUtil {

    /** The app's package: log tag and the package of resources looked up by name. */
    public static final String SUDY_TAG = "com.minonix.iportal";

    /** Separators between several numbers in one contact field. */
    private static final Pattern NUMBER_SEPARATOR = Pattern.compile("(\\,)|(\\|)|(\\，)");

    /** Download address of a stored file (resId) of a message or picture (id). */
    public static String analyzeFileUrl(String resId, String id) {
        // Both values pass through encode, so an '&' or '=' inside an id cannot break the query,
        // and a null id becomes an empty parameter.
        return Urls.DOWNLOAD_URL + "?resId=" + encode(resId) + "&id=" + encode(id);
    }

    /** A size in bytes as text, e.g. "512B", "12.5KB", "3.2MB". */
    public static String changeBtoKb(long size) {
        // Sizes below 1024 are printed as whole bytes, and so are negative sizes, e.g. -5 gives
        // "-5B".
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            // Locale.ROOT keeps the decimal point a dot on every device locale; e.g. 1536 / 1024.0
            // = 1.5 gives "1.5KB".
            return String.format(Locale.ROOT, "%.1fKB", size / 1024.0);
        }
        if (size < 1024L * 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.ROOT, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }

    /** Deletes what the folders hold (and files given directly). */
    public static void clearFiles(File... files) {
        for (File file : files) {
            // Missing or null entries are skipped rather than failing the whole call.
            if (file == null || !file.exists()) {
                continue;
            }
            // A folder passed in is kept and only emptied; a plain file passed in is deleted.
            if (file.isDirectory()) {
                // listFiles returns null when the folder cannot be read, which leaves that folder
                // untouched.
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        // The child is emptied first because File.delete fails on a folder that is
                        // not empty; failed deletes are ignored.
                        clearFiles(child);
                        child.delete();
                    }
                }
            } else {
                file.delete();
            }
        }
    }

    /** Total size of the files and folders as text. */
    public static String getFileSizeStr(File... files) {
        long total = 0;
        for (File file : files) {
            total += sizeOf(file);
        }
        return changeBtoKb(total);
    }

    /**
     * Recursive total of file lengths; a folder that cannot be listed counts as 0.
     */
    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += sizeOf(child);
            }
        }
        return total;
    }

    /** Drops the web views' disk cache. */
    public static void clearWebviewCache(Context context) {
        context.deleteDatabase("webview.db");
        context.deleteDatabase("webviewCache.db");
        File cacheDir = context.getCacheDir();
        // Only the contents of these three folders are removed, while the folders themselves
        // remain.
        clearFiles(new File(cacheDir, "webviewCache"), new File(cacheDir, "org.chromium.android_webview"),
                new File(cacheDir, "WebView"));
    }

    public static void copyFile(File from, File to) throws IOException {
        File parent = to.getParentFile();
        // Missing parent folders are created first, or opening the output stream would fail; the
        // result of mkdirs is not checked.
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The target is overwritten, and both streams are closed even when a read or write throws.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
    }

    /** The number with its middle digits masked, e.g. "138****5678". */
    public static String getMobileHideStyle(String number) {
        if (number == null) {
            return "";
        }
        // Numbers shorter than 7 characters are returned unmasked.
        if (number.length() < 7) {
            return number;
        }
        // Keeps the first 3 and last 4 characters, e.g. "13812345678" gives "138" + "****" +
        // "5678".
        return number.substring(0, 3) + "****" + number.substring(number.length() - 4);
    }

    /** Several numbers in one field, one per line. */
    public static String getMobileStyle(String numbers) {
        if (numbers == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // Splits on ASCII comma, pipe or full-width comma; e.g. "138, |139" gives "138" and "139"
        // on two lines, because blank parts are dropped and each part is trimmed.
        for (String part : NUMBER_SEPARATOR.split(numbers)) {
            if (part.trim().length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(part.trim());
        }
        return sb.toString();
    }

    /** As getMobileStyle, masked when the contact is a parent on a NanWai site. */
    public static String getMobileStyle(String numbers, String identity, Context context) {
        String text = getMobileStyle(numbers);
        if (!SeuMobileUtil.isNanwaiParent(identity)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        // Each line of the formatted text is masked on its own with getMobileHideStyle.
        for (String line : text.split("\n")) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(getMobileHideStyle(line));
        }
        return sb.toString();
    }

    public static String getUUID() {
        // Gives 32 hex characters with the dashes removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static void hideActionBar(Activity activity) {
        // The support bar is checked first, and the method returns after it so the platform bar is
        // not also consulted.
        if (activity instanceof AppCompatActivity) {
            androidx.appcompat.app.ActionBar bar = ((AppCompatActivity) activity).getSupportActionBar();
            if (bar != null) {
                bar.hide();
            }
            return;
        }
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            bar.hide();
        }
    }

    public static boolean isTablet(Context context) {
        // Only the size bits of screenLayout are compared, so both LARGE and XLARGE screens count
        // as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isUrl(String text) {
        return text != null && Patterns.WEB_URL.matcher(text.trim()).matches();
    }

    /** Shows the animated picture (a GIF drawable) in place of the list while it is empty. */
    public static GifMovieView setListEmptyView(Context context, AbsListView listView, int gifRes) {
        GifMovieView view = new GifMovieView(context);
        view.setMovieResource(gifRes);
        // Any earlier empty view is detached from its parent so repeated calls do not stack views
        // on top of one another.
        if (listView.getEmptyView() != null && listView.getEmptyView().getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getEmptyView().getParent()).removeView(listView.getEmptyView());
        }
        // When the list's parent is not a ViewGroup, the view is not added to the screen but is
        // still set as the empty view.
        if (listView.getParent() instanceof ViewGroup) {
            ((ViewGroup) listView.getParent()).addView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        listView.setEmptyView(view);
        return view;
    }

    /** As setListEmptyView, on a grey ground. */
    public static GifMovieView setListGrayEmptyView(Context context, AbsListView listView, int gifRes) {
        GifMovieView view = setListEmptyView(context, listView, gifRes);
        // Paints a light grey background behind the picture.
        view.setBackgroundColor(Color.rgb(0xf2, 0xf2, 0xf2));
        return view;
    }

    private static String encode(String text) {
        try {
            // UTF-8 is always supported on the platform, so the catch only wraps a checked
            // exception.
            return URLEncoder.encode(text == null ? "" : text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
