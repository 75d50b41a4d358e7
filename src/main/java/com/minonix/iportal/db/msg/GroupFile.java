/*
 * Holds one group file entry as plain data and hands picture display to the ChatFile it wraps.
 * Java serialization writes the wrapped ChatFile too, but the chat link inside ChatPart is
 * transient, so a copy read back from a stream is tied to no chat.
 */
package com.minonix.iportal.db.msg;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.db.msg.content.obj.ChatFile;

import java.io.Serializable;

/**
 * A file shared in a group. createTime is ms as text.
 */
public class GroupFile implements Serializable {

    /**
     * Fixed, so serialized copies stay readable as long as field changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String fileId;
    private String name;
    private ChatFile file;
    private String createrId;
    private String createrName;
    private String createTime;

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChatFile getFile() {
        return file;
    }

    public void setFile(ChatFile file) {
        this.file = file;
    }

    public String getCreaterId() {
        return createrId;
    }

    public void setCreaterId(String createrId) {
        this.createrId = createrId;
    }

    public String getCreaterName() {
        return createrName;
    }

    public void setCreaterName(String createrName) {
        this.createrName = createrName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    // Shows the file's picture when it is one (see ChatFile.showImage).
    public void showImage(ImageView view, Context context, RequestOptions options, String id) {
        // With no file the view is left as it is. Otherwise ChatFile decides, and it loads only
        // when the format counts as a picture.
        if (file != null) {
            file.showImage(view, context, options, id);
        }
    }
}
