/*
 * Tests that a text sent by a second ChatClient through the server reaches the logged-in app. The
 * test object subscribes itself on the default EventBus and collects ReceiveChatMsgEvent posts
 * into events. Each test then checks the Chat row saved in the local database, the conversation
 * carried by the first event, and the channel of the posted notification. setUp logs in and opens
 * the client, and tearDown unregisters, closes the client and disconnects, in the reverse order.
 */
package com.minonix.iportal.msg;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Chat;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.event.ReceiveChatMsgEvent;
import com.minonix.iportal.service.xmpp.MNotification;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.portalstub.ChatClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A message from another user through the chat server is stored, announced and noticed. */
@RunWith(RobolectricTestRunner.class)
public class LiveMessageTest {
    /**
     * Filled by on(). With EventBus's default POSTING mode, on() runs on whatever thread posts the
     * event, and the tests poll until the list is non-empty.
     */
    private final List<ReceiveChatMsgEvent> events = new ArrayList<>();
    private ChatClient lisi;

    @Subscribe
    public void on(ReceiveChatMsgEvent event) {
        events.add(event);
    }

    @Before
    public void setUp() throws Exception {
        new AppHost();
        AppHost.login("zhangsan", "123456");
        // The wait's result is not checked here. A failed login shows up as no event within 5000
        // ms.
        AppHost.waitFor(() -> XMPPManager.getInstance().isAuthenticated(), 5000);
        EventBus.getDefault().register(this);
        // A second chat client on the same server, acting as a separate user.
        lisi = new ChatClient(AppHost.server(), "lisi");
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        lisi.close();
        XMPPManager.getInstance().disconnect();
    }

    @Test
    public void messageFromAnotherUserIsStoredAnnouncedAndNoticed() throws Exception {
        // sendText returns the message id, and the app saves its Chat row under that same id, so
        // queryForId finds it.
        String id = lisi.sendText("u:1", "下午三点见");
        assertTrue(AppHost.waitFor(() -> !events.isEmpty(), 5000));
        Context app = RuntimeEnvironment.getApplication();
        Chat chat = DBHelper.getInstance(app).getChatDao().queryForId(id);
        assertEquals("下午三点见", chat.getContent());
        // For a direct message, the chatter is the sender's address.
        assertEquals("u:2", chat.getChatterId());
        Conversation conv = events.get(0).conv;
        assertEquals("李四", conv.getTargetName());
        assertEquals("下午三点见", conv.getMsgContent());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after the event, so it is polled for separately.
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(MNotification.NOTICE_ID) != null, 2000));
        Notification n = shadowOf(nm).getNotification(MNotification.NOTICE_ID);
        assertEquals(MNotification.CHANNEL_ID_MESSAGE, n.getChannelId());
    }

    @Test
    public void messageOfAMutedGroupIsNoticedSilently() throws Exception {
        // zhangsan muted the group b:1 (seed)
        String id = lisi.sendText("b:1", "群里通知");
        assertTrue(AppHost.waitFor(() -> !events.isEmpty(), 5000));
        Context app = RuntimeEnvironment.getApplication();
        Chat chat = DBHelper.getInstance(app).getChatDao().queryForId(id);
        assertEquals("b:1", chat.getChatterId());
        // For a group message, the chatter is the group and the speaker is the user who sent it.
        assertEquals("u:2", chat.getImSpeakerId());
        assertEquals("计算机学院群", events.get(0).conv.getTargetName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppHost.waitFor(() -> shadowOf(nm).getNotification(MNotification.NOTICE_ID) != null, 2000));
        // The muted group's notice goes to the mute channel rather than CHANNEL_ID_MESSAGE.
        assertEquals(MNotification.CHANNEL_ID_MESSAGE_MUTE, shadowOf(nm).getNotification(MNotification.NOTICE_ID).getChannelId());
    }
}
