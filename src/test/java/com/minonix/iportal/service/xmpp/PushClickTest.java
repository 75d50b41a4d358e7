/*
 * Checks what the app does when a push arrives or its notification is tapped, over several push
 * channels. Receivers are found through the package manager by their broadcast action, as the push
 * SDKs find them, and then called directly. A JPush custom message posts a notification whose tap
 * opens the link page, a vivo click starts MainActivity on the messages tab, a MiPush click with a
 * link opens the link page, and an OPPO/HMS click goes through WelcomeActivity. The push show type
 * and the app badge are static state that the tests change, so tearDown sets them back after each
 * test.
 */
package com.minonix.iportal.service.xmpp;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.WelcomeActivity;
import com.minonix.iportal.db.msg.Message;
import com.minonix.iportal.msg.MsgMainFragment;
import com.minonix.iportal.msg.dialog.MsgLinkUrlsActivity;
import com.minonix.iportal.util.PreferenceUtil;
import com.minonix.iportal.util.SeuMobileUtil;
import com.minonix.iportal.util.Urls;
import com.vivo.push.model.UPSNotificationMessage;
import com.vivo.push.sdk.OpenClientPushMessageReceiver;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push payloads and clicks; a link opens its page, else the messages tab. Each push
 * channel reaches it through the app's receiver (or, OPPO/HMS, the screen the click opens).
 */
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
        Urls.AppBadge = 0;
    }

    /** The app's receiver of that action, as the push service finds it in the manifest. */
    private <T> T receiver(Intent action, Class<T> kind) throws Exception {
        // Limiting the intent to the app's own package keeps other apps' receivers out. The first
        // match is built by reflection, which needs a public no-argument constructor, and an empty
        // match list makes get(0) throw.
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(action.setPackage(app.getPackageName()), 0);
        return kind.cast(Class.forName(found.get(0).activityInfo.name).newInstance());
    }

    private static boolean messagesTabShown(MainActivity main) {
        boolean shown = false;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // The |= visits every fragment and yields true if any of them is a visible
            // MsgMainFragment.
            shown |= f instanceof MsgMainFragment && f.isVisible();
        }
        return shown;
    }

    @Test
    public void aPushedChatWithALinkIsNoticedAndOpensThePage() throws Exception {
        Message m = new Message();
        m.setId(UUID.randomUUID().toString());
        m.setFromName("李四");
        m.setContent("请查看通知");
        // a badge that is no number is passed over
        m.getAttributes().put("content", "{\"badgeValue\":\"99+\"}");
        Urls.AppBadge = 1;
        CustomMessage push = new CustomMessage();
        push.message = m.toJson();
        JSONObject extra = new JSONObject();
        // Type 0 is a chat whose message field holds the whole message JSON; the link rides in the
        // nested extras string.
        extra.put("xmpptype", 0);
        extra.put("extras", "{\"im_linkUrl\":\"http://127.0.0.1/pages/notice.html\"}");
        push.extra = extra.toJSONString();
        receiver(new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName()),
                JPushMessageReceiver.class).onMessage(app, push);
        // Runs the work the receiver queued, so the notification exists before it is read.
        AppHost.idle();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(MNotification.NOTICE_ID);
        assertEquals("李四:请查看通知", n.extras.getString("android.text"));
        // The shadow gives back the intent wrapped in the notification's PendingIntent, so the tap
        // target can be checked without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MsgLinkUrlsActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/notice.html", tap.getStringExtra("linkUrls"));
        // Posting the notification leaves the show type at 0, while the vivo click below sets it
        // to 1.
        assertEquals("0", MessageProcessUtil.getPushMessageShowType());
    }

    @Test
    public void aVivoClickOpensTheMessagesTab() throws Exception {
        UPSNotificationMessage click = new UPSNotificationMessage();
        click.setSkipType(4);
        click.setSkipContent("iportal://main");
        receiver(new Intent("com.vivo.pushclient.action.RECEIVE"), OpenClientPushMessageReceiver.class)
                .onNotificationMessageClicked(app, click);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The click records show type 1; launching MainActivity with that intent shows the
        // messages tab and puts the type back to 0.
        assertEquals("1", MessageProcessUtil.getPushMessageShowType());

        MainActivity main = host.launch(MainActivity.class, started);
        assertTrue(messagesTabShown(main));
        assertEquals("0", MessageProcessUtil.getPushMessageShowType());
    }

    @Test
    public void aMiPushClickWithALinkOpensThePage() throws Exception {
        MiPushMessage click = new MiPushMessage();
        click.setExtra(Collections.singletonMap("im_linkUrl", "http://127.0.0.1/pages/notice.html"));
        receiver(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE"), PushMessageReceiver.class)
                .onNotificationMessageClicked(app, click);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MsgLinkUrlsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.0.0.1/pages/notice.html", started.getStringExtra("linkUrls"));
    }

    /** An OPPO/HMS click opens the app with its extras; the start goes on to the messages tab. */
    @Test
    public void anOppoOrHmsClickOpensTheMessagesTab() {
        PreferenceUtil.getInstance(app).savePersistSys(SeuMobileUtil.NEED_PRIVACY_TAG, true);
        // The welcome screen is launched with the extra a click carries, and the screen that
        // follows must be MainActivity on the messages tab.
        Intent click = new Intent(app, WelcomeActivity.class).putExtra("showType", "1");
        Activity main = host.next(host.launch(WelcomeActivity.class, click), 10000);
        // The failure message names whichever screen opened instead.
        assertTrue(String.valueOf(main), main instanceof MainActivity && messagesTabShown((MainActivity) main));
    }
}
