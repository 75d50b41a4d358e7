/*
 * Covers the settings screen reached through a friend's detail and its "更多" action. It checks
 * showing the remark and group, moving into and out of the blacklist, choosing the current group
 * again, editing the remark and deleting the friend. open seeds the server record, loads friends
 * into the local database and navigates to the settings screen. Child screens are driven by hand
 * and their results handed back with returnResult, since Robolectric does not deliver activity
 * results by itself. Server state is read with MsgTestData.serverFriend(owner, user) and local
 * state with local(id).
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.user.Friend;
import com.minonix.iportal.msg.friend.MsgGroupManageActivity;
import com.minonix.iportal.util.FriendUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A friend's settings: remark, group, blacklist and back, delete. */
@RunWith(RobolectricTestRunner.class)
public class FriendSettingsTest {
    private AppHost host;
    /**
     * Application context used for the database helper and for the detail screen's intent.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Logs in, sets the friend on the server, loads the friends and opens the friend's settings. */
    private Activity open(String login, String pwd, long owner, long userId, long groupId, String note) throws Exception {
        // open builds the host itself rather than a @Before method doing it; each test calls open
        // exactly once.
        host = new AppHost();
        AppHost.login(login, pwd);
        // ensureFriend returns the server record's id, which is also the key local(id) looks up in
        // the local Friend table.
        long id = MsgTestData.ensureFriend(owner, userId, groupId, note);
        FriendUtil.initFriendFomeNet(app);
        // Waits up to 5 s until the friend loaded from the network is stored locally with the
        // expected group.
        assertTrue(AppHost.waitFor(() -> local(id) != null && local(id).getGroupId() == groupId, 5000));
        // the friend's detail, as a contacts row opens it, then its "更多"
        Intent intent = new Intent(app, ContactUserDetailActivity.class);
        // Extras as a contacts row passes them: the friend's own screen, opened from friend
        // management, with "user" carrying the record id.
        intent.putExtra("fromType", "friend");
        intent.putExtra("fromActivity", "friendManage");
        intent.putExtra("user", id);
        Activity detail = host.launch(ContactUserDetailActivity.class, intent);
        detail.findViewById(R.id.title_rightTv).performClick();
        Activity more = host.next(detail, 2000);
        // Not asserted; it only gives the group name up to 3 s to appear, and tests that need it
        // assert on it themselves.
        AppHost.waitFor(() -> ((TextView) more.findViewById(R.id.group_textview)).length() > 0, 3000);
        return more;
    }

    /**
     * Returns null both for a missing row and for a failing query, so waitFor conditions treat
     * both as "not there".
     */
    private Friend local(long id) {
        try {
            return DBHelper.getInstance(app).getFriendDao().queryForId(id);
        } catch (Exception e) {
            return null;
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Brings up the screen `from` started, and hands its result back to `from`. */
    private Activity child(Activity from) {
        return host.next(from, 3000);
    }

    private static void returnResult(Activity from, Activity child) {
        // Delivers the child's result code and data to `from` as the answer to the child's own
        // start intent. It then drains the main looper so the UI updates made in onActivityResult
        // are visible.
        shadowOf(from).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
    }

    /** Picks a group by name in the group picker, confirming the blacklist dialog. */
    private void pickGroup(Activity more, String name) {
        more.findViewById(R.id.group_layout).performClick();
        Activity picker = child(more);
        assertTrue(picker instanceof MsgGroupManageActivity);
        ListView list = picker.findViewById(R.id.groupmanage_listview);
        // Builds the row views so an item can be found by its text and clicked.
        shadowOf(list).populateItems();
        int index = shadowOf(list).findIndexOfItemContainingText(name);
        assertTrue(name + " at " + index, shadowOf(list).performItemClick(index));
        // Only the blacklist asks for confirmation; its positive button is pressed and queued work
        // run before the picker is checked.
        if ("黑名单".equals(name)) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            AppHost.idle();
        }
        // Choosing a group must finish the picker before its result is handed back.
        assertTrue(picker.isFinishing());
        returnResult(more, picker);
    }

    @Test
    public void showsRemarkAndGroup() throws Exception {
        Activity more = open("zhangsan", "123456", 1, 3, 101, "小王");
        assertEquals("小王", text(more, R.id.remark_textview));
        // Group 101 is shown as "同学", and the arrow beside the remark is visible for a friend
        // outside the blacklist.
        assertEquals("同学", text(more, R.id.group_textview));
        assertEquals(View.VISIBLE, more.findViewById(R.id.mark_arrow_imageview).getVisibility());
    }

    @Test
    public void blacklistAndBackAgain() throws Exception {
        Activity more = open("zhangsan", "123456", 1, 2, -1, "");
        pickGroup(more, "黑名单");
        assertTrue(AppHost.waitFor(() -> text(more, R.id.group_textview).equals("黑名单"), 5000));
        // Inside the blacklist the arrow is hidden and the server record's group becomes -10.
        assertEquals(View.INVISIBLE, more.findViewById(R.id.mark_arrow_imageview).getVisibility());
        // Kept to compare with the record that leaving the blacklist produces.
        long oldId = MsgTestData.serverFriend(1, 2).getLongValue("id");
        assertEquals(-10, MsgTestData.serverFriend(1, 2).getLongValue("groupId"));
        // no remark in the blacklist
        more.findViewById(R.id.remark_layout).performClick();
        // While blacklisted, tapping the remark only toasts and opens no editor.
        assertEquals("黑名单人员无法修改别名！", ShadowToast.getTextOfLatestToast());

        pickGroup(more, "老师");
        assertTrue(AppHost.waitFor(() -> text(more, R.id.group_textview).equals("老师"), 5000));
        long newId = MsgTestData.serverFriend(1, 2).getLongValue("id");
        // Leaving the blacklist replaces the server record: the id changes and group 102 ("老师") is
        // set. The local row under the old id is gone, while the new id holds group 102.
        assertTrue(newId != oldId);
        assertEquals(102, MsgTestData.serverFriend(1, 2).getLongValue("groupId"));
        assertNull(local(oldId));
        assertEquals(102, local(newId).getGroupId());
        assertEquals(View.VISIBLE, more.findViewById(R.id.mark_arrow_imageview).getVisibility());
    }

    @Test
    public void pickingTheSameGroupChangesNothing() throws Exception {
        Activity more = open("zhangsan", "123456", 1, 3, 101, "小王");
        more.findViewById(R.id.group_layout).performClick();
        Activity picker = child(more);
        ListView list = picker.findViewById(R.id.groupmanage_listview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(shadowOf(list).findIndexOfItemContainingText("同学"));
        assertEquals("已在该分组中", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
        // Picking the group the friend is already in only toasts and closes the picker; the server
        // record keeps group 101.
        assertEquals(101, MsgTestData.serverFriend(1, 3).getLongValue("groupId"));
    }

    @Test
    public void remarkIsChangedHereAndOnTheServer() throws Exception {
        Activity more = open("zhangsan", "123456", 1, 3, 101, "小王");
        more.findViewById(R.id.remark_layout).performClick();
        Activity edit = child(more);
        assertTrue(edit instanceof ContactMarkEditActivity);
        EditText box = edit.findViewById(R.id.remark_cd_edit);
        // Nine characters are refused with "字数过长" and the editor stays open; the three-character
        // remark below is accepted.
        box.setText("王同学王同学王同学");
        edit.findViewById(R.id.title_rightTv).performClick();
        assertEquals("字数过长", ShadowToast.getTextOfLatestToast());
        box.setText("王同学");
        edit.findViewById(R.id.title_rightTv).performClick();
        assertTrue(AppHost.waitFor(edit::isFinishing, 5000));
        returnResult(more, edit);
        assertEquals("王同学", text(more, R.id.remark_textview));
        assertEquals("王同学", MsgTestData.serverFriend(1, 3).getString("noteName"));
        // The local row is looked up by the server record's current id.
        assertEquals("王同学", local(MsgTestData.serverFriend(1, 3).getLongValue("id")).getRemark());
    }

    @Test
    public void deleteRemovesTheFriend() throws Exception {
        Activity more = open("wangwu", "654321", 3, 1, -1, "");
        // Read before deleting, since serverFriend returns null once the record is gone.
        long id = MsgTestData.serverFriend(3, 1).getLongValue("id");
        more.findViewById(R.id.delete_friend).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Waits up to 5 s for the local row to disappear, then checks the server record and the
        // toast.
        assertTrue(AppHost.waitFor(() -> local(id) == null, 5000));
        assertNull(MsgTestData.serverFriend(3, 1));
        assertEquals("好友已删除", ShadowToast.getTextOfLatestToast());
    }
}
