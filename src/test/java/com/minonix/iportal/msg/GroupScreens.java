/*
 * Shared steps for the group tests. login resets the XMPP connection, mounts external storage and
 * waits for chat authentication. open launches a group chat as the groups screen would. rows and
 * rowView read the chat list, and layout forces a tall measure so every row becomes a child view.
 * confirm presses a dialog's positive button. pickPicture plays the picture window and the gallery
 * in turn. album and photos add and read group album rows in the server's Store.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.publication.SelectArticlePicWindow;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.portalstub.Store;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** What the group tests do: log in, open a group's chat, its rows, the picture picker, stand-in data. */
final class GroupScreens {

    private GroupScreens() {
    }

    /** Logged in with the chat connection up and storage mounted. */
    static void login(String name, String password) {
        // An earlier connection is dropped first. Otherwise the authentication wait below could
        // pass on a session left by another login.
        XMPPManager.getInstance().disconnect();
        // External storage is reported as mounted, so code that checks
        // Environment.getExternalStorageState can use it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHost.login(name, password);
        // Throws instead of returning, so a test stops at the login and not at a later assertion.
        if (!AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 10000)) {
            throw new IllegalStateException("chat login failed");
        }
    }

    /** The group chat as the groups screen opens it, its tabs up. */
    static DialogClusterActivity open(AppHost host, String boxId, String name) {
        // The user is "u:1" and the group target is "b:" plus the box id, e.g. "b:1" for boxId
        // "1". These are the same address forms the chat messages use.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DialogClusterActivity.class)
                .putExtra("userId", "u:1").putExtra("targetId", "b:" + boxId).putExtra("targetName", name);
        DialogClusterActivity chat = host.launch(DialogClusterActivity.class, intent);
        // The wait's result is ignored, so the chat is returned even if its list never appeared
        // within 5000 ms.
        AppHost.waitFor(() -> chat.findViewById(R.id.dialogListView) != null, 5000);
        return chat;
    }

    /** The chat's rows. */
    static List<Chat> rows(Activity chat) {
        ListView list = chat.findViewById(R.id.dialogListView);
        List<Chat> rows = new ArrayList<>();
        // A missing list gives an empty result. Adapter items that are not Chat are skipped.
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Chat) {
                rows.add((Chat) item);
            }
        }
        return rows;
    }

    /** The row view of the chat with that id (laid out first), or null. */
    static View rowView(Activity chat, String chatId) {
        ListView list = chat.findViewById(R.id.dialogListView);
        // The layout happens before the children are read. Child i stands for adapter position
        // getFirstVisiblePosition() + i, so with the first visible position at 3, child 0 is item
        // 3.
        layout(chat);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object item = list.getAdapter().getItem(list.getFirstVisiblePosition() + i);
            if (item instanceof Chat && ((Chat) item).getId().equals(chatId)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static void layout(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // A width of exactly 1080 and a height of 1920 × 4 = 7680 pixels. The tall height lets
        // long lists lay out all their rows as children, not just one screenful.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920 * 4, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920 * 4);
    }

    static void confirm() {
        // Uses the most recent alert dialog. idle then runs the work the click posted before the
        // caller checks anything.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /**
     * The picture window the screen started for a result (request 1000): a picture is picked in
     * it, and its answer goes back to the screen.
     */
    static void pickPicture(AppHost host, Activity screen) throws IOException {
        // get, not peek, takes the screen's started intent off the queue. That intent is then
        // passed to the launched picture window, so the window sees the screen's request.
        ShadowActivity.IntentForResult started = shadowOf(screen).getNextStartedActivityForResult();
        Activity window = host.launch(SelectArticlePicWindow.class, started.intent);
        window.findViewById(R.id.btn_pick_photo_my).performClick();
        // The picker's own started intent, sent to the gallery, is answered just below.
        ShadowActivity.IntentForResult gallery = shadowOf(window).getNextStartedActivityForResult();
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), System.nanoTime() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 2048-byte file in the cache directory gives the gallery answer a real file to
            // point at.
            out.write(new byte[2048]);
        }
        shadowOf(window).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Whatever result code and intent the window set are passed back to the screen under its
        // original request.
        shadowOf(screen).receiveResult(started.intent, shadowOf(window).getResultCode(), shadowOf(window).getResultIntent());
        AppHost.idle();
    }

    /** An album of group 1 on the stand-in, made by lisi, with photos taken at those times. */
    static JSONObject album(String subject, long... photoTimes) {
        Store store = AppHost.server().getStore();
        // The album and all its photos are added under one hold of the store's lock.
        synchronized (store) {
            JSONObject album = new JSONObject(true);
            album.put("albumId", "t" + System.nanoTime());
            album.put("boxId", "1");
            album.put("subject", subject);
            album.put("createrId", "2");
            album.put("createrName", "李四");
            album.put("createTime", System.currentTimeMillis());
            store.table("groupAlbums").add(album);
            // One photo per given time. With no times, the album has no photos.
            for (long time : photoTimes) {
                JSONObject photo = new JSONObject(true);
                photo.put("photoId", "p" + System.nanoTime());
                photo.put("albumId", album.getString("albumId"));
                photo.put("boxId", "1");
                photo.put("createrId", "2");
                photo.put("createrName", "李四");
                photo.put("createTime", time);
                photo.put("remark", "");
                // the picture of a seeded photo
                photo.put("picture", JSONObject.parseObject("{\"pic\":{\"resId\":\"seed-pic-1\",\"format\":\"jpg\"},\"thumb\":{\"resId\":\"seed-pic-1\",\"format\":\"jpg\"}}"));
                store.table("albumPhotos").add(photo);
            }
            return album;
        }
    }

    /** The stand-in's photos of an album. */
    static List<JSONObject> photos(String albumId) {
        return AppHost.server().getStore().findAll("albumPhotos", "albumId", albumId);
    }
}
