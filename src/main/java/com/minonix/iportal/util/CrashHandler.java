/*
 * Saves uncaught exceptions to files under the crash folder. init installs the shared instance as
 * the default handler and keeps the previous one. uncaughtException writes a report with the time,
 * package, device, thread and stack trace into its own file. It then always calls the previous
 * handler, even if writing failed.
 */
package com.minonix.iportal.util;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes an uncaught exception, with the time and the device, into a new file under
 * FileUtil.PERSONAL_PATH + "/crash/" (sent on the next start), then hands on to the previous
 * handler.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * The single instance is created lazily by getInstance.
     */
    private static CrashHandler instance;
    private Thread.UncaughtExceptionHandler previous;
    private Context context;

    private CrashHandler() {
    }

    /**
     * getInstance is synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // A repeated init does not store this handler as its own previous handler, which would
        // make it call itself endlessly.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Errors while writing are caught and logged, so the previous handler below still gets
            // the exception.
            save(thread, ex);
        } catch (IOException | RuntimeException e) {
            SeuLogUtil.error(e);
        }
        if (previous != null) {
            previous.uncaughtException(thread, ex);
        }
    }

    private void save(Thread thread, Throwable ex) throws IOException {
        Date now = new Date();
        StringWriter trace = new StringWriter();
        ex.printStackTrace(new PrintWriter(trace));
        StringBuilder sb = new StringBuilder();
        sb.append("time: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now)).append('\n');
        // context is null if init was never called, in which case the package line is left empty.
        sb.append("app: ").append(context == null ? "" : context.getPackageName()).append('\n');
        sb.append("device: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                .append(", Android ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("thread: ").append(thread.getName()).append('\n');
        sb.append(trace).append('\n');

        File dir = new File(FileUtil.PERSONAL_PATH + "/crash/");
        if (!dir.exists()) {
            // The result of mkdirs is ignored. If the folder cannot be made, the stream below
            // throws an IOException, which uncaughtException logs.
            dir.mkdirs();
        }
        // Milliseconds are part of the file name, so two crashes in the same second get separate
        // files.
        File file = new File(dir, "crash-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.ROOT).format(now) + ".log");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
