/*
 * Robolectric tests that drive the chat screens end to end against the server reached through
 * AppHost. They cover a file message being downloaded, opened and forwarded, a picture being saved
 * to the phone, a text being forwarded through search and through the friend list, and a pushed
 * link opening its page. Each test seeds a message on the server with ChatScreens, opens the chat
 * with u:2 or u:3, taps the row or its long-press menu, and follows each newly started activity
 * with host.next. setUp logs in connected and resets both conversations of u:1, so the row counts
 * the tests wait for hold only the seeded message.
 */
package com.minonix.iportal.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogRefSearchActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.msg.dialog.DialogSavePicActivity;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.msg.friend.SelectFriendFromGroupActivity;
import com.minonix.iportal.service.xmpp.MessageProcessUtil;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SettingManager;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import static com.minonix.iportal.dialog.ChatScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A file's page, the picture viewer and its save sheet, forwarding by search and friend list, a pushed link. */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {
    /**
     * Created fresh for every test in setUp and closed in tearDown; every launch and next-activity
     * lookup goes through it.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        // Login comes before the resets so the conversations are cleared for the logged-in user
        // u:1.
        ChatScreens.loginConnected();
        ChatScreens.reset("u:1", "u:2");
        ChatScreens.reset("u:1", "u:3");
    }

    @After
    public void tearDown() {
        host.close();
        // The XMPP manager is a singleton shared by all tests, so leaving it connected would carry
        // this session into the next test.
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Accepts the latest alert dialog only if one is actually showing, then idles so the accepted
     * action runs; when no dialog appeared nothing is clicked and the download simply proceeds.
     */
    private static void continueOnMobileData() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
    }

    /**
     * Opens the chat with u:2, waits for its single seeded row, then taps the content view of the
     * row whose id is the message's id, which starts the next screen callers fetch with host.next.
     */
    private DialogPersonActivity chatWith(JSONObject m) {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // The wait's result is not asserted here; the tests check what the tap opened instead.
        AppHost.waitFor(() -> rows(chat).size() == 1, 5000);
        ChatScreens.rowView(chat, m.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        return chat;
    }

    @Test
    public void aFileIsDownloadedOpenedAndForwarded() throws Exception {
        // nanoTime keeps the file name distinct between runs, because the download is saved under
        // the fixed SettingManager.DIALOG_FILE_PATH.
        String name = "会议纪要" + System.nanoTime() + ".txt";
        // This byte count goes into the message's size field and is compared with the saved file's
        // length after download.
        byte[] bytes = "会议纪要全文".getBytes("UTF-8");
        String resId = ChatScreens.serverFile(name, bytes);
        // The content JSON names the file twice, gives format, size and the resId returned by
        // serverFile, and is timestamped one second in the past.
        JSONObject m = ChatScreens.serverMessage("u:2", "u:1", "{\"name\":\"" + name + "\",\"file\":{\"name\":\"" + name
                + "\",\"format\":\"txt\",\"size\":" + bytes.length + ",\"resId\":\"" + resId + "\",\"localNet\":1}}",
                System.currentTimeMillis() - 1000);
        m.put("contentType", 12);
        Activity detail = host.next(chatWith(m), 2000);
        assertTrue(detail instanceof DialogFileDetailActivity);
        TextView button = detail.findViewById(R.id.msg_file_download_open);
        // Before the download the button carries the download label; the same button switches to
        // the open label when the download completes, which the wait below polls for.
        assertEquals(detail.getString(R.string.msg_download_file), button.getText().toString());
        button.performClick();
        continueOnMobileData();
        assertTrue(AppHost.waitFor(() -> detail.getString(R.string.msg_file_open_bt).equals(button.getText().toString()), 5000));
        File saved = new File(SettingManager.DIALOG_FILE_PATH, name);
        // Equal lengths show the whole body was written to disk.
        assertEquals(bytes.length, saved.length());
        button.performClick();
        // A second tap on the same button now starts an ACTION_VIEW intent, which the shadow
        // records instead of launching.
        assertEquals(Intent.ACTION_VIEW, shadowOf(detail).getNextStartedActivity().getAction());

        // Forwarding opens the conversation picker with the message wrapped as a Chat in the
        // refChat extra.
        detail.findViewById(R.id.msg_file_transmit).performClick();
        Activity picker = host.next(detail, 2000);
        assertTrue(picker instanceof DialogRefSelectConvActivity);
        Chat refChat = (Chat) picker.getIntent().getSerializableExtra("refChat");
        // The forwarded file's resId takes the form ref:<message id>:<original resId>; a message
        // m1 with resId r9 would give ref:m1:r9.
        assertEquals("ref:" + m.getString("id") + ":" + resId, refChat.getChatDocument().getFile().getResId());
    }

    @Test
    public void aPictureIsShownAndSavedToThePhone() throws Exception {
        // The picture body is 700 zero bytes; only its length is checked once saved.
        String resId = ChatScreens.serverFile("海报.jpg", new byte[700]);
        JSONObject m = ChatScreens.serverMessage("u:2", "u:1", "{\"pic\":{\"resId\":\"" + resId + "\",\"format\":\"jpg\"},\"thumb\":{}}",
                System.currentTimeMillis() - 1000);
        m.put("contentType", 10);
        Activity viewer = host.next(chatWith(m), 2000);
        // The viewer's function button opens the save sheet as its own activity.
        viewer.findViewById(R.id.function_bt).performClick();
        Activity sheet = host.next(viewer, 2000);
        assertTrue(sheet instanceof DialogSavePicActivity);
        sheet.findViewById(R.id.btn_save_pic).performClick();
        // The toast is polled for up to 10 seconds rather than asserted right after the click.
        assertTrue(AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("图片已成功保存至："), 10000));
        // The path is everything after the fixed prefix; a toast of the prefix followed by
        // /sdcard/a.jpg yields /sdcard/a.jpg.
        String path = ShadowToast.getTextOfLatestToast().substring("图片已成功保存至：".length());
        assertEquals(700, new File(path).length());
        // A successful save finishes the sheet.
        assertTrue(sheet.isFinishing());
    }

    @Test
    public void theForwardSearchFindsAFriendAndSendsThere() throws Exception {
        // The flag is cleared and the friends reloaded from the server, so the search has friends
        // to match; the wait ends when the flag flips back.
        FriendUtil.initDone = false;
        FriendUtil.initFriendFomeNet(RuntimeEnvironment.getApplication());
        assertTrue(AppHost.waitFor(() -> FriendUtil.initDone, 5000));
        JSONObject m = ChatScreens.serverMessage("u:2", "u:1", "下周考试", System.currentTimeMillis() - 1000);
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        // The long press opens the row's menu, and idling lets it appear before the forward entry
        // is clicked by its text under rootcon.
        ChatScreens.rowView(chat, m.getString("id")).findViewById(R.id.dialog_content_view).performLongClick();
        AppHost.idle();
        ChatScreens.click(chat.findViewById(R.id.rootcon), "转发");
        Activity picker = host.next(chat, 2000);
        picker.findViewById(R.id.search_layout).performClick();
        Activity search = host.next(picker, 2000);
        assertTrue(search instanceof DialogRefSearchActivity);
        ((EditText) search.findViewById(R.id.search_editText)).setText("王");
        ListView found = search.findViewById(R.id.friend_search_listview);
        // Layout is forced so the list creates its row views before find searches them for text.
        ChatScreens.layout(search);
        View row = ChatScreens.find(found, "小王");
        // Clicking with the row's own position drives the list's item listener as a real tap
        // would.
        found.performItemClick(row, found.getPositionForView(row), 0);
        Activity target = host.next(search, 2000);
        assertEquals("u:3", target.getIntent().getStringExtra("targetId"));
        // Two seconds of main looper time let the target chat run the send before the delivered
        // message is read back.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject kept = ChatScreens.delivered(target);
        assertEquals("下周考试", kept.getString("content"));
        assertEquals("u:3", kept.getString("to"));
    }

    @Test
    public void aMessageForwardedToAFriendOfTheListGoesInTheBackground() throws Exception {
        // The message comes from u:3 and is forwarded to the friend who is u:2, so success is a
        // copy addressed to u:2 from u:1.
        JSONObject m = ChatScreens.serverMessage("u:3", "u:1", "图书馆闭馆", System.currentTimeMillis() - 1000);
        DialogPersonActivity chat = ChatScreens.open(host, "u:3", "王五");
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        ChatScreens.rowView(chat, m.getString("id")).findViewById(R.id.dialog_content_view).performLongClick();
        AppHost.idle();
        ChatScreens.click(chat.findViewById(R.id.rootcon), "转发");
        Activity picker = host.next(chat, 2000);
        picker.findViewById(R.id.ref_msg_select_my_friends_layout).performClick();
        Activity friends = host.next(picker, 2000);
        assertTrue(friends instanceof SelectFriendFromGroupActivity);
        ExpandableListView list = friends.findViewById(R.id.listView);
        // Groups load asynchronously; every group is expanded so its friends get child views
        // before the name is searched.
        assertTrue(AppHost.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 0, 5000));
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            list.expandGroup(g);
        }
        ChatScreens.layout(friends);
        View lisi = ChatScreens.find(list, "李四");
        // The found text sits inside the row; parents are climbed until the view that holds the
        // click listener.
        while (!lisi.hasOnClickListeners()) {
            lisi = (View) lisi.getParent();
        }
        lisi.performClick();
        // Picking a friend asks for confirmation; confirming sends in the background and finishes
        // the friend list without opening a chat.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertTrue(friends.isFinishing());
        // Success is judged in the server store: some chatMessages entry to u:2 must carry the
        // same content from u:1, polled because the send runs in the background.
        assertTrue(AppHost.waitFor(() -> {
            for (JSONObject kept : AppHost.server().getStore().findAll("chatMessages", "to", "u:2")) {
                if ("图书馆闭馆".equals(kept.getString("content")) && "u:1".equals(kept.getString("from"))) {
                    return true;
                }
            }
            return false;
        }, 5000));
    }

    @Test
    public void aPushedMessagesLinkOpensItsPage() {
        // A push whose extra holds im_linkUrl starts an activity on the application context; the
        // shadow only records that intent, so the test launches it through the host itself.
        MiPushMessage push = new MiPushMessage();
        push.setExtra(Collections.singletonMap("im_linkUrl", AppHost.server().getBaseUrl() + "/pages/notice.html"));
        MessageProcessUtil.processMessage(RuntimeEnvironment.getApplication(), push);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity page = host.launch(MsgLinkUrlsActivity.class, started);
        // The link screen's WebView must have loaded exactly the pushed address.
        assertEquals(AppHost.server().getBaseUrl() + "/pages/notice.html",
                shadowOf((WebView) page.findViewById(R.id.link_urls_webview)).getLastLoadedUrl());
    }
}
