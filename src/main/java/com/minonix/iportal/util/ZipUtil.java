/*
 * zipFiles walks a folder depth-first and writes one entry per regular file into a stream that the
 * caller opened and must close. Folder names become path prefixes, and empty folders add nothing.
 * The renameFile overloads wrap File.renameTo.
 */
package com.minonix.iportal.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zipping files and renaming files.
 */
public class ZipUtil {

    /**
     * Adds a file (or a folder, recursively) to an open zip stream under baseDir. A file is
     * stored as entryName when one is given, else under its own name. Errors are logged.
     */
    public static void zipFiles(File file, ZipOutputStream out, String baseDir, String entryName) {
        String base = baseDir == null ? "" : baseDir;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles gives null when the folder cannot be read, and such a folder is skipped.
            if (children == null) {
                return;
            }
            // For example, folder photos holding a.jpg, with base "" and entryName album, gives
            // the entry album/a.jpg.
            String dir = base + (entryName != null && entryName.length() > 0 ? entryName : file.getName()) + "/";
            for (File child : children) {
                // Children always use their own names; entryName applies only at the top level.
                zipFiles(child, out, dir, null);
            }
            return;
        }
        String name = base + (entryName != null && entryName.length() > 0 ? entryName : file.getName());
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            out.putNextEntry(new ZipEntry(name));
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at the end of the file, which ends the loop.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.closeEntry();
        } catch (IOException e) {
            SeuLogUtil.error(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /** Renames (moves) oldPath to newPath, making the new folder if needed. */
    public static boolean renameFile(String oldPath, String newPath) {
        File from = new File(oldPath);
        File to = new File(newPath);
        if (!from.exists()) {
            return false;
        }
        if (to.getParentFile() != null) {
            // The result of mkdirs is not checked; a failed mkdirs shows up as renameTo returning
            // false.
            to.getParentFile().mkdirs();
        }
        return from.renameTo(to);
    }

    /** Renames a file within its folder; returns the renamed file (the old one if it failed). */
    public static File renameFile(File file, String newName) {
        // The new file stays in the same folder, so no folder is created.
        File to = new File(file.getParentFile(), newName);
        if (file.renameTo(to)) {
            return to;
        }
        return file;
    }
}
