/*
 * Binds a chat's document content to the inflated file layout. setChatData can be called again
 * with another chat, so every field is reset each time. The progress bar is tagged with the chat
 * id, and its value comes from the shared SettingManager.FILE_PROCESS map under that id.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.RequestOptions;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatDocument;
import com.minonix.iportal.db.msg.content.obj.ChatFile;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

/**
 * A file message: icon (the picture itself for pictures), name and size, and a progress bar
 * tagged with the message id, which the chat screen finds to show upload and download progress.
 */
public class ItemDialogFileLayout extends LinearLayout {

    private final ImageView icon;
    private final TextView name;
    private final TextView size;
    private final ProgressBar progress;

    public ItemDialogFileLayout(Context context) {
        this(context, null);
    }

    public ItemDialogFileLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_file, this, true);
        icon = findViewById(R.id.dialog_file_icon);
        name = findViewById(R.id.dialog_file_name);
        size = findViewById(R.id.dialog_file_size);
        progress = findViewById(R.id.dialog_file_progress);
    }

    public void setChatData(Chat chat) {
        ChatDocument doc = chat.getChatDocument();
        ChatFile file = doc == null ? null : doc.getFile();
        String fileName = doc == null ? null : doc.getName();
        // The document's own name wins; the file's name is used only when that one is null or
        // empty.
        if ((fileName == null || fileName.length() == 0) && file != null) {
            fileName = file.getName();
        }
        // Missing values become empty text so a rebound view drops the previous chat's name and
        // size.
        name.setText(fileName == null ? "" : fileName);
        size.setText(file == null ? "" : SeuUtil.changeBtoKb(file.getSize()));
        // The default icon is set first so a picture from a previously bound chat does not remain;
        // showImage may then replace it.
        icon.setImageResource(R.drawable.dialog_more_file);
        if (doc != null) {
            doc.showImage(icon, getContext(), new RequestOptions().placeholder(R.drawable.dialog_more_file), chat.getId());
        }
        // The tag lets code elsewhere find this bar by chat id and push progress into it.
        progress.setTag(chat.getId());
        // No entry means no transfer is recorded for this chat, so the bar is hidden; otherwise it
        // shows the stored percent.
        Integer percent = SettingManager.FILE_PROCESS.get(chat.getId());
        if (percent != null) {
            progress.setVisibility(View.VISIBLE);
            progress.setProgress(percent);
        } else {
            progress.setVisibility(View.GONE);
        }
    }
}
