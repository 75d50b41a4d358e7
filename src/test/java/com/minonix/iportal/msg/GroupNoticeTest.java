/*
 * Robolectric tests that drive group 1's files and notices tabs from the chat screen through to
 * the screens they open. Each test logs in through GroupScreens, opens a tab with openTab, and
 * polls AppHost.describe until the server's data shows in the screen's text. It then clicks
 * through and checks both the next screen and the rows left in the server's Store. A screen
 * started for a result gets its answer by hand through receiveResult, because Robolectric does not
 * pass results between activities on its own. setUp and tearDown give each test a new AppHost and
 * a dropped XMPP connection.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.dialog.DialogClusterActivity;
import com.minonix.iportal.msg.dialog.DialogFileDetailActivity;
import com.minonix.iportal.msg.notice.DialogClusterNoticeAddActivity;
import com.minonix.iportal.msg.notice.DialogClusterNoticeDetailActivity;
import com.minonix.iportal.msg.notice.DialogClusterNoticeReadDetailActivity;
import com.minonix.iportal.service.xmpp.XMPPManager;
import com.minonix.iportal.util.FileUtil;
import com.minonix.iportal.util.Urls;
import com.minonix.portalstub.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A group's files and notices tabs. */
@RunWith(RobolectricTestRunner.class)
public class GroupNoticeTest {
    /**
     * A new AppHost for every test, closed in tearDown.
     */
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.close();
        // The XMPPManager singleton outlives the host, so its connection is dropped here as well.
        // The next test's login then starts unauthenticated.
        XMPPManager.getInstance().disconnect();
    }

    private DialogClusterActivity openTab(String tab) {
        // Clicks the label on the parent of the chat tab view, so every tab label in that row can
        // be matched. The click's result is ignored, so a missing label shows up only in later
        // assertions.
        DialogClusterActivity chat = GroupScreens.open(host, "1", "计算机学院群");
        MsgTestData.click((View) chat.findViewById(R.id.cluster_tab_chat).getParent(), tab);
        return chat;
    }

    /** A notice of zhangsan's in group 1 on the stand-in. */
    private static JSONObject notice(String subject) {
        // The row is built and added under the store's lock, as the other seeding helpers do. It
        // has a unique nanoTime id and createTime 100 000 ms ahead of now, so it is newer than
        // anything made before the test. It starts with an empty readers array.
        Store store = AppHost.server().getStore();
        synchronized (store) {
            JSONObject n = new JSONObject(true);
            n.put("noticeId", "n" + System.nanoTime());
            n.put("boxId", "1");
            n.put("subject", subject);
            n.put("content", "请各位同学按时参加，不要迟到早退。");
            n.put("pictures", "[]");
            n.put("createrId", "1");
            n.put("createrName", "张三");
            n.put("createTime", System.currentTimeMillis() + 100000);
            n.put("readers", new JSONArray());
            store.table("groupNotices").add(n);
            return n;
        }
    }

    private static ListView noticeList(Activity chat) {
        // The list is found first, and the window is laid out only afterwards. Without that layout
        // the list has no child views, and the tests read rows with getChildAt starting at index
        // 1.
        ListView list = MsgTestData.fragment(chat, com.minonix.iportal.msg.dialog.DialogClusterNoticeFragment.class)
                .getView().findViewById(R.id.msg_group_notice_listview);
        GroupScreens.layout(chat);
        return list;
    }

    @Test
    public void theFilesTabDownloadsAFileThatThenOpens() throws Exception {
        GroupScreens.login("zhangsan", "123456");
        DialogClusterActivity chat = openTab("文件");
        // The tab loads its files asynchronously, so each poll lays out again before reading the
        // description. Otherwise new rows would not yet be child views.
        assertTrue(AppHost.waitFor(() -> {
            GroupScreens.layout(chat);
            return AppHost.describe(chat).contains("[课程表.xlsx]");
        }, 5000));
        assertTrue(MsgTestData.click(chat.findViewById(R.id.cluster_tab_content), "下载"));
        // The download asks for confirmation in an alert dialog. It starts only after the positive
        // button is pressed.
        GroupScreens.confirm();
        // The expected path is the folder FileUtil gives for the xlsx format, with the file name
        // appended.
        File local = new File(FileUtil.getFilePathByFormat(chat, "xlsx") + "课程表.xlsx");
        // The test waits for the full 80 bytes rather than for the file to exist, so a partly
        // written file is never read below.
        assertTrue(AppHost.waitFor(() -> local.length() == 80, 5000));
        assertTrue(new String(java.nio.file.Files.readAllBytes(local.toPath()), "UTF-8").startsWith("周一 高等数学"));
        // a downloaded file is looked at
        GroupScreens.layout(chat);
        // After the download, the same row's download view opens the file's detail screen. Its
        // chatId extra is "gf1".
        chat.findViewById(R.id.msg_group_file_download).performClick();
        ShadowActivity.IntentForResult detail = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(DialogFileDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        assertEquals("gf1", detail.intent.getStringExtra("chatId"));
    }

    @Test
    public void aManagerPostsANoticeWithAPictureAndItTopsTheList() throws Exception {
        GroupScreens.login("zhangsan", "123456");
        DialogClusterActivity chat = openTab("公告");
        // Waits for a notice already held by the server, which shows this account's group has
        // loaded, before the add button is checked.
        assertTrue(AppHost.waitFor(() -> AppHost.describe(chat).contains("[期末考试安排] [来自   李四]"), 5000));
        View add = chat.findViewById(R.id.msg_group_notice_add);
        assertTrue(add.isShown());
        add.performClick();
        // peek, not get, so the started intent stays queued for host.next. The intent is kept to
        // send the form's result back at the end.
        ShadowActivity.IntentForResult started = shadowOf(chat).peekNextStartedActivityForResult();
        assertEquals(DialogClusterNoticeAddActivity.class.getName(), started.intent.getComponent().getClassName());
        Activity form = host.next(chat, 2000);
        assertTrue(form instanceof DialogClusterNoticeAddActivity);
        form.findViewById(R.id.msg_notice_photo).performClick();
        // The form starts the picture window for a result. pickPicture picks a file there and
        // returns the answer, after which the photo label reads "更改照片".
        GroupScreens.pickPicture(host, form);
        assertEquals("更改照片", ((TextView) form.findViewById(R.id.msg_notice_photo_edit)).getText().toString());
        ((EditText) form.findViewById(R.id.msg_notice_subject)).setText("运动会报名");
        ((EditText) form.findViewById(R.id.msg_notice_content)).setText("校运动会下周三举行，请于周一前报名。");
        form.findViewById(R.id.title_rightTv).performClick();
        // Sending asks for confirmation. The test then waits for the form to finish, which happens
        // only after the post is done.
        GroupScreens.confirm();
        assertTrue(AppHost.waitFor(form::isFinishing, 5000));

        JSONObject kept = AppHost.server().getStore().find("groupNotices", "subject", "运动会报名");
        // "pictures" is stored as a JSON string holding an array. Its first entry's "pic" is
        // itself a JSON string carrying the uploaded file's resId, hence the three nested parses.
        String resId = JSON.parseObject(JSON.parseArray(kept.getString("pictures")).getJSONObject(0).getString("pic")).getString("resId");
        // A msgFiles row with that resId shows the picture was uploaded before the notice was
        // saved.
        assertTrue(AppHost.server().getStore().find("msgFiles", "resId", resId) != null);
        // the form's answer goes to the notices tab, which puts the notice first
        shadowOf(chat).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        ListView list = noticeList(chat);
        assertEquals("运动会报名", ((TextView) list.getChildAt(1).findViewById(R.id.msg_group_notice_name)).getText().toString());
        // With no readers yet, the new notice shows "3人未读" in its unread label.
        assertEquals("3人未读", ((TextView) list.getChildAt(1).findViewById(R.id.msg_group_notice_unread)).getText().toString());
    }

    @Test
    public void aNoticeWithNoTextIsNotSent() {
        GroupScreens.login("zhangsan", "123456");
        DialogClusterActivity chat = openTab("公告");
        chat.findViewById(R.id.msg_group_notice_add).performClick();
        Activity form = host.next(chat, 2000);
        // The count is taken after the form opens, so only posts from this form could change it.
        int before = AppHost.server().getStore().table("groupNotices").size();
        form.findViewById(R.id.title_rightTv).performClick();
        // With both fields empty, the subject is checked first and its toast is shown.
        assertEquals("标题字数太少", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.msg_notice_subject)).setText("放假通知");
        form.findViewById(R.id.title_rightTv).performClick();
        // With a subject but no content, the second check fails and shows its own toast.
        assertEquals("内容字数太少", ShadowToast.getTextOfLatestToast());
        // Idles for 300 ms so any send that slipped past the checks would have time to finish or
        // close the form.
        AppHost.waitFor(() -> false, 300);
        assertFalse(form.isFinishing());
        assertEquals(before, AppHost.server().getStore().table("groupNotices").size());
    }

    @Test
    public void aNoticeOpensItsPageAndIsDeletedThere() {
        GroupScreens.login("zhangsan", "123456");
        JSONObject n = notice("实验室值日安排");
        DialogClusterActivity chat = openTab("公告");
        assertTrue(AppHost.waitFor(() -> AppHost.describe(chat).contains("[实验室值日安排]"), 5000));
        ListView list = noticeList(chat);
        // Position 1 is the child read in the other tests. The click starts the detail screen for
        // a result.
        list.performItemClick(list.getChildAt(1), 1, 0);
        ShadowActivity.IntentForResult started = shadowOf(chat).peekNextStartedActivityForResult();
        Activity detail = host.next(chat, 2000);
        assertTrue(detail instanceof DialogClusterNoticeDetailActivity);
        // The detail screen loads the notice in a WebView from Urls.GROUP_QUERY_NOTICE_DETAIL_URL,
        // with boxId and noticeId as query parameters.
        assertEquals(Urls.GROUP_QUERY_NOTICE_DETAIL_URL + "?boxId=1&noticeId=" + n.getString("noticeId"),
                shadowOf((android.webkit.WebView) detail.findViewById(R.id.msg_group_notice)).getLastLoadedUrl());
        assertEquals("张三", ((TextView) detail.findViewById(R.id.msg_group_notice_name)).getText().toString());
        ((Toolbar) detail.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_white, 0);
        assertTrue(AppHost.waitFor(detail::isFinishing, 5000));
        assertNull(AppHost.server().getStore().find("groupNotices", "noticeId", n.getString("noticeId")));
        // Passing the detail's result to the chat lets the notices tab drop the row. The layout
        // below makes the list rebuild its views before the description is read.
        shadowOf(chat).receiveResult(started.intent, shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        GroupScreens.layout(chat);
        assertFalse(AppHost.describe(chat).contains("[实验室值日安排]"));
    }

    @Test
    public void aMemberSeesWhoHasNotReadANoticeButCannotPost() {
        GroupScreens.login("wangwu", "654321");
        JSONObject n = notice("班会通知");
        // Reader id 2 is added to the returned notice object after it has been stored, so the
        // readers screen counts one reader.
        n.getJSONArray("readers").add(2);
        DialogClusterActivity chat = openTab("公告");
        assertTrue(AppHost.waitFor(() -> AppHost.describe(chat).contains("[班会通知]"), 5000));
        // This account is not a manager, so the add button is hidden.
        assertFalse(chat.findViewById(R.id.msg_group_notice_add).isShown());
        ListView list = noticeList(chat);
        // Tapping a row's unread area opens the readers screen instead of the notice itself.
        list.getChildAt(1).findViewById(R.id.msg_group_notice_unread_layout).performClick();
        Activity readers = host.next(chat, 2000);
        assertTrue(readers instanceof DialogClusterNoticeReadDetailActivity);
        assertTrue(AppHost.waitFor(() -> AppHost.describe(readers).contains("2人未读，1人已读"), 5000));
        String screen = AppHost.describe(readers);
        // The screen text is passed as the failure message, so a failed check shows what was
        // actually listed.
        assertTrue(screen, screen.contains("[张三] [未读]") && screen.contains("[王五] [未读]") && screen.contains("[李四] [已读]"));
    }
}
