/*
 * Keeps one ORMLite row per downloaded file, mapping a key to the name the file was saved under,
 * and picks free names for new downloads. saveFileState inserts the row or overwrites the one with
 * the same key. loadFileName and downLoadState both go through load, which treats a null key or a
 * database error as "no row". reNameFile looks only at the file system and never touches the
 * table, so a caller that saves under the returned path must store that name itself.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.minonix.iportal.db.DBHelper;

import java.io.File;
import java.sql.SQLException;

/**
 * The record of a downloaded file, keyed "<message or file id>_<resId>", with the name the file
 * got on the device.
 */
@DatabaseTable(tableName = "t_m_filestate")
public class FileState {

    /**
     * The key is the primary key, so saving a second state with the same key replaces the stored
     * name instead of adding a row.
     */
    @DatabaseField(id = true)
    private String msgId;
    @DatabaseField
    private String fileName;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public static void saveFileState(Context context, FileState state) {
        try {
            DBHelper.getInstance(context).getFileStateDao().createOrUpdate(state);
        } catch (SQLException e) {
            // A failed save is only printed and the caller gets no signal. A row saved earlier
            // keeps its old name; otherwise the file reads as not downloaded.
            e.printStackTrace();
        }
    }

    // The saved name of the file, or null.
    public static String loadFileName(Context context, String key) {
        FileState state = load(context, key);
        return state == null ? null : state.fileName;
    }

    // Whether the file was downloaded (a record exists).
    public static boolean downLoadState(Context context, String key) {
        return load(context, key) != null;
    }

    // A free path like the given one: "a.pdf", else "a(1).pdf", "a(2).pdf"...
    public static String reNameFile(String path) {
        if (!new File(path).exists()) {
            return path;
        }
        // Example: "/sd/a.pdf" exists, so base "/sd/a" and ext ".pdf" give "/sd/a(1).pdf". For
        // "/sd/x.v/file" the last dot comes before the last slash, so no extension is split off
        // and the result is "/sd/x.v/file(1)".
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        String base = dot > slash ? path.substring(0, dot) : path;
        String ext = dot > slash ? path.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = base + "(" + i + ")" + ext;
            if (!new File(candidate).exists()) {
                return candidate;
            }
        }
    }

    private static FileState load(Context context, String key) {
        if (key == null) {
            return null;
        }
        try {
            return DBHelper.getInstance(context).getFileStateDao().queryForId(key);
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }
}
