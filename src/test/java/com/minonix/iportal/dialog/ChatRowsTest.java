/*
 * Checks what chat rows do once on screen: tapping each media kind opens its viewer, the
 * long-press menu copies, deletes and forwards, a failed send is retried from its icon, and
 * app-box cards open their link. Messages are first written into the server store with
 * ChatScreens.serverMessage; then the chat is opened, and each test waits until the chat has
 * turned them into rows. setUp logs in and clears both the u:1–u:2 and u:1–u:3 conversations, so
 * row counts start at zero. Menus are driven by finding their visible text under the rootcon view,
 * and dialogs through ShadowAlertDialog.
 */
package com.minonix.iportal.dialog;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.WebAppActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.msg.dialog.DialogMapDetailActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogPictureActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static com.minonix.iportal.dialog.ChatScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat's rows (their taps), the long-press menu, resending, forwarding. */
@RunWith(RobolectricTestRunner.class)
public class ChatRowsTest {
    /**
     * Launches chats and returns the activities they start; closed after each test.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ChatScreens.loginConnected();
        ChatScreens.reset("u:1", "u:2");
        // u:3 is the forwarding target, cleared so the forwarded copy is the only message there.
        ChatScreens.reset("u:1", "u:3");
    }

    @After
    public void tearDown() {
        host.close();
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Builds an incoming message from u:2 to u:1 and sets its contentType after serverMessage has
     * built it with type 0.
     */
    private static JSONObject media(int type, String content, long time) {
        JSONObject m = ChatScreens.serverMessage("u:2", "u:1", content, time);
        m.put("contentType", type);
        return m;
    }

    /**
     * Long-presses the content view inside the row rather than the row itself, then idles so the
     * menu is showing before a caller clicks its entries; throws NullPointerException when rowView
     * finds no such row.
     */
    private static void longPress(Activity chat, String chatId) {
        View row = ChatScreens.rowView(chat, chatId);
        row.findViewById(R.id.dialog_content_view).performLongClick();
        AppHost.idle();
    }

    /**
     * Presses the positive button of the most recently shown AlertDialog, then idles so its action
     * runs.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    @Test
    public void rowsOfEachKindOpenWhatTheyShow() throws Exception {
        // Ten seconds in the past, with each message one millisecond later than the one before, so
        // every message has a distinct, increasing time.
        long t = System.currentTimeMillis() - 10000;
        // Real files are put on the server, so the photo and file rows point at resIds that exist.
        String pic = ChatScreens.serverFile("合影.jpg", new byte[300]);
        JSONObject photo = media(10, "{\"pic\":{\"resId\":\"" + pic + "\",\"format\":\"jpg\"},\"thumb\":{}}", t);
        String doc = ChatScreens.serverFile("日程.pdf", new byte[500]);
        JSONObject file = media(12, "{\"name\":\"日程.pdf\",\"file\":{\"name\":\"日程.pdf\",\"format\":\"pdf\",\"size\":500,\"resId\":\"" + doc + "\",\"localNet\":1}}", t + 1);
        JSONObject place = media(13, "{\"name\":\"图书馆\",\"address\":\"校园北路1号\",\"x\":120.6,\"y\":31.3,\"scale\":16.5}", t + 2);
        JSONObject link = media(14, "{\"title\":\"迎新\",\"summary\":\"报到\",\"href\":\"http://example.edu/news\",\"thumb\":{}}", t + 3);
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // All four rows must arrive before any row view is looked up.
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 4, 5000));
        // Layout first, so the row views that show the file name and the address exist for
        // describe.
        ChatScreens.layout(chat);
        assertTrue(AppHost.describe(chat).contains("日程.pdf"));
        assertTrue(AppHost.describe(chat).contains("校园北路1号"));

        ChatScreens.rowView(chat, photo.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        Activity viewer = host.next(chat, 2000);
        assertTrue(viewer instanceof DialogPictureActivity);
        // The viewer's counter reads 1/1 because this chat holds a single picture.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.text)).getText().toString());

        ChatScreens.rowView(chat, file.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        assertTrue(host.next(chat, 2000) instanceof DialogFileDetailActivity);

        ChatScreens.rowView(chat, place.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        Activity where = host.next(chat, 2000);
        assertTrue(where instanceof DialogMapDetailActivity);
        assertTrue(AppHost.describe(where).contains("图书馆"));

        ChatScreens.rowView(chat, link.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        Activity page = host.next(chat, 2000);
        assertTrue(page instanceof WebAppActivity);
        // The link row opens the in-app web view on the message's href.
        assertEquals("http://example.edu/news", shadowOf((android.webkit.WebView) page.findViewById(R.id.app_html_webview)).getLastLoadedUrl());
    }

    @Test
    public void theMenuCopiesAndDeletesADeliveredText() throws Exception {
        // An outgoing message from u:1 to u:2, one second old, already on the server, so it loads
        // as a row.
        JSONObject m = ChatScreens.serverMessage("u:1", "u:2", "明早八点集合", System.currentTimeMillis() - 1000);
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        longPress(chat, m.getString("id"));
        // click returns false when 复制 is not among the visible views, so the assertion fails
        // instead of throwing.
        assertTrue(ChatScreens.click(chat.findViewById(R.id.rootcon), "复制"));
        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("明早八点集合", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The menu closed after copying, so it is opened again for deletion.
        longPress(chat, m.getString("id"));
        assertTrue(ChatScreens.click(chat.findViewById(R.id.rootcon), "删除"));
        confirm();
        assertTrue(AppHost.waitFor(() -> rows(chat).isEmpty(), 5000));
        // Gone locally (no row in the chat table), and the server holds a deletedMessages record
        // for it.
        assertNull(ChatScreens.stored(m.getString("id")));
        assertNotNull(AppHost.server().getStore().find("deletedMessages", "messageId", m.getString("id")));
    }

    @Test
    public void aFailedMessageIsSentAgainFromItsIcon() throws Exception {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // Disconnecting after the chat is open makes the next send fail while its row is still
        // added.
        XMPPManager.getInstance().disconnect();
        ChatScreens.send(chat, "重要通知");
        Chat failed = rows(chat).get(0);
        // The Chat object taken from the list is polled directly until its deliver status becomes
        // 3.
        assertTrue(AppHost.waitFor(() -> failed.getDeliverStatus() == 3, 5000));
        // Reconnect before retrying, or the resend fails the same way.
        XMPPManager.getInstance().start();
        assertTrue(AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 5000));
        View icon = ChatScreens.rowView(chat, failed.getId()).findViewById(R.id.chat_send_fail);
        assertTrue(icon.isShown());
        // The fail icon opens a menu whose 重发 entry resends the same row.
        icon.performClick();
        assertTrue(ChatScreens.click(chat.findViewById(R.id.rootcon), "重发"));
        // The last row is still the same message, now awaited at status 2.
        JSONObject kept = ChatScreens.delivered(chat);
        assertEquals("重要通知", kept.getString("content"));
    }

    @Test
    public void aForwardedMessageIsSentToTheConversationPicked() throws Exception {
        // A conversation with u:3, written straight into the local database, so the forward picker
        // has a row for it.
        Conversation withWangwu = new Conversation();
        withWangwu.setUserId("u:1");
        withWangwu.setTargetId("u:3");
        withWangwu.setTargetName("王五");
        withWangwu.setTimeStamp(System.currentTimeMillis());
        DBHelper.getInstance(RuntimeEnvironment.getApplication()).getConversationDao().create(withWangwu);
        JSONObject m = ChatScreens.serverMessage("u:2", "u:1", "周五交报告", System.currentTimeMillis() - 1000);
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        longPress(chat, m.getString("id"));
        assertTrue(ChatScreens.click(chat.findViewById(R.id.rootcon), "转发"));
        Activity picker = host.next(chat, 2000);
        assertTrue(picker instanceof DialogRefSelectConvActivity);
        // Each poll lays out the picker again and searches its list, until the 王五 row appears or 5
        // s pass.
        assertTrue(AppHost.waitFor(() -> {
            ChatScreens.layout(picker);
            return ChatScreens.find(picker.findViewById(R.id.ref_msg_select_conv_listview), "王五") != null;
        }, 5000));
        android.widget.ListView list = picker.findViewById(R.id.ref_msg_select_conv_listview);
        View row = ChatScreens.find(list, "王五");
        list.performItemClick(row, list.getPositionForView(row), 0);
        // Picking a conversation asks for confirmation before anything is sent.
        confirm();
        // Confirming starts an intermediate activity, which in turn opens the chat with u:3;
        // host.next is used twice to reach it.
        Activity router = host.next(picker, 2000);
        Activity target = host.next(router, 2000);
        assertTrue(target instanceof DialogPersonActivity);
        // the chat is opened with the full address, and sends the copy on its own
        assertEquals("u:3", target.getIntent().getStringExtra("targetId"));
        // Two seconds of main-looper time let the new chat send the forwarded copy before
        // delivered reads its last row.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        JSONObject kept = ChatScreens.delivered(target);
        assertEquals("u:3", kept.getString("to"));
        assertEquals("周五交报告", kept.getString("content"));
    }

    @Test
    public void anAppsMessageCardOpensItsLinkAndIsMarkedRead() throws Exception {
        // b:7 is not cleared by setUp, so its old messages are removed here.
        ChatScreens.reset("u:1", "b:7");
        // An empty JSON content; contentType 20, messageType 3 and the attributes below give the
        // row its card form with an unread mark and a link.
        JSONObject m = ChatScreens.serverMessage("b:7", "u:1", "{}", System.currentTimeMillis() - 1000);
        m.put("contentType", 20);
        m.put("messageType", 3);
        JSONObject attributes = new JSONObject();
        attributes.put("im_unReadStyle", "app");
        attributes.put("im_linkUrl", "http://example.edu/score");
        m.put("attributes", attributes);
        DialogPersonActivity box = ChatScreens.open(host, "b:7", "教务通知");
        assertTrue(AppHost.waitFor(() -> rows(box).size() == 1, 5000));
        View card = ChatScreens.rowView(box, m.getString("id"));
        // The card shows its unread mark before it is opened.
        assertTrue(card.findViewById(R.id.msg_compon_unread).isShown());
        card.findViewById(R.id.msg_compon_layout).performClick();
        Activity page = host.next(box, 2000);
        String url = shadowOf((android.webkit.WebView) page.findViewById(R.id.app_html_webview)).getLastLoadedUrl();
        // The link opens with the message id and the receiver's numeric id appended as query
        // parameters; startsWith allows further parameters after them.
        assertTrue(url, url.startsWith("http://example.edu/score?iportal.im.imid=" + m.getString("id") + "&iportal.im.recvUid=1"));
        // Opening the card sets the local copy's deal flag at once; the server's readMessages
        // record is awaited separately.
        assertTrue(ChatScreens.stored(m.getString("id")).isDeal());
        assertTrue(AppHost.waitFor(() -> AppHost.server().getStore().find("readMessages", "messageId", m.getString("id")) != null, 5000));
    }

    @Test
    public void anAppsMessageWithoutALinkOpensTheAppOfItsBox() throws Exception {
        ChatScreens.reset("u:1", "b:7");
        // messageType 3 again but with no link attributes, so the tap falls back to the box's own
        // app.
        JSONObject m = ChatScreens.serverMessage("b:7", "u:1", "请查看选课结果", System.currentTimeMillis() - 1000);
        m.put("messageType", 3);
        DialogPersonActivity box = ChatScreens.open(host, "b:7", "教务通知");
        // The action bar text is awaited along with the row, and the row is tapped only after both
        // are there.
        assertTrue(AppHost.waitFor(() -> rows(box).size() == 1
                && box.findViewById(R.id.right_actionbar_text_base).isShown(), 5000));
        ChatScreens.rowView(box, m.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        // the box names the app com.example.jwc, which this phone does not have
        assertEquals("未安装该应用", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
