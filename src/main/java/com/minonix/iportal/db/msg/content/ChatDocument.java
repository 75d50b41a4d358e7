/*
 * Holds a file message's file and name and keeps them tied to the owning chat. Setting the file
 * first binds it to this part's chat, so later edits made on the ChatFile itself also rewrite the
 * chat content; it then rewrites the content to record the new file. showImage only forwards to
 * the file.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.db.msg.content.obj.ChatFile;

/**
 * Content of a file message (content type 12).
 */
public class ChatDocument extends ChatPart {

    private static final long serialVersionUID = 1L;

    private ChatFile file;
    private String name;

    public ChatFile getFile() {
        return file;
    }

    public void setFile(ChatFile file) {
        this.file = file;
        adopt(file);
        changed();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{file};
    }

    // Shows the file's picture when it is one (see ChatFile.showImage).
    public void showImage(ImageView view, Context context, RequestOptions options, String chatId) {
        if (file != null) {
            file.showImage(view, context, options, chatId);
        }
    }
}
