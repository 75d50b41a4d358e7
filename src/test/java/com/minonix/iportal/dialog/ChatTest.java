/*
 * Robolectric tests of the one-to-one chat screen: history paging from the server, sending text
 * and its delivery states, refusals for an unknown or blocking target, live messages from other
 * chats, the kept draft, a message box's mark-all-read, clearing history from the details screen,
 * the entries that open a chat, and the smiley panel. Each test logs in connected, resets the u:1
 * and u:2 conversation, seeds messages on the server with ChatScreens and opens
 * DialogPersonActivity through the host. It then polls the activity's rows or the server store
 * with AppHost.waitFor. Tests that change server data restore it in a finally block, and tearDown
 * disconnects the shared XMPP connection.
 */
package com.minonix.iportal.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.msg.ContactUserDetailActivity;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.minonix.iportal.msg.dialog.DialogPersonDetailActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.portalstub.ChatClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static com.minonix.iportal.dialog.ChatScreens.rows;
import static com.minonix.iportal.dialog.ChatScreens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The one-to-one chat's history and text messages. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Created per test in setUp and closed in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        ChatScreens.loginConnected();
        ChatScreens.reset("u:1", "u:2");
    }

    @After
    public void tearDown() {
        host.close();
        XMPPManager.getInstance().disconnect();
    }

    @Test
    public void historyComesFromTheServerAndOlderPagesByTheMessageIdCursor() throws Exception {
        long now = System.currentTimeMillis();
        // Thirteen messages alternate direction, odd i from u:2 to u:1 and even i from u:1 to u:2;
        // message i is (14 - i) minutes old, so 消息1 is 13 minutes back and 消息13 one minute back.
        for (int i = 1; i <= 13; i++) {
            ChatScreens.serverMessage(i % 2 == 0 ? "u:1" : "u:2", i % 2 == 0 ? "u:2" : "u:1", "消息" + i, now - 60000L * (14 - i));
        }
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // The first page holds the ten newest in time order: 13 - 10 leaves three older ones, so
        // the page starts at 消息4 and ends at 消息13.
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 10, 5000));
        assertEquals("消息4", texts(chat).get(0));
        assertEquals("消息13", texts(chat).get(9));
        // The last row is 消息13, odd, so sent by u:2; the expression maps inOut 0 to 1, so this
        // asserts inOut is 0 for a received message.
        assertEquals(1, rows(chat).get(9).getInOut() == 0 ? 1 : 0);

        // pulling down at the top asks for the page before the oldest shown
        ListView list = chat.findViewById(R.id.dialogListView);
        // Scrolling to the top and laying out puts the list where a downward pull reaches its
        // header.
        list.setSelection(0);
        ChatScreens.layout(chat);
        long t = android.os.SystemClock.uptimeMillis();
        // A synthetic drag built from explicit events: down at y=100, fifteen moves in 20-pixel
        // steps from 120 to 400, then up at 400, a 300-pixel pull.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        for (int y = 120; y <= 400; y += 20) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        // The older page brings the three remaining messages, so all 13 are shown with 消息1 to 消息4
        // leading.
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 13, 5000));
        assertEquals(Arrays.asList("消息1", "消息2", "消息3", "消息4"), texts(chat).subList(0, 4));
        // the page's oldest now knows the message before it on the server
        Chat oldestOfFirstPage = ChatScreens.stored(rows(chat).get(3).getId());
        assertEquals(rows(chat).get(2).getId(), oldestOfFirstPage.getPreMessageId());
    }

    @Test
    public void aTextGoesOutAndShowsDelivered() throws Exception {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        assertTrue(AppHost.waitFor(() -> chat.findViewById(R.id.dialog_content_layout).isShown(), 5000));
        // The text carries a smiley code, and the row's content must keep the code as typed.
        ChatScreens.send(chat, "下午开会[微笑]");
        Chat sent = rows(chat).get(rows(chat).size() - 1);
        assertEquals("下午开会[微笑]", sent.getContent());
        // The wait polls the row object itself for status 2; the server copy and the local record
        // are then checked for the same id, target and status.
        assertTrue(AppHost.waitFor(() -> sent.getDeliverStatus() == 2, 5000));
        JSONObject kept = AppHost.server().getStore().find("chatMessages", "id", sent.getId());
        assertNotNull(kept);
        assertEquals("u:2", kept.getString("to"));
        assertEquals(2, ChatScreens.stored(sent.getId()).getDeliverStatus());
        // The input is emptied once the text has gone out.
        assertEquals("", ((TextView) chat.findViewById(R.id.dialog_content)).getText().toString());
    }

    @Test
    public void anEmptyOrTooLongTextIsNotSent() throws Exception {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // Whitespace alone counts as empty and is refused with a toast.
        ChatScreens.send(chat, "   ");
        assertEquals(chat.getString(R.string.tip_gmsg_nocontent), ShadowToast.getTextOfLatestToast());
        StringBuilder longText = new StringBuilder();
        // A 501-character text is refused as too long; it stays in the input, and neither attempt
        // adds a row.
        for (int i = 0; i < 501; i++) {
            longText.append('字');
        }
        ChatScreens.send(chat, longText.toString());
        assertEquals("输入的长度超过最大长度", ShadowToast.getTextOfLatestToast());
        assertEquals(501, ((TextView) chat.findViewById(R.id.dialog_content)).getText().length());
        assertTrue(rows(chat).isEmpty());
    }

    @Test
    public void anUnknownTargetAndARefusingOneShowWhyTheMessageDidNotArrive() throws Exception {
        // The server knows no u:999, so the sent row ends in status 7 and shows the not-found
        // reason.
        DialogPersonActivity chat = ChatScreens.open(host, "u:999", "无此人");
        ChatScreens.send(chat, "在吗");
        Chat lost = rows(chat).get(0);
        assertTrue(AppHost.waitFor(() -> lost.getDeliverStatus() == 7, 5000));
        // Layout first, so the row's status text is in the tree that describe walks.
        ChatScreens.layout(chat);
        assertTrue(AppHost.describe(chat).contains(chat.getString(R.string.msg_unrecive_not_found)));

        // lisi keeps zhangsan in the blacklist: the chat says so on opening, the message is refused
        JSONObject friend = AppHost.server().getStore().find("friends", "id", 1003);
        // The original group is put back in finally, so later tests on the same store see the
        // friendship unchanged even if an assertion fails.
        Object group = friend.get("groupId");
        friend.put("groupId", -10);
        try {
            DialogPersonActivity refused = ChatScreens.open(host, "u:2", "李四");
            assertTrue(AppHost.waitFor(() -> refused.getString(R.string.tip_friend_is_black).equals(ShadowToast.getTextOfLatestToast()), 5000));
            ChatScreens.send(refused, "在吗");
            Chat sent = rows(refused).get(rows(refused).size() - 1);
            assertTrue(AppHost.waitFor(() -> sent.getDeliverStatus() == 6, 5000));
            ChatScreens.layout(refused);
            assertTrue(AppHost.describe(refused).contains(refused.getString(R.string.msg_unrecive)));
            assertEquals(6, ChatScreens.stored(sent.getId()).getDeliverStatus());
        } finally {
            friend.put("groupId", group);
        }
    }

    @Test
    public void messagesComeInLiveAndOneOfAnotherChatShowsATipThatOpensIt() throws Exception {
        // The u:3 conversation is reset too, because a message from u:3 arrives in this test.
        ChatScreens.reset("u:1", "u:3");
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        // Two more clients log in on the same server and send to u:1; they are closed in finally
        // so their connections end with the test.
        ChatClient lisi = new ChatClient(AppHost.server(), "lisi");
        ChatClient wangwu = new ChatClient(AppHost.server(), "wangwu");
        try {
            lisi.sendText("u:1", "晚上一起吃饭");
            // A message from the open chat's peer is added to its rows.
            assertTrue(AppHost.waitFor(() -> texts(chat).contains("晚上一起吃饭"), 5000));
            wangwu.sendText("u:1", "作业交了吗");
            TextView tip = chat.findViewById(R.id.other_msg_tip);
            // A message from another peer is not added but shown in the tip as name, full-width
            // colon, then content; tapping the tip opens the chat with u:3.
            assertTrue(AppHost.waitFor(() -> tip.isShown(), 5000));
            assertEquals("王五：作业交了吗", tip.getText().toString());
            assertFalse(texts(chat).contains("作业交了吗"));
            tip.performClick();
            Activity other = host.next(chat, 2000);
            assertEquals("u:3", other.getIntent().getStringExtra("targetId"));
        } finally {
            lisi.close();
            wangwu.close();
        }
    }

    @Test
    public void theUnsentTextIsKeptForTheNextVisit() {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        ((EditText) chat.findViewById(R.id.dialog_content)).setText("写了一半");
        chat.findViewById(R.id.title_back).performClick();
        assertTrue(chat.isFinishing());
        DialogPersonActivity again = ChatScreens.open(host, "u:2", "李四");
        assertEquals("写了一半", ((EditText) again.findViewById(R.id.dialog_content)).getText().toString());
    }

    @Test
    public void aMessageBoxCanBeMarkedAllRead() throws Exception {
        // The conversation with b:7 is reset and two messages are seeded two seconds and one
        // second back.
        ChatScreens.reset("u:1", "b:7");
        long now = System.currentTimeMillis();
        JSONObject first = ChatScreens.serverMessage("b:7", "u:1", "明天停课", now - 2000);
        JSONObject second = ChatScreens.serverMessage("b:7", "u:1", "补课安排", now - 1000);
        DialogPersonActivity box = ChatScreens.open(host, "b:7", "教务通知");
        TextView readAll = box.findViewById(R.id.right_actionbar_text_base);
        // Both rows and the right action text must show; the input layout stays hidden for this
        // target.
        assertTrue(AppHost.waitFor(() -> rows(box).size() == 2 && readAll.isShown(), 5000));
        assertEquals("全部已读", readAll.getText().toString());
        assertFalse(box.findViewById(R.id.dialog_content_layout).isShown());
        // Before the tap the first message is not dealt with; afterwards both stored records must
        // be, polled through isDeal.
        assertFalse(ChatScreens.stored(first.getString("id")).isDeal());
        readAll.performClick();
        assertTrue(AppHost.waitFor(() -> ChatScreens.isDeal(first.getString("id")) && ChatScreens.isDeal(second.getString("id")), 5000));
    }

    @Test
    public void clearingTheHistoryInTheChatsDetailsEmptiesTheChat() throws Exception {
        ChatScreens.serverMessage("u:2", "u:1", "旧消息", System.currentTimeMillis() - 1000);
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        assertTrue(AppHost.waitFor(() -> rows(chat).size() == 1, 5000));
        // The details screen is started for a result; the request is only peeked, so host.next can
        // still take the started activity.
        chat.findViewById(R.id.title_rightTv).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(chat).peekNextStartedActivityForResult();
        Activity detail = host.next(chat, 2000);
        assertTrue(detail instanceof DialogPersonDetailActivity);
        detail.findViewById(R.id.person_detail_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming the clear deletes the stored record at once, while the chat's rows empty only
        // when the result reaches the chat.
        assertNull(ChatScreens.stored(rows(chat).get(0).getId()));
        // Robolectric does not deliver results between activities here, so the request intent,
        // result code and data of the details screen are handed to the chat by hand.
        shadowOf(chat).receiveResult(asked.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(rows(chat).isEmpty());
    }

    @Test
    public void aConversationRowAndAContactsChatEntryOpenTheChat() throws Exception {
        ChatScreens.serverMessage("u:2", "u:1", "在图书馆", System.currentTimeMillis());
        Activity main = host.launch(MainActivity.class);
        // The message tab is chosen by its text on the tab bar.
        ChatScreens.click(main.findViewById(R.id.main_tab_bar), "消息");
        RecyclerView list = main.findViewById(R.id.msg_recy);
        // Layout is redone on every poll because the recycler creates row views only during a
        // layout pass.
        assertTrue(AppHost.waitFor(() -> {
            ChatScreens.layout(main);
            return ChatScreens.find(list, "李四") != null;
        }, 5000));
        // the tap lands on the row (the list's swipe frame around the row's views)
        View row = ChatScreens.find(list, "李四");
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The row tap first starts an intermediate activity, which in turn starts the chat; both
        // hops are followed.
        Activity router = host.next(main, 2000);
        Activity chat = host.next(router, 2000);
        assertTrue(chat instanceof DialogPersonActivity);
        assertEquals("u:2", chat.getIntent().getStringExtra("targetId"));
        assertTrue(AppHost.waitFor(() -> texts(chat).contains("在图书馆"), 5000));

        // The contact page is launched directly for user 3 with a name; its send button must open
        // the chat with u:3 titled with that name.
        Intent contact = new Intent(RuntimeEnvironment.getApplication(), ContactUserDetailActivity.class);
        contact.putExtra("fromType", "user");
        contact.putExtra("user", 3L);
        contact.putExtra("userName", "王五");
        Activity detail = host.launch(ContactUserDetailActivity.class, contact);
        detail.findViewById(R.id.contact_detail_send).performClick();
        Activity chatWithWangwu = host.next(detail, 2000);
        assertEquals("u:3", chatWithWangwu.getIntent().getStringExtra("targetId"));
        assertEquals("王五", ((TextView) chatWithWangwu.findViewById(R.id.title_name)).getText().toString());
    }

    @Test
    public void aSmileyFromThePanelIsTypedAndDrawn() {
        DialogPersonActivity chat = ChatScreens.open(host, "u:2", "李四");
        chat.findViewById(R.id.dialog_emotion_icon).performClick();
        // 300 ms of main looper time let the panel open before the pager is checked.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        ViewPager pager = chat.findViewById(R.id.dialog_imageview_pager_apps);
        assertTrue(pager.isShown());
        ChatScreens.layout(chat);
        // the first page: the grid whose first cell is smiley 0
        GridView page = null;
        // Pages are searched for the grid whose first item has textItem 0, because the pager's
        // child order need not follow page order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            if ("0".equals(((java.util.Map<?, ?>) grid.getAdapter().getItem(0)).get("textItem"))) {
                page = grid;
            }
        }
        // Tapping cell 0 puts its code in the input, drawn as exactly one ImageSpan over the
        // code's text.
        page.performItemClick(page.getChildAt(0), 0, 0);
        EditText input = chat.findViewById(R.id.dialog_content);
        assertEquals("[微笑]", input.getText().toString());
        assertEquals(1, input.getText().getSpans(0, input.length(), ImageSpan.class).length);
    }
}
