/*
 * Drives a one-to-one chat screen under Robolectric through each way of sending media, then checks
 * the message the server store ends up holding. setUp logs in with the chat connection up and
 * wipes earlier messages between u:1 and u:2 on both the server store and the local database. It
 * then opens the chat and waits for its content layout to show. Each test acts through the real
 * views, hands picker or map results back to the chat with receiveResult, and reads the sent
 * message through ChatScreens.delivered, which blocks until the last row is acknowledged. The
 * progress test also subscribes this instance to EventBus so onProgress can sample the row's bar
 * during the upload.
 */
package com.minonix.iportal.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.event.ProgressEvent;
import com.minonix.iportal.msg.dialog.DialogLinkActivity;
import com.minonix.iportal.msg.dialog.DialogMapActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.file.MsgFileSelectActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.SettingManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.minonix.iportal.dialog.ChatScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Voice, photo, file, location and link messages of the one-to-one chat. */
@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest {
    /**
     * Launches the chat and returns each activity the chat starts next; closed after every test.
     */
    private AppHost host;
    /**
     * The chat with u:2 opened in setUp; every test acts on it and reads its rows.
     */
    private DialogPersonActivity chat;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Must come before reset and open, because the chat needs an authenticated XMPP session;
        // loginConnected throws if the session is not ready within 10 seconds.
        ChatScreens.loginConnected();
        // Clears messages left by earlier runs so row counts in the tests start at zero.
        ChatScreens.reset("u:1", "u:2");
        chat = ChatScreens.open(host, "u:2", "李四");
        // Keeps tests from touching views before the chat is built; the boolean from waitFor is
        // ignored, so a slow start shows up later as a failed assertion.
        AppHost.waitFor(() -> chat.findViewById(R.id.dialog_content_layout).isShown(), 5000);
    }

    @After
    public void tearDown() {
        host.close();
        // Leaves no live XMPP session behind once the test is over.
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Sends one synthetic touch at (10,10) whose down and event times are both now, so the press
     * length the view sees comes only from the real time between two calls; the voice test sleeps
     * between DOWN and UP for that reason.
     */
    private static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
    }

    /**
     * Writes a file of exactly size bytes into the app cache dir, overwriting any file of that
     * name. Byte i is i * 31 plus the name length, cut to 8 bits; for photo.jpg (length 9) the
     * first bytes are 9, 40, 71. The photo test checks only the size.
     */
    private static File file(String name, int size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            byte[] bytes = new byte[size];
            for (int i = 0; i < size; i++) {
                bytes[i] = (byte) (i * 31 + name.length());
            }
            out.write(bytes);
        }
        return f;
    }

    @Test
    public void aHeldVoiceIsSentAndAShortOneIsNot() throws Exception {
        // With the text field empty, this tap brings up the hold-to-talk button, as the next
        // assertion checks.
        chat.findViewById(R.id.dialog_voice_send).performClick();
        TextView hold = chat.findViewById(R.id.dialog_voice_btn);
        assertTrue(hold.isShown());
        // DOWN straight after UP is a near-zero press: the chat answers with the 录音时间太短！ toast and
        // adds no row.
        touch(hold, MotionEvent.ACTION_DOWN);
        touch(hold, MotionEvent.ACTION_UP);
        assertTrue(AppHost.waitFor(() -> "录音时间太短！".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(rows(chat).isEmpty());

        touch(hold, MotionEvent.ACTION_DOWN);
        // Holding for 1.2 s passes the too-short check and gives a recording the assertion below
        // expects to be at least 1000 ms long.
        Thread.sleep(1200);
        touch(hold, MotionEvent.ACTION_UP);
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        // delivered returns the server's copy of the last row, so the checks below are on what was
        // actually sent.
        JSONObject kept = ChatScreens.delivered(chat);
        assertEquals(11, kept.getIntValue("contentType"));
        JSONObject audio = JSON.parseObject(kept.getString("content")).getJSONObject("audio");
        assertTrue(audio.getIntValue("timeLength") >= 1000);
        // The audio resId in the content must also be the message's first attachment.
        assertEquals(audio.getString("resId"), kept.getJSONArray("attachments").getString(0));
        // The recording is kept locally, named after the message id with an .mp3 ending.
        assertTrue(new File(SettingManager.DIALOG_VOICE_PATH + "/" + kept.getString("id") + ".mp3").exists());
    }

    @Test
    public void aPickedPhotoGoesUpAndOut() throws Exception {
        // The photo entry starts a picker for a result; the picker is never run, and the test
        // answers it directly with a file Uri.
        ChatScreens.more(chat, "照片");
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File photo = file("photo.jpg", 4096);
        // RESULT_OK with the file's Uri, handed over as if the user had picked it, sets off the
        // upload and the send.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        JSONObject kept = ChatScreens.delivered(chat);
        assertEquals(10, kept.getIntValue("contentType"));
        JSONObject content = JSON.parseObject(kept.getString("content"));
        String resId = content.getJSONObject("pic").getString("resId");
        assertEquals(resId, kept.getJSONArray("attachments").getString(0));
        // The server's file record for that resId must show all 4096 bytes.
        assertEquals(4096, AppHost.server().getStore().find("msgFiles", "resId", resId).getIntValue("size"));
        // the thumbnail went up with it and is no longer carried in the message
        assertTrue(content.getJSONObject("thumb").getString("resId").length() > 0);
        assertEquals("", content.getJSONObject("thumb").getString("embed"));
    }

    @Test
    public void aFileIsUploadedOnceAndSentAgainBySignature() throws Exception {
        // A name unique to this run, under the dialog file dir, so the picker lists exactly one
        // matching file.
        File picked = new File(SettingManager.DIALOG_FILE_PATH, "课程表" + System.nanoTime() + ".pdf");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(("课程表 " + picked.getName()).getBytes("UTF-8"));
        }
        String[] resIds = new String[2];
        // Two identical rounds that pick and send the same file, collecting each message's
        // attachment resId.
        for (int round = 0; round < 2; round++) {
            ChatScreens.more(chat, "文件");
            // peek keeps the request in the queue; its intent is needed later to route the
            // picker's result back to the chat.
            ShadowActivity.IntentForResult asked = shadowOf(chat).peekNextStartedActivityForResult();
            // The chat asks for the file with request code 999.
            assertEquals(999, asked.requestCode);
            Activity picker = host.next(chat, 2000);
            assertTrue(picker instanceof MsgFileSelectActivity);
            // Laying out the picker gives the ListView child rows that find can walk.
            ChatScreens.layout(picker);
            ListView files = picker.findViewById(R.id.file_select_list);
            View row = ChatScreens.find(files, picked.getName());
            files.performItemClick(row, files.getPositionForView(row), 0);
            // The title bar's right text confirms the choice, which must finish the picker and set
            // its result.
            picker.findViewById(R.id.title_rightTv).performClick();
            assertTrue(picker.isFinishing());
            // Hands the picker's result code and intent to the chat, which is how the chat learns
            // which file was chosen.
            shadowOf(chat).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            JSONObject kept = ChatScreens.delivered(chat);
            assertEquals(12, kept.getIntValue("contentType"));
            resIds[round] = kept.getJSONArray("attachments").getString(0);
        }
        // Each send gets its own resId even though the file is the same.
        assertNotEquals(resIds[0], resIds[1]);
        JSONObject first = AppHost.server().getStore().find("msgFiles", "resId", resIds[0]);
        JSONObject second = AppHost.server().getStore().find("msgFiles", "resId", resIds[1]);
        // the second time the server's copy was used: no new upload
        assertEquals(first.getLongValue("fileId"), second.getLongValue("fileId"));
    }

    @Test
    public void aPlaceChosenOnTheMapIsSentWithItsPicture() throws Exception {
        ChatScreens.more(chat, "位置");
        ShadowActivity.IntentForResult asked = shadowOf(chat).peekNextStartedActivityForResult();
        Activity map = host.next(chat, 2000);
        assertTrue(map instanceof DialogMapActivity);
        // A network-provider fix with the current time; its latitude, 31.3, is checked below as
        // the message's y.
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(31.3);
        here.setLongitude(120.6);
        here.setTime(System.currentTimeMillis());
        // Pushes the fix through the shadow LocationManager; the map screen then shows 位置分享 as the
        // place name.
        shadowOf((LocationManager) map.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(map).contains("位置分享"), 5000));
        map.findViewById(R.id.title_rightTv).performClick();
        // the screen draws its next frame: the map's picture is taken then
        View screen = map.getWindow().getDecorView();
        // One draw of the whole decor view at its current size into a fresh ARGB_8888 bitmap;
        // nothing reads the bitmap back.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        assertTrue(AppHost.waitFor(map::isFinishing, 5000));
        shadowOf(chat).receiveResult(asked.intent, shadowOf(map).getResultCode(), shadowOf(map).getResultIntent());
        JSONObject kept = ChatScreens.delivered(chat);
        assertEquals(13, kept.getIntValue("contentType"));
        JSONObject place = JSON.parseObject(kept.getString("content"));
        assertEquals("位置分享", place.getString("name"));
        // y holds the latitude set above, compared within 0.001.
        assertEquals(31.3, place.getDoubleValue("y"), 0.001);
        // The map picture travels embedded in the thumb.
        assertTrue(place.getJSONObject("thumb").getString("embed").length() > 0);
    }

    @Test
    public void aLinkIsPreviewedAndSentWithThePagesTitle() throws Exception {
        ChatScreens.more(chat, "链接");
        ShadowActivity.IntentForResult asked = shadowOf(chat).peekNextStartedActivityForResult();
        Activity link = host.next(chat, 2000);
        assertTrue(link instanceof DialogLinkActivity);
        // A page on the test server's base URL; the title, summary and banner checked below belong
        // to this page.
        String page = AppHost.server().getBaseUrl() + "/pages/notice.html";
        ((EditText) link.findViewById(R.id.link_edittext)).setText(page);
        // The assertions right after this tap expect the preview's title and summary to be set
        // already, with no wait.
        link.findViewById(R.id.effect_preview).performClick();
        assertEquals("迎新活动安排", ((TextView) link.findViewById(R.id.msg_link_title)).getText().toString());
        assertEquals("新生报到与迎新晚会的时间地点", ((TextView) link.findViewById(R.id.msg_link_summary)).getText().toString());
        link.findViewById(R.id.title_rightTv).performClick();
        assertTrue(link.isFinishing());
        shadowOf(chat).receiveResult(asked.intent, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        JSONObject kept = ChatScreens.delivered(chat);
        assertEquals(14, kept.getIntValue("contentType"));
        JSONObject content = JSON.parseObject(kept.getString("content"));
        assertEquals(page, content.getString("href"));
        assertEquals("迎新活动安排", content.getString("title"));
        // The thumb refers to the banner image on the same server by its src.
        assertEquals(AppHost.server().getBaseUrl() + "/pages/banner.png", content.getJSONObject("thumb").getString("src"));
    }

    /**
     * One entry per ProgressEvent with state 0: the row bar's progress at that moment, or -1 when
     * the bar is missing or hidden. Filled by onProgress and read after unregistering.
     */
    private final java.util.List<Integer> shownProgress = new java.util.ArrayList<>();

    /**
     * Called by EventBus only while this instance is registered, which happens only inside
     * aFilesUploadShowsItsProgressOnItsRow.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onProgress(ProgressEvent event) {
        // told after the chat: what the file row's bar shows then
        if (event.state == 0) {
            // Laying out first creates the list rows, so the bar can be found.
            ChatScreens.layout(chat);
            // Looks up the bar by the event id used as a view tag; null when no view in the list
            // carries that tag.
            ProgressBar bar = chat.findViewById(R.id.dialogListView).findViewWithTag(event.id);
            shownProgress.add(bar != null && bar.isShown() ? bar.getProgress() : -1);
        }
    }

    @Test
    public void aFilesUploadShowsItsProgressOnItsRow() throws Exception {
        // A 300 KB body plus the unique name, so this is the only matching row in the picker.
        File big = new File(SettingManager.DIALOG_FILE_PATH, "讲义" + System.nanoTime() + ".pdf");
        try (FileOutputStream out = new FileOutputStream(big)) {
            out.write(new byte[300 * 1024]);
            out.write(big.getName().getBytes("UTF-8"));
        }
        // Registered only around the send and unregistered in finally, so a failing step does not
        // leave this instance subscribed.
        EventBus.getDefault().register(this);
        try {
            ChatScreens.more(chat, "文件");
            ShadowActivity.IntentForResult asked = shadowOf(chat).peekNextStartedActivityForResult();
            Activity picker = host.next(chat, 2000);
            ChatScreens.layout(picker);
            ListView files = picker.findViewById(R.id.file_select_list);
            View row = ChatScreens.find(files, big.getName());
            files.performItemClick(row, files.getPositionForView(row), 0);
            picker.findViewById(R.id.title_rightTv).performClick();
            shadowOf(chat).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
            // Blocks until the row reaches deliver status 2; the samples are checked only after
            // that.
            ChatScreens.delivered(chat);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertTrue(shownProgress.size() > 0);
        // The first sample must already find the bar showing; the list is printed on failure.
        assertTrue(shownProgress.toString(), shownProgress.get(0) >= 0);
        // The last sample must be 100, as in a run such as [0, 45, 100].
        assertEquals(100, (int) shownProgress.get(shownProgress.size() - 1));
    }
}
