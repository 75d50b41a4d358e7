/*
 * Shows a voice chat's length and plays it on tap, through one MediaPlayer shared by every
 * instance. The static player and playingId record which chat is sounding. play stops whatever is
 * playing, then starts this chat unless it was the one playing. stop releases the player and
 * clears the marker. setChatData dims the icon of whichever view shows the playing chat, so the
 * state survives rebinding.
 */
package com.minonix.iportal.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.content.ChatSound;
import com.minonix.iportal.db.msg.content.obj.ChatAudio;
import com.minonix.iportal.util.SettingManager;
import com.minonix.iportal.util.SeuUtil;
import com.minonix.iportal.util.ToastUtil;

import java.io.File;
import java.io.IOException;

/**
 * A voice message: its length, wider for longer ones. A tap plays it (the sender's file, the
 * saved copy, else the server's) and a second tap stops it; one voice plays at a time.
 */
public class ItemDialogSoundLayout extends LinearLayout {

    /**
     * Static, so starting any voice first stops the one before it, whichever view started that
     * one.
     */
    private static MediaPlayer player;
    private static String playingId;

    private final ImageView icon;
    private final TextView length;
    private Chat chat;

    public ItemDialogSoundLayout(Context context) {
        this(context, null);
    }

    public ItemDialogSoundLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_dialog_sound, this, true);
        icon = findViewById(R.id.dialog_sound_icon);
        length = findViewById(R.id.dialog_sound_length);
        setOnClickListener(v -> play());
    }

    public void setChatData(Chat chat) {
        this.chat = chat;
        ChatSound sound = chat.getChatSound();
        // A missing sound or audio counts as 0 ms.
        int ms = sound == null || sound.getAudio() == null ? 0 : sound.getAudio().getTimeLength();
        // Whole seconds, at least 1: 0 ms and 999 ms show 1, and 2500 ms shows 2.
        int seconds = Math.max(1, ms / 1000);
        length.setText(seconds + "\"");
        float density = getResources().getDisplayMetrics().density;
        // 60 dp plus 2 dp per second, capped at 60 seconds: 10 s gives 80 dp, and anything from 60
        // s up gives 180 dp.
        setMinimumWidth(Math.round((60 + Math.min(seconds, 60) * 2) * density));
        icon.setAlpha(chat.getId().equals(playingId) ? 0.5f : 1f);
    }

    private void play() {
        if (chat == null) {
            return;
        }
        // Read before stop, which clears playingId, so a tap on the chat already playing only
        // stops it.
        boolean same = chat.getId().equals(playingId);
        stop();
        if (same) {
            return;
        }
        String source = source(chat);
        if (source == null) {
            ToastUtil.show("语音文件不存在");
            return;
        }
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(source);
            // On completion, the view that started playback stops it; that resets its icon and
            // clears the shared marker.
            mp.setOnCompletionListener(m -> stop());
            mp.setOnPreparedListener(MediaPlayer::start);
            // Preparation runs in the background and playback starts from the prepared callback.
            // player and playingId are set right away, so a tap before then can still stop it.
            mp.prepareAsync();
            player = mp;
            playingId = chat.getId();
            icon.setAlpha(0.5f);
        } catch (IOException | RuntimeException e) {
            Log.w("ItemDialogSoundLayout", "cannot play " + source + ": " + e);
            // A player that failed here is released and never stored in the shared field.
            mp.release();
            ToastUtil.show("语音播放失败");
        }
    }

    private void stop() {
        if (player != null) {
            try {
                // stop can throw while the player is still preparing; that is ignored because
                // release follows either way.
                player.stop();
            } catch (IllegalStateException ignored) {
            }
            player.release();
            player = null;
        }
        playingId = null;
        icon.setAlpha(1f);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Playback ends when the view showing the playing chat leaves the window; other views
        // detaching leave it running.
        if (chat != null && chat.getId().equals(playingId)) {
            stop();
        }
    }

    // the local file, else the server's copy; null when there is neither
    static String source(Chat chat) {
        ChatAudio audio = chat.getChatSound() == null ? null : chat.getChatSound().getAudio();
        if (audio != null && audio.getPath() != null && new File(audio.getPath()).exists()) {
            return audio.getPath();
        }
        // The saved copy is the chat id plus .mp3 under SettingManager.DIALOG_VOICE_PATH, tried
        // only after the audio's own path.
        File saved = new File(SettingManager.DIALOG_VOICE_PATH + "/" + chat.getId() + ".mp3");
        if (saved.exists()) {
            return saved.getAbsolutePath();
        }
        if (audio != null && audio.getResId() != null && audio.getResId().length() > 0) {
            return SeuUtil.analyzeFileUrl(audio.getResId(), chat.getId());
        }
        return null;
    }
}
