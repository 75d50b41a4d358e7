/*
 * Records a group file as being downloaded, builds its download address and hands the transfer to
 * the shared FileDownMngr, keyed by the file id. start is called once the fields are set. The
 * completion callback reads notifyManager only when the download ends, so a setNotifyManager call
 * made before then still counts.
 */
package com.minonix.iportal.service.download;

import android.app.NotificationManager;
import android.content.Context;

import androidx.core.app.NotificationCompat;

import com.minonix.iportal.R;
import com.minonix.iportal.SudyActivity;
import com.minonix.iportal.db.msg.FileState;
import com.minonix.iportal.db.msg.GroupFile;
import com.minonix.iportal.service.xmpp.MNotification;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Downloads a group file (address base url, e.g. Urls.DOWNLOAD_URL, + its resId) to fullPath
 * through FileDownMngr under the file's id, which is the key its progress is told by. The file's
 * record (FileState "<fileId>_<resId>" with the name on the device) is kept from the start, so
 * the list sees it as downloading. With setNotifyManager(true) the end is also shown as a
 * notification. tag names the list that started it.
 */
public class FileDownloadTask {

    private final Context context;
    private final String url;
    private final String fullPath;
    private final GroupFile file;
    private final String tag;
    private boolean notifyManager;

    // the two flags are false at the only caller; what they switch is not known
    public FileDownloadTask(SudyActivity context, String url, String fullPath, boolean flag1, boolean flag2,
                            GroupFile file, String tag) {
        // Only the application context is kept, so the pending download does not hold on to the
        // activity that created it.
        this.context = context.getApplicationContext();
        this.url = url;
        this.fullPath = fullPath;
        this.file = file;
        this.tag = tag;
    }

    public void setNotifyManager(boolean notifyManager) {
        this.notifyManager = notifyManager;
    }

    public void start() {
        String resId = file.getFile().getResId();
        File target = new File(fullPath);
        FileState state = new FileState();
        state.setMsgId(file.getFileId() + "_" + resId);
        state.setFileName(target.getName());
        // The record is saved before the request starts, so it exists even if the download later
        // fails.
        FileState.saveFileState(context, state);
        // Both values are URL-encoded. For example, resId "a b" and id "7" give url +
        // "?resId=a+b&id=7", and a null value becomes empty.
        String address = url + "?resId=" + encode(resId) + "&id=" + encode(file.getFileId());
        FileDownMngr.getInstance().downLoadTask(file.getFileId(), address, target, (key, u, f) -> {
            if (notifyManager) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // The file id's hash is the notification id, so a later completion of the same
                // file replaces its notification instead of adding one.
                manager.notify(key.hashCode(), new NotificationCompat.Builder(context, MNotification.CHANNEL_ID_MESSAGE)
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle("下载完成")
                        .setContentText(f.getName())
                        .setAutoCancel(true)
                        .build());
            }
        });
    }

    public String getTag() {
        return tag;
    }

    private static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // This is reached only if UTF-8 were unsupported, and every Java runtime must support
            // it.
            return s;
        }
    }
}
