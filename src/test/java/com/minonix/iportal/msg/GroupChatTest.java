/*
 * Robolectric tests of group chat 1, target "b:1": how it is reached from the groups list, from
 * its member search, from the message tab and from a forwarded message, and what it does with
 * text, mentions, pictures, files, the long-press menu and resending. Each test logs in zhangsan,
 * seeds messages in the stub server's store or drives the screens, and then checks both the rows
 * shown, read through GroupScreens.rows, and the record the server keeps. Deliver status 2 is
 * treated as delivered and 3 as failed.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.cluster.MsgCluster2MemberSearchActivity;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogPictureActivity;
import com.minonix.iportal.msg.dialog.DialogRefSelectConvActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.portalstub.ChatClient;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.minonix.iportal.msg.GroupScreens.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The group chat and the ways to it. */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        GroupScreens.login("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        host.close();
        XMPPManager.getInstance().disconnect();
    }

    /**
     * Scans the rows for one whose content equals the text exactly; an empty list gives false, and
     * a null content never matches.
     */
    private static boolean shows(List<Chat> rows, String text) {
        for (Chat c : rows) {
            if (text.equals(c.getContent())) {
                return true;
            }
        }
        return false;
    }

    /** A message of lisi's in group 1, as the stand-in keeps it. */
    private static JSONObject fromLisi(int contentType, String content) {
        // Adds the message from u:2 to b:1 with a later timestamp, then edits the stored record
        // found by its id to set the speaker name and content type. The tests below use 0 for
        // text, 10 for a picture and 12 for a file.
        String id = MsgTestData.addChat("u:2", "b:1", content, MsgTestData.later());
        JSONObject m = AppHost.server().getStore().find("chatMessages", "id", id);
        m.put("fromName", "李四");
        m.put("contentType", contentType);
        return m;
    }

    @Test
    public void theGroupsScreenAndItsMemberSearchOpenTheGroupChat() {
        Activity clusters = host.launch(MsgClusterActivity.class);
        ListView list = clusters.findViewById(R.id.cluster_listview);
        // The groups list fills later, so the test waits for its single group before clicking it.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(null, 0, 0);
        Activity chat = host.next(clusters, 2000);
        assertTrue(chat instanceof DialogClusterActivity);
        assertTrue(AppHost.waitFor(() -> shows(rows(chat), "大家好"), 5000));
        // Lays the chat out so its row views exist before describe reads their text.
        GroupScreens.layout(chat);
        // the speaker's name over the bubble
        assertTrue(AppHost.describe(chat).contains("[王五] [大家好]"));

        clusters.findViewById(R.id.cluster_search_layout).performClick();
        Activity search = host.next(clusters, 2000);
        assertTrue(search instanceof MsgCluster2MemberSearchActivity);
        ((EditText) search.findViewById(R.id.search_editText)).setText("王五");
        ListView found = search.findViewById(R.id.friend_search_listview);
        // Typing the name filters the list with no wait, so the one match must be there at once.
        assertEquals(1, found.getAdapter().getCount());
        found.performItemClick(null, 0, 0);
        Activity group = host.next(search, 2000);
        assertEquals("b:1", group.getIntent().getStringExtra("targetId"));
    }

    @Test
    public void aMessageForwardedToAGroupIsSentWhenItsChatOpens() {
        Chat copy = com.minonix.iportal.util.ChatOperationUtil.refChat(RuntimeEnvironment.getApplication(), "转发的通知", 0);
        copy.setDeliverStatus(2);
        Activity clusters = host.launch(MsgClusterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MsgClusterActivity.class).putExtra("refChat", copy));
        ListView list = clusters.findViewById(R.id.cluster_listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        list.performItemClick(null, 0, 0);
        Activity chat = host.next(clusters, 2000);
        // Runs two seconds of main-looper time so the chat can act on the passed refChat before
        // the store is polled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(AppHost.waitFor(() -> AppHost.server().getStore().find("chatMessages", "content", "转发的通知") != null, 5000));
        JSONObject kept = AppHost.server().getStore().find("chatMessages", "content", "转发的通知");
        assertEquals("b:1", kept.getString("to"));
        assertTrue(shows(rows(chat), "转发的通知"));
    }

    @Test
    public void aGroupConversationOpensTheGroupChat() {
        Activity main = host.launch(MainActivity.class);
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        MessageFragment fragment = MsgTestData.fragment(main, MessageFragment.class);
        SwipeRecyclerView recycler = fragment.getView().findViewById(R.id.msg_recy);
        View[] row = new View[1];
        // Measures and lays out the list on every poll, because its rows are created only by a
        // layout pass and the conversations arrive later. row is a one-slot array so the lambda
        // can set it.
        assertTrue(AppHost.waitFor(() -> {
            recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recycler.layout(0, 0, 1080, 1920);
            row[0] = MsgTestData.findText(recycler, "计算机学院群");
            return row[0] != null;
        }, 5000));
        // The found view is the text itself; climbing to the nearest ancestor with a click
        // listener reaches the clickable row.
        while (!row[0].hasOnClickListeners()) {
            row[0] = (View) row[0].getParent();
        }
        row[0].performClick();
        // The row starts an intermediate activity, which in turn starts the group chat, so next is
        // called twice.
        Activity router = host.next(main, 2000);
        Activity chat = host.next(router, 2000);
        assertTrue(chat instanceof DialogClusterActivity);
        assertEquals("b:1", chat.getIntent().getStringExtra("targetId"));
    }

    @Test
    public void aTextWithAMentionGoesToTheGroupAndMembersAnswerLive() throws Exception {
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        EditText input = chat.findViewById(R.id.dialog_content);
        // Typing @ with the cursor after it, then idling, brings up the member dialog whose first
        // entry is 李四.
        input.setText("@");
        input.setSelection(1);
        AppHost.idle();
        AlertDialog members = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("李四", members.getListView().getAdapter().getItem(0).toString());
        shadowOf(members).clickOnItem(0);
        GroupScreens.confirm();
        input.append("明天开会");
        // The send button shares the voice button's id, and the sent message is the last row right
        // after the click.
        chat.findViewById(R.id.dialog_voice_send).performClick();
        Chat sent = rows(chat).get(rows(chat).size() - 1);
        assertTrue(AppHost.waitFor(() -> sent.getDeliverStatus() == 2, 5000));
        JSONObject kept = AppHost.server().getStore().find("chatMessages", "id", sent.getId());
        assertEquals("b:1", kept.getString("to"));
        // The stored content holds the visible @李四, then an at tag with lisi's id 2, then the
        // typed text.
        assertTrue(kept.getString("content"), kept.getString("content").matches("@李四<at uid=\"2\" uxid=\"2\" name=\"李四\"/>明天开会"));

        // A second client logged in as lisi sends into the group, and the reply must appear in the
        // open chat with lisi as speaker. The client is closed in finally so its connection does
        // not outlive the test.
        ChatClient lisi = new ChatClient(AppHost.server(), "lisi");
        try {
            lisi.sendText("b:1", "收到");
            assertTrue(AppHost.waitFor(() -> shows(rows(chat), "收到"), 10000));
            assertEquals("李四", rows(chat).get(rows(chat).size() - 1).getImSpeakerName());
        } finally {
            lisi.close();
        }
    }

    @Test
    public void picturesPickedInTheBarGoUpAndOutOneMessageEach() throws Exception {
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        chat.findViewById(R.id.dialog_more_icon).performClick();
        // Lets the panel's posted work run before layout, so the 照片 entry exists to be found.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        GroupScreens.layout(chat);
        View photo = MsgTestData.findText(chat.findViewById(R.id.dialog_view_pager_more), "照片");
        while (!photo.hasOnClickListeners()) {
            photo = (View) photo.getParent();
        }
        photo.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File a = new File(dir, "a.jpg");
        File b = new File(dir, "b.jpg");
        // Writes two files of 3000 and 4000 zero bytes into the cache directory as the picked
        // pictures.
        try (FileOutputStream out = new FileOutputStream(a)) {
            out.write(new byte[3000]);
        }
        try (FileOutputStream out = new FileOutputStream(b)) {
            out.write(new byte[4000]);
        }
        Intent picked = new Intent();
        // The result carries both files as ClipData items, the form a multi-select picker returns:
        // newRawUri creates the first item and addItem appends the second.
        picked.setClipData(android.content.ClipData.newRawUri("", Uri.fromFile(a)));
        picked.getClipData().addItem(new android.content.ClipData.Item(Uri.fromFile(b)));
        int before = rows(chat).size();
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Both rows are added as soon as the result is received, before any upload finishes. Each
        // is then awaited until it is delivered to b:1 as a picture message, type 10.
        assertEquals(before + 2, rows(chat).size());
        for (Chat sent : rows(chat).subList(before, before + 2)) {
            assertTrue(AppHost.waitFor(() -> sent.getDeliverStatus() == 2, 10000));
            JSONObject kept = AppHost.server().getStore().find("chatMessages", "id", sent.getId());
            assertEquals(10, kept.getIntValue("contentType"));
            assertEquals("b:1", kept.getString("to"));
        }
    }

    @Test
    public void theEmojiAndMoreButtonsAnswerAgainAfterARecording() {
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        // isRecording is a static flag shared by the chat screens. The two clicks made while it is
        // true must not leave the buttons unusable, and the finally resets it so other tests see
        // false.
        DialogPersonActivity.isRecording = true;
        try {
            chat.findViewById(R.id.dialog_emotion_icon).performClick();
            chat.findViewById(R.id.dialog_more_icon).performClick();
        } finally {
            DialogPersonActivity.isRecording = false;
        }
        chat.findViewById(R.id.dialog_emotion_icon).performClick();
        // Each panel is checked after a click followed by 300 ms of main-looper time.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_imageview_pager_apps).getVisibility());
        chat.findViewById(R.id.dialog_more_icon).performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.dialog_view_pager_more).getVisibility());
    }

    @Test
    public void photoAndFileRowsOpenTheViewerAndTheFilePage() {
        JSONObject photo = fromLisi(10, "{\"pic\":{\"resId\":\"seed-file-1\",\"format\":\"jpg\"},\"thumb\":{}}");
        JSONObject file = fromLisi(12, "{\"name\":\"名单.xlsx\",\"file\":{\"name\":\"名单.xlsx\",\"format\":\"xlsx\",\"size\":80,\"resId\":\"seed-file-1\",\"localNet\":1}}");
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        assertTrue(AppHost.waitFor(() -> GroupScreens.rowView(chat, file.getString("id")) != null, 5000));
        GroupScreens.rowView(chat, photo.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        Activity viewer = host.next(chat, 2000);
        assertTrue(viewer instanceof DialogPictureActivity);
        GroupScreens.rowView(chat, file.getString("id")).findViewById(R.id.dialog_content_view).performClick();
        // started by the chat tab, whose answer (3031) redraws the rows
        ShadowActivity.IntentForResult detail = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(DialogFileDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The file page is told which message to show through the chatId extra, which is the
        // seeded message's id.
        assertEquals(file.getString("id"), detail.intent.getStringExtra("chatId"));
    }

    @Test
    public void theMenuForwardsACopyAndDeletesAMessage() {
        JSONObject m = fromLisi(0, "周五交报告");
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        assertTrue(AppHost.waitFor(() -> GroupScreens.rowView(chat, m.getString("id")) != null, 5000));
        // The long press opens the row menu; 转发 starts the conversation picker with a copy of the
        // message as the refChat extra.
        GroupScreens.rowView(chat, m.getString("id")).findViewById(R.id.dialog_content_view).performLongClick();
        AppHost.idle();
        assertTrue(MsgTestData.click(chat.findViewById(R.id.rootcon), "转发"));
        Activity picker = host.next(chat, 2000);
        assertTrue(picker instanceof DialogRefSelectConvActivity);
        assertEquals("周五交报告", ((Chat) picker.getIntent().getSerializableExtra("refChat")).getContent());

        // The menu is opened again for 删除, which also asks for confirmation.
        GroupScreens.rowView(chat, m.getString("id")).findViewById(R.id.dialog_content_view).performLongClick();
        AppHost.idle();
        assertTrue(MsgTestData.click(chat.findViewById(R.id.rootcon), "删除"));
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(() -> !shows(rows(chat), "周五交报告"), 5000));
        // Deleting removes the row and makes the server record a deletedMessages entry keyed by
        // the message id.
        assertNotNull(AppHost.server().getStore().find("deletedMessages", "messageId", m.getString("id")));
    }

    @Test
    public void aFailedMessageIsSentAgainFromItsIcon() {
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        // Disconnecting before sending makes the send fail, reaching status 3, and leaves the
        // failure icon on the row.
        XMPPManager.getInstance().disconnect();
        ((EditText) chat.findViewById(R.id.dialog_content)).setText("重要通知");
        chat.findViewById(R.id.dialog_voice_send).performClick();
        Chat failed = rows(chat).get(rows(chat).size() - 1);
        assertTrue(AppHost.waitFor(() -> failed.getDeliverStatus() == 3, 5000));
        // Reconnects and waits for authentication so the resend has a connection.
        XMPPManager.getInstance().start();
        assertTrue(AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 5000));
        View icon = GroupScreens.rowView(chat, failed.getId()).findViewById(R.id.chat_send_fail);
        assertTrue(icon.isShown());
        icon.performClick();
        AppHost.idle();
        assertTrue(MsgTestData.click(chat.findViewById(R.id.rootcon), "重发"));
        assertTrue(AppHost.waitFor(() -> failed.getDeliverStatus() == 2, 5000));
        // The resend reuses the failed message's id: the server stores the text under that same
        // id.
        assertEquals("重要通知", AppHost.server().getStore().find("chatMessages", "id", failed.getId()).getString("content"));
    }
}
