/*
 * Sends JPush custom-message broadcasts through the app's broadcast path so its registered
 * receiver handles them. The tests then check notifications and their channels, the local push
 * table, feedback rows on the fake server, and conversation deletion. push builds the intent as
 * the JPush SDK would and calls AppHost.idle; chat builds a chat message between two users;
 * feedbacks counts the server's feedback rows for one message id. commandDeletesTheConversation
 * registers the test with EventBus, so on() collects deletion events.
 */
package com.minonix.iportal.service.xmpp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.event.ConversationDeleEvent;
import com.minonix.iportal.util.Urls;

import cn.jpush.android.api.JPushInterface;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** JPush broadcasts reach MessageReceiver; a message seen twice counts once. */
@RunWith(RobolectricTestRunner.class)
public class PushReceiverTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Filled by on() while the test is registered with EventBus; the command test waits for it to
     * become non-empty.
     */
    private final List<ConversationDeleEvent> deleted = new ArrayList<>();

    @Subscribe
    public void on(ConversationDeleEvent event) {
        deleted.add(event);
    }

    @Before
    public void setUp() {
        // The host is built for what its constructor sets up and is not kept.
        new AppHost();
        AppHost.login("zhangsan", "123456");
    }

    /** A broadcast as the JPush SDK sends a custom message. */
    private void push(Message message, int xmppType, String extras) {
        Intent intent = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED);
        intent.addCategory(app.getPackageName());
        // A chat (type 0) carries the whole message JSON; other types carry only the content,
        // which for the command is the body naming the conversation.
        intent.putExtra(JPushInterface.EXTRA_MESSAGE, xmppType == 0 ? message.toJson() : message.getContent());
        JSONObject extra = new JSONObject();
        extra.put("xmpptype", xmppType);
        extra.put("extras", extras);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra.toJSONString());
        app.sendBroadcast(intent);
        // Runs the receiver's queued work before the caller checks anything.
        AppHost.idle();
    }

    private static Message chat(String id, String text, boolean mute) throws Exception {
        Message m = new Message();
        m.setId(id);
        m.setFrom("u:2");
        m.setTo("u:1");
        m.setFromName("李四");
        m.setContent(text);
        m.setTimeStamp(System.currentTimeMillis());
        if (mute) {
            // The im_mute attribute marks the conversation as muted, which the mute test expects
            // to route to the mute channel.
            m.getAttributes().put("im_mute", 1);
        }
        return m;
    }

    /**
     * Rows are matched by a marker in their extras string; given a message id, the count is how
     * many feedbacks were sent for that message.
     */
    private long feedbacks(String marker) {
        return AppHost.server().getStore().table("pushFeedbacks").stream()
                .filter(r -> r.getString("extras").contains(marker)).count();
    }

    @Test
    public void pushedChatIsNoticedAndAnsweredOnceWhenSeenTwice() throws Exception {
        String id = UUID.randomUUID().toString();
        String extras = "{\"msgId\":\"" + id + "\"}";
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(chat(id, "推送的消息", false), 0, extras);
        // The first delivery is answered with exactly one feedback for this id.
        assertTrue(AppHost.waitFor(() -> feedbacks(id) == 1, 5000));
        assertEquals("李四:推送的消息", shadowOf(nm).getNotification(MNotification.NOTICE_ID)
                .extras.getString("android.text"));
        assertEquals(MNotification.CHANNEL_ID_MESSAGE, shadowOf(nm).getNotification(MNotification.NOTICE_ID).getChannelId());
        // Cleared so that any notice of the second delivery would show up.
        nm.cancelAll();

        push(chat(id, "推送的消息", false), 0, extras);
        // A fixed one-second wait, since nothing new should appear.
        AppHost.waitFor(() -> false, 1000);
        // The second delivery with the same id adds no feedback, no second row in the local push
        // table and no notification.
        assertEquals(1, feedbacks(id));
        assertEquals(1, DBHelper.getInstance(app).getPushDao().queryForEq("id", id).size());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void pushedChatsWithoutAnIdAreEachNoticed() throws Exception {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages without an id must not be taken as one. Both are posted under the same
        // notification id, so the second's text replaces the first's.
        push(chat(null, "第一条", false), 0, "{}");
        push(chat(null, "第二条", false), 0, "{}");
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(MNotification.NOTICE_ID) != null
                && "李四:第二条".equals(shadowOf(nm).getNotification(MNotification.NOTICE_ID).extras.getString("android.text")), 5000));
    }

    @Test
    public void pushOfAMutedConversationIsSilent() throws Exception {
        String id = UUID.randomUUID().toString();
        push(chat(id, "免打扰", true), 0, "{\"msgId\":\"" + id + "\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A muted chat is still posted, but on the mute channel.
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(MNotification.NOTICE_ID) != null, 5000));
        assertEquals(MNotification.CHANNEL_ID_MESSAGE_MUTE, shadowOf(nm).getNotification(MNotification.NOTICE_ID).getChannelId());
    }

    @Test
    public void aBadgeThatIsNoNumberStillLetsThePushBeNoticed() throws Exception {
        Message m = chat(UUID.randomUUID().toString(), "角标", false);
        m.getAttributes().put("content", "{\"badgeValue\":\"99+\"}");
        Urls.AppBadge = 1;
        // The finally puts the static badge back even when an assertion fails, so later tests see
        // 0.
        try {
            push(m, 0, "{\"msgId\":\"" + m.getId() + "\"}");
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(MNotification.NOTICE_ID) != null, 5000));
            assertEquals("李四:角标", shadowOf(nm).getNotification(MNotification.NOTICE_ID).extras.getString("android.text"));
        } finally {
            Urls.AppBadge = 0;
        }
    }

    @Test
    public void commandDeletesTheConversation() throws Exception {
        Conversation conv = new Conversation();
        conv.setUserId("u:1");
        conv.setTargetId("u:3");
        conv.setTargetName("王五");
        DBHelper.getInstance(app).getConversationDao().create(conv);
        // Registered before the push, so the deletion event posted while the push is handled is
        // caught.
        EventBus.getDefault().register(this);
        Message cmd = new Message();
        cmd.setId(UUID.randomUUID().toString());
        cmd.setContent("{\"targetId\":\"u:3\"}");
        // Type 2 sends the content alone, and its targetId names the conversation to drop.
        push(cmd, 2, "{}");
        assertTrue(AppHost.waitFor(() -> !deleted.isEmpty(), 5000));
        EventBus.getDefault().unregister(this);
        // The stored conversation with that target is gone from the local database.
        assertTrue(DBHelper.getInstance(app).getConversationDao().queryForEq("targetId", "u:3").isEmpty());
    }
}
