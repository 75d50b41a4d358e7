/*
 * Describes one file and can show it when it is a picture. Each setter rewrites the bound chat's
 * content. showImage reads format, path and resId to pick the source.
 */
package com.minonix.iportal.db.msg.content.obj;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.db.msg.content.ChatPart;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

/**
 * A file: localNet 0 is a file on the device, else one already on the server (resId); chatId is
 * the message it came from.
 */
public class ChatFile extends ChatPart {

    private static final long serialVersionUID = 1L;

    private int localNet;
    private String name;
    // bytes
    private long size;
    private String format;
    private String resId;
    private String path;
    private String chatId;

    public int getLocalNet() {
        return localNet;
    }

    public void setLocalNet(int localNet) {
        this.localNet = localNet;
        changed();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
        changed();
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
        changed();
    }

    public String getResId() {
        return resId;
    }

    public void setResId(String resId) {
        this.resId = resId;
        changed();
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
        changed();
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
        changed();
    }

    // Shows a picture file (local copy, else from the server); other files keep the view's icon.
    public void showImage(ImageView view, Context context, RequestOptions options, String id) {
        // "pic".equals(...) puts the literal first, so a null type from FileUtil is treated as
        // "not a picture" instead of throwing.
        if (!"pic".equals(FileUtil.getFileTypeByFormat(context, format))) {
            return;
        }
        Object source = null;
        // The local copy wins only while the file still exists; if it has been deleted, the server
        // copy is loaded by resId.
        if (path != null && path.length() > 0 && new File(path).exists()) {
            source = new File(path);
        } else if (resId != null && resId.length() > 0) {
            // The id the caller passes, not this object's chatId field, goes to
            // SeuUtil.analyzeFileUrl.
            source = SeuUtil.analyzeFileUrl(resId, id);
        }
        // With neither source the view is left untouched, unlike ChatPhoto, which clears its view.
        if (source != null) {
            // The caller's RequestOptions are applied to the load, so the caller controls the
            // loading settings.
            Glide.with(context).load(source).apply(options).into(view);
        }
    }
}
