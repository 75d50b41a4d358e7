/*
 * Holds a photo message's thumbnail and full picture, and chooses where to load the picture from
 * when it is shown.
 */
package com.minonix.iportal.db.msg.content;

import android.content.Context;
import android.util.Base64;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.db.msg.content.obj.ChatPic;
import com.minonix.iportal.db.msg.content.obj.ChatThumb;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;

import java.io.File;

/**
 * Content of a photo message (content types 1 and 10).
 */
public class ChatPhoto extends ChatPart {

    private static final long serialVersionUID = 1L;

    private ChatThumb thumb;
    private ChatPic pic;

    public ChatThumb getThumb() {
        return thumb;
    }

    public void setThumb(ChatThumb thumb) {
        this.thumb = thumb;
        adopt(thumb);
        changed();
    }

    public ChatPic getPic() {
        return pic;
    }

    public void setPic(ChatPic pic) {
        this.pic = pic;
        adopt(pic);
        changed();
    }

    @Override
    protected ChatPart[] parts() {
        return new ChatPart[]{thumb, pic};
    }

    // Shows the photo of message chatId: the saved picture, the sender's own file, the embedded
    // thumbnail, or the server copy.
    public void showImage(ImageView view, Context context, String chatId) {
        Object source = null;
        // The first source found wins, in the order below. Example: with no saved file and a thumb
        // whose path is set but missing on disk, an embedded thumb is decoded and shown before any
        // network source is tried.
        File saved = new File(SettingManager.DIALOG_IMAGE_PATH + "/" + chatId + ".jpg");
        if (saved.exists()) {
            source = saved;
        } else if (thumb != null && notEmpty(thumb.getPath()) && new File(thumb.getPath()).exists()) {
            source = new File(thumb.getPath());
        } else if (thumb != null && notEmpty(thumb.getEmbed())) {
            source = decode(thumb.getEmbed());
        } else if (thumb != null && notEmpty(thumb.getSrc())) {
            source = thumb.getSrc();
        } else if (thumb != null && notEmpty(thumb.getResId())) {
            // The resId goes through SeuUtil.analyzeFileUrl together with the message id, and the
            // result is handed to Glide as is.
            source = SeuUtil.analyzeFileUrl(thumb.getResId(), chatId);
        } else if (pic != null && notEmpty(pic.getSrc())) {
            source = pic.getSrc();
        } else if (pic != null && notEmpty(pic.getResId())) {
            source = SeuUtil.analyzeFileUrl(pic.getResId(), chatId);
        }
        if (source == null) {
            // Clearing the view when nothing is found keeps an ImageView reused for another
            // message from showing the old picture.
            view.setImageDrawable(null);
            return;
        }
        Glide.with(context).load(source).into(view);
    }

    private static boolean notEmpty(String s) {
        return s != null && s.length() > 0;
    }

    // base64 text, with or without a "data:...;base64," prefix
    private static byte[] decode(String embed) {
        int comma = embed.indexOf(',');
        // Example: "data:image/png;base64,<data>" keeps only "<data>". Text without the "data:"
        // prefix is decoded whole.
        String data = embed.startsWith("data:") && comma > 0 ? embed.substring(comma + 1) : embed;
        return Base64.decode(data, Base64.DEFAULT);
    }
}
