/*
 * Creates the notification channels and posts the new-message notice to the loud or the muted one.
 * On Android 8 and later createNotificationCategory must run before notice, because a notification
 * posted to a channel that does not exist is not shown. notice also sets sound and vibration
 * directly, for older versions that have no channels. Every notice reuses NOTICE_ID, so a newer
 * notice replaces the older one, and clearNotification cancels it.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;

/**
 * The app's notifications: the channels they go to, and the one notice of new messages.
 */
public class MNotification {
    /** Channel of chat and push messages. */
    public static final String CHANNEL_ID_MESSAGE = "message_01";
    /** Channel of messages of a muted conversation: no sound, no vibration. */
    public static final String CHANNEL_ID_MESSAGE_MUTE = "message_mute_01";
    /** Id of the new-message notice (one notice, the latest message). */
    public static final int NOTICE_ID = 1001;
    /**
     * Created lazily under the class lock in getInstance. It holds no state, so one instance
     * serves every caller.
     */
    private static MNotification instance;

    public static synchronized MNotification getInstance() {
        if (instance == null) {
            instance = new MNotification();
        }
        return instance;
    }

    /** Creates the channels: the running service's and the messages'. */
    public void createNotificationCategory(Context context) {
        // Channels exist only from Android 8 (API 26). Creating an existing channel again does not
        // change its importance, so these calls can safely repeat at every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(SeuMobileApplication.CHANNEL_ID_STRING, "后台服务", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_MESSAGE, "消息提醒", NotificationManager.IMPORTANCE_HIGH));
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID_MESSAGE_MUTE, "免打扰消息", NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * Shows the new-message notice; isMute = no sound or vibration. A tap opens the page the
     * message links to (linkUrls), else the main screen (its messages tab when the push path
     * asked for it).
     */
    public void notice(Context context, String ticker, String title, String text, boolean isMute, String linkUrls) {
        Intent intent;
        // A null or empty linkUrls falls back to the main screen. Otherwise the links go to
        // MsgLinkUrlsActivity as the extra "linkUrls".
        if (linkUrls != null && linkUrls.length() > 0) {
            intent = new Intent(context, MsgLinkUrlsActivity.class);
            intent.putExtra("linkUrls", linkUrls);
            // NEW_TASK is needed because context may be the application or a service rather than
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            intent = new Intent(context, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Request code 0 with UPDATE_CURRENT gives one PendingIntent per target activity, and each
        // notice overwrites its extras with the latest linkUrls. IMMUTABLE is required from
        // Android 12.
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                isMute ? CHANNEL_ID_MESSAGE_MUTE : CHANNEL_ID_MESSAGE)
                .setSmallIcon(R.drawable.app_icon)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentIntent(pending);
        // The muted channel already has low importance. Clearing the defaults, sound and vibration
        // also keeps the notice silent before Android 8, where the channel is ignored.
        if (isMute) {
            builder.setDefaults(0).setSound(null).setVibrate(null);
        } else {
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTICE_ID, builder.build());
    }

    /** Removes the new-message notice. */
    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(NOTICE_ID);
    }
}
