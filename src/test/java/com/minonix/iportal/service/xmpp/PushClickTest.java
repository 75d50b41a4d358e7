package com.minonix.iportal.service.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.xiaomi.mipush.sdk.MiPushMessage;

import cn.jpush.android.api.CustomMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 9, A J15: push payloads and clicks; a link opens its page, else the messages tab. */
@RunWith(RobolectricTestRunner.class)
public class PushClickTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
    }

    @After
    public void tearDown() {
        MessageProcessUtil.setPushMessageShowType("0");
    }

    @Test
    public void aPushedChatWithALinkIsNoticedAndOpensThePage() throws Exception {
        Message m = new Message();
        m.setId(UUID.randomUUID().toString());
        m.setFromName("李四");
        m.setContent("请查看通知");
        CustomMessage push = new CustomMessage();
        push.message = m.toJson();
        JSONObject extra = new JSONObject();
        extra.put("xmpptype", 0);
        extra.put("extras", "{\"im_linkUrl\":\"http://127.0.0.1/pages/notice.html\"}");
        push.extra = extra.toJSONString();
        MessageProcessUtil.processMessage(app, push);
        AppHost.idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(MNotification.NOTICE_ID);
        assertEquals("李四:请查看通知", n.extras.getString("android.text"));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MsgLinkUrlsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/notice.html", tap.getStringExtra("linkUrls"));
        assertEquals("0", MessageProcessUtil.getPushMessageShowType());
    }

    @Test
    public void aClickWithoutALinkOpensTheMessagesTab() {
        MessageProcessUtil.processMessage(app, new MiPushMessage());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1", MessageProcessUtil.getPushMessageShowType());

        MainActivity main = host.launch(MainActivity.class, started);
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            shown |= f instanceof MsgMainFragment && f.isVisible();
        }
        assertTrue(shown);
        assertEquals("0", MessageProcessUtil.getPushMessageShowType());
    }
}
