/*
 * Binds a chat's position content: the name and address as text, and a map picture. The picture
 * comes from a file saved under the chat id, then from the embedded thumbnail, then from the
 * default location icon. Each source is tried only when the one before gave no bitmap.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatPosition;
import com.minonix.iportal.util.ImageUtil;
import com.minonix.iportal.util.SettingManager;

import java.io.File;

/**
 * A location message: the place's name and address over its map picture (the saved screenshot,
 * else the thumbnail the message carries).
 */
public class ItemDialogPositionLayout extends LinearLayout {

    private final TextView name;
    private final TextView address;
    private final ImageView map;

    public ItemDialogPositionLayout(Context context) {
        this(context, null);
    }

    public ItemDialogPositionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_position, this, true);
        name = findViewById(R.id.dialog_position_name);
        address = findViewById(R.id.dialog_position_address);
        map = findViewById(R.id.dialog_position_map);
    }

    public void setChatData(Chat chat) {
        ChatPosition position = chat.getChatPosition();
        // A null position or field becomes empty text, so a reused view clears the previous chat's
        // values.
        name.setText(position == null || position.getName() == null ? "" : position.getName());
        address.setText(position == null || position.getAddress() == null ? "" : position.getAddress());
        Bitmap bitmap = null;
        // The saved screenshot is looked up as the chat id plus .jpg under
        // SettingManager.DIALOG_IMAGE_PATH.
        File saved = new File(SettingManager.DIALOG_IMAGE_PATH + "/" + chat.getId() + ".jpg");
        if (saved.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 decodes half the width and height, a quarter of the pixels; e.g.
            // 1080x1920 loads as 540x960.
            options.inSampleSize = 2;
            bitmap = BitmapFactory.decodeFile(saved.getAbsolutePath(), options);
        }
        // decodeFile gives null when the file cannot be decoded, so a broken saved file also falls
        // through to the embedded thumbnail.
        if (bitmap == null && position != null && position.getThumb() != null && position.getThumb().getEmbed() != null) {
            bitmap = ImageUtil.base64ToBitmap(position.getThumb().getEmbed(), "", "");
        }
        if (bitmap != null) {
            map.setImageBitmap(bitmap);
        } else {
            map.setImageResource(R.drawable.dialog_more_position);
        }
    }
}
