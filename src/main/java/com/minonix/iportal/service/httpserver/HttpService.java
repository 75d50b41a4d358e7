/*
 * Puts itself in the foreground with a fixed ongoing notification each time it is started.
 */
package com.minonix.iportal.service.httpserver;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SeuMobileApplication;

/**
 * Foreground service started with the main process: keeps the process, and with it the chat
 * connection, alive while the app is in the background.
 */
public class HttpService extends Service {
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = new NotificationCompat.Builder(this, SeuMobileApplication.CHANNEL_ID_STRING)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("正在运行")
                .build();
        // startForeground needs a notification and a non-zero id. Reusing the same id on every
        // start keeps a single notification.
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
