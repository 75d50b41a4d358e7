/*
 * Binds a video chat's thumbnail and, on tap, opens the video in another app. The thumbnail comes
 * from the embedded picture, then from the server through Glide, then from a default. Playback
 * prefers the local file through FileUtil.openFile and otherwise hands the server URL to any app
 * that views video.
 */
package com.minonix.iportal.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatVideo;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;

/**
 * A video message: its thumbnail with a play mark; a tap plays it in the phone's player (the
 * sender's file, else the server's).
 */
public class ItemDialogVideoLayout extends FrameLayout {

    private final ImageView thumb;
    /**
     * Last bound chat; play reads it at tap time, and a tap before any binding does nothing.
     */
    private Chat chat;

    public ItemDialogVideoLayout(Context context) {
        this(context, null);
    }

    public ItemDialogVideoLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_video, this, true);
        thumb = findViewById(R.id.dialog_video_thumb);
        setOnClickListener(v -> play());
    }

    public void setChatData(Chat chat) {
        this.chat = chat;
        ChatVideo video = chat.getChatVideo();
        Bitmap bitmap = null;
        // An embedded thumbnail is used only when it is non-empty and decodes; a failed decode
        // falls through to the server copy.
        if (video != null && video.getThumb() != null && video.getThumb().getEmbed() != null
                && video.getThumb().getEmbed().length() > 0) {
            bitmap = ImageUtil.base64ToBitmap(video.getThumb().getEmbed(), "", "");
        }
        if (bitmap != null) {
            thumb.setImageBitmap(bitmap);
        } else if (video != null && video.getThumb() != null && video.getThumb().getResId() != null
                && video.getThumb().getResId().length() > 0) {
            // Glide loads the server thumbnail asynchronously into the view, with a URL built from
            // the resource id and chat id.
            Glide.with(getContext().getApplicationContext())
                    .load(SeuUtil.analyzeFileUrl(video.getThumb().getResId(), chat.getId())).into(thumb);
        } else {
            thumb.setImageResource(R.drawable.app_icon_bg);
        }
    }

    private void play() {
        ChatVideo video = chat == null ? null : chat.getChatVideo();
        // Without video content there is nothing to play, and the tap is ignored with no message.
        if (video == null || video.getVideo() == null) {
            return;
        }
        String path = video.getVideo().getPath();
        // A local path is used only if the file still exists; its stored format is passed along to
        // open it.
        if (path != null && new File(path).exists()) {
            FileUtil.openFile(getContext(), path, video.getVideo().getFormat());
            return;
        }
        Uri uri = null;
        if (video.getVideo().getResId() != null && video.getVideo().getResId().length() > 0) {
            uri = Uri.parse(SeuUtil.analyzeFileUrl(video.getVideo().getResId(), chat.getId()));
        }
        // Reached only when there is neither a local file nor a server id.
        if (uri == null) {
            ToastUtil.show("视频文件不存在");
            return;
        }
        try {
            getContext().startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*"));
        } catch (ActivityNotFoundException e) {
            ToastUtil.show("没有可以播放视频的应用");
        }
    }
}
