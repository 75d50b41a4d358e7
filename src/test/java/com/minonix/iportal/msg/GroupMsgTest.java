/*
 * Walks the group-message flow: the history list and detail, choosing a sending role, composing
 * with channels, and picking receivers from recent contacts, search or the organisation tree. It
 * also covers sending, resending and refused sends. compose drives the history, role and compose
 * screens and keeps the history activity in a field for later steps; openPicker and addZhangsan
 * drive the receiver picker and feed its result back with receiveResult. Chosen receivers live in
 * the static GroupMsgSelectReceiverActivity.dataOption and the role in
 * GroupMsgSelectRolesActivity.currentDept, which setUp clears. Outcomes are read from the store's
 * "groupMessages" and "groupMessageCopies" tables, and historyOfLisi seeds rows there directly.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.contact.ContactItem;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgDetailActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgEditContentActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgOrgContactActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgOrgUserSearchActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgSelectReceiverActivity;
import com.minonix.iportal.msg.groupmsg.GroupMsgSelectRolesActivity;
import com.minonix.portalstub.ChatClient;
import com.minonix.portalstub.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.minonix.iportal.msg.MsgTestData.findText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Group messages - history, detail, roles, compose, receivers, send and resend. */
@RunWith(RobolectricTestRunner.class)
public class GroupMsgTest {
    private AppHost host;
    /**
     * Set only by compose, so it stays null in tests that build their own history screen.
     */
    private Activity history;
    /**
     * Read once per test instance from the server. Seeding, lookups and row counts all go through
     * it.
     */
    private final Store store = AppHost.server().getStore();

    @Before
    public void setUp() {
        host = new AppHost();
        // the flow's state lives in statics, which outlive a test
        GroupMsgSelectReceiverActivity.dataOption.clear();
        GroupMsgSelectRolesActivity.currentDept = null;
    }

    // ---- helpers

    private static View rowOf(ViewGroup list, String text) {
        AppHost.waitFor(() -> findText(list, text) != null, 5000);
        View v = findText(list, text);
        // Climbs from the matched text view to the list's direct child, which is the row as the
        // list sees it.
        while (v != null && v.getParent() != list) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void clickRow(AdapterView<?> list, String text) {
        View row = rowOf(list, text);
        assertNotNull(text, row);
        // The position comes from the list for the found child, so the item clicked matches the
        // row on screen even after scrolling.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** A finger's tap on the row showing text (the channel strip scrolls, so it is touched). */
    private static void tapRow(ViewGroup list, String text) {
        View row = rowOf(list, text);
        // getLeft and getTop are relative to the list, so the tap lands at the row's centre in the
        // coordinates the list's touch events use.
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart make a tap, not a long press or a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static boolean shows(Activity a, String text) {
        // Returns false once 5 s pass without the text, so callers wrap it in assertTrue.
        return AppHost.waitFor(() -> AppHost.describe(a).contains(text), 5000);
    }

    private static boolean toasted(String text) {
        // Only the latest toast is compared, so a matching toast that another has since replaced
        // does not count.
        return AppHost.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 5000);
    }

    private JSONObject sentMessage(String content) {
        // Found by content because the store assigns the id. Tests make each content unique with
        // System.nanoTime.
        AppHost.waitFor(() -> store.find("groupMessages", "content", content) != null, 5000);
        return store.find("groupMessages", "content", content);
    }

    /** A message of lisi's history, newest of all. */
    private JSONObject historyOfLisi(String content) {
        // The true flag makes fastjson keep the keys in insertion order.
        JSONObject row = new JSONObject(true);
        // The id is the store's next id as a string. Together with the current time as timeStamp,
        // this makes the row the newest.
        row.put("id", String.valueOf(store.nextId("groupMessages")));
        row.put("opUserId", 2);
        row.put("sendAuthor", "uc_u:(2)李四");
        row.put("channels", JSONArray.parseArray("[1]"));
        // The people and organisation use the "type:(id)name" form, the organisation in the same
        // ":r" form the cascade test stores. The history shows them as "王五,计算机学院".
        row.put("recipients", JSONArray.parseArray("[\"uc_u:(3)王五\",\"uc_o:(1)计算机学院:r\"]"));
        row.put("content", content);
        row.put("timeStamp", System.currentTimeMillis());
        return store.add("groupMessages", row);
    }

    /** lisi: history -> new -> roles (role at index) -> compose with its channels loaded. */
    private GroupMsgEditContentActivity compose(int role) {
        AppHost.login("lisi", "123456");
        history = host.launch(GroupMsgActivity.class);
        history.findViewById(R.id.btn_new_construction).performClick();
        Activity roles = host.next(history, 2000);
        AdapterView<?> grid = roles.findViewById(R.id.gridview_roles);
        // Waits for exactly two roles. Per the tests below, index 0 is a department with id 1 and
        // index 1 gives id -1.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2, 5000));
        grid.performItemClick(grid.getChildAt(role), role, grid.getItemIdAtPosition(role));
        roles.findViewById(R.id.btn_next_step).performClick();
        GroupMsgEditContentActivity edit = (GroupMsgEditContentActivity) host.next(roles, 2000);
        AdapterView<?> channels = edit.findViewById(R.id.horizontallistview_group_msg);
        // The channel strip fills asynchronously, so a tapRow made before it has items would find
        // nothing.
        assertTrue(AppHost.waitFor(() -> channels.getCount() > 0, 5000));
        return edit;
    }

    private Activity openPicker(Activity edit) {
        edit.findViewById(R.id.add_receiver_view).performClick();
        return host.next(edit, 2000);
    }

    /** The picker's recent receiver 张三 is added and the picker confirmed. */
    private void addZhangsan(Activity edit) {
        Activity picker = openPicker(edit);
        rowOf(picker.findViewById(R.id.latest_contacter_lsitview), "张三").findViewById(R.id.group_msg_add_view).performClick();
        picker.findViewById(R.id.title_rightTv).performClick();
        // The result data is null because the chosen receivers travel in the static dataOption.
        // The picker's launch intent serves as the request being answered.
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
    }

    private static void send(Activity edit, String text) {
        ((EditText) edit.findViewById(R.id.group_msg_content)).setText(text);
        edit.findViewById(R.id.send_receiver_txtview).performClick();
    }

    // ---- jobs

    @Test
    public void historyListsSentMessagesAndARowOpensItsDetail() {
        // nanoTime makes the content unique, so this run's row can be found by its text.
        String content = "历史-" + System.nanoTime();
        historyOfLisi(content);
        AppHost.login("lisi", "123456");
        Activity history = host.launch(GroupMsgActivity.class);
        AdapterView<?> list = history.findViewById(R.id.groupmessage_listView);
        View row = rowOf(list, content);
        // The whole screen description is passed as the failure message.
        assertTrue(AppHost.describe(history), findText(row, "王五,计算机学院") != null);
        assertTrue(findText(row, "李四") != null);

        clickRow(list, content);
        Activity detail = host.next(history, 2000);
        assertTrue(detail instanceof GroupMsgDetailActivity);
        assertTrue(AppHost.describe(detail).contains(content));
        assertTrue(AppHost.describe(detail).contains("王五,计算机学院"));
    }

    @Test
    public void newMessageChoosesARoleAndItsChannels() {
        GroupMsgEditContentActivity edit = compose(0);
        assertEquals(1, GroupMsgSelectRolesActivity.currentDept.getId());
        // a department may use all three channels, and the cascade tip shows
        AdapterView<?> channels = edit.findViewById(R.id.horizontallistview_group_msg);
        assertTrue(shows(edit, "短信"));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.cascade_layout).getVisibility());
        // Tapping 短信 selects it, which makes its channel_select mark visible.
        tapRow(channels, "短信");
        assertTrue(shows(edit, "短信"));
        assertEquals(View.VISIBLE, rowOf(channels, "短信").findViewById(R.id.channel_select).getVisibility());
    }

    @Test
    public void roleChangeSendsAsOneself() {
        GroupMsgEditContentActivity edit = compose(1);
        // Role 1 gives id -1 and offers 邮件 but not 短信.
        assertEquals(-1, GroupMsgSelectRolesActivity.currentDept.getId());
        assertTrue(shows(edit, "邮件"));
        assertTrue(!AppHost.describe(edit).contains("短信"));

        Activity picker = openPicker(edit);
        picker.findViewById(R.id.gmsg_search_layout).performClick();
        Activity search = host.next(picker, 2000);
        EditText key = search.findViewById(R.id.search_edit);
        key.setText("王");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> list = search.findViewById(R.id.app_search_listview);
        rowOf(list, "王五").findViewById(R.id.group_msg_add_view).performClick();
        // Adding from the search writes straight into the static dataOption, with the type "uc_u"
        // that prefixes the stored recipient below.
        assertEquals("uc_u", GroupMsgSelectReceiverActivity.dataOption.get(0).getType());
        search.findViewById(R.id.search_back).performClick();
        picker.findViewById(R.id.title_rightTv).performClick();
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        assertTrue(shows(edit, "王五"));

        String text = "个人群发-" + System.nanoTime();
        send(edit, text);
        JSONObject sent = sentMessage(text);
        // Under role -1 the author is the user, not a department.
        assertEquals("uc_u:(2)李四", sent.getString("sendAuthor"));
        assertEquals("[\"uc_u:(3)王五\"]", sent.getJSONArray("recipients").toJSONString());
    }

    @Test
    public void searchedUserIsAddedAndOpensTheirCard() {
        Activity picker = openPicker(compose(0));
        picker.findViewById(R.id.gmsg_search_layout).performClick();
        Activity search = host.next(picker, 2000);
        assertTrue(search instanceof GroupMsgOrgUserSearchActivity);
        EditText key = search.findViewById(R.id.search_edit);
        key.setText("张");
        key.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AdapterView<?> list = search.findViewById(R.id.app_search_listview);
        rowOf(list, "张三").findViewById(R.id.group_msg_add_view).performClick();
        assertTrue(shows(search, "已添加"));
        ContactItem added = GroupMsgSelectReceiverActivity.dataOption.get(0);
        // The added contact is user 1 under department 1.
        assertEquals(1, added.getId());
        assertEquals(1, added.getParentDeptId());
        // 王五 is of another school than the role's
        assertTrue(!AppHost.describe(search).contains("王五"));

        // Clicking the row itself, rather than its add button, opens the contact card with the
        // user id as a long extra.
        clickRow(list, "张三");
        Intent card = shadowOf(search).getNextStartedActivity();
        assertEquals(ContactUserDetailActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(1L, card.getLongExtra("user", 0));
        assertEquals("user", card.getStringExtra("fromType"));
    }

    @Test
    public void recentReceiverIsAddedAndTheMessageIsSentToThem() {
        GroupMsgEditContentActivity edit = compose(0);
        AdapterView<?> channels = edit.findViewById(R.id.horizontallistview_group_msg);
        // After these two taps the stored channels are [1,3], as asserted below.
        tapRow(channels, "站内消息");
        tapRow(channels, "短信");
        Activity picker = openPicker(edit);
        AdapterView<?> recent = picker.findViewById(R.id.latest_contacter_lsitview);
        // the role's earlier receivers
        assertNotNull(rowOf(recent, "外国语学院"));
        rowOf(recent, "张三").findViewById(R.id.group_msg_add_view).performClick();
        assertTrue(shows(picker, "已添加"));
        picker.findViewById(R.id.title_rightTv).performClick();
        // Confirming finishes the picker. The result is then delivered to the compose screen by
        // hand.
        assertTrue(picker.isFinishing());
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);
        assertEquals("张三", ((TextView) edit.findViewById(R.id.receiver_end_view)).getText().toString());

        String text = "全院通知-" + System.nanoTime();
        send(edit, text);
        JSONObject sent = sentMessage(text);
        assertNotNull(sent);
        assertEquals("uc_o:(1)计算机学院", sent.getString("sendAuthor"));
        assertEquals("[1,3]", sent.getJSONArray("channels").toJSONString());
        // One copy is kept per receiving user, and here that is only user 1.
        List<JSONObject> copies = store.findAll("groupMessageCopies", "messageId", sent.getString("id"));
        assertEquals(1, copies.size());
        assertEquals(1L, (long) copies.get(0).getLong("userId"));
        assertTrue(toasted("发送成功"));
        // The send also writes the message to the app's own database under the store's id. A
        // SQLException from the DAO counts as not yet written.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return DBHelper.getInstance(edit).getGroupMsgDao().queryForId(sent.getString("id")) != null;
            } catch (java.sql.SQLException e) {
                return false;
            }
        }, 5000));

        Activity back = host.next(edit, 2000);
        assertTrue(back instanceof GroupMsgActivity);
        // After a send the compose screen starts the history with CLEAR_TOP, and the static
        // receiver list is emptied.
        assertTrue((back.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(shows(back, text));
        assertTrue(GroupMsgSelectReceiverActivity.dataOption.isEmpty());
    }

    @Test
    public void organisationDepartmentIsAddedWithCascade() {
        GroupMsgEditContentActivity edit = compose(0);
        Activity picker = openPicker(edit);
        picker.findViewById(R.id.org_contacter_layout).performClick();
        Activity org = host.next(picker, 2000);
        assertTrue(org instanceof GroupMsgOrgContactActivity);
        AdapterView<?> list = org.findViewById(R.id.org_contact_listview);
        // Cascade is ticked before the department is added, so the receiver is stored in its ":r"
        // form.
        org.findViewById(R.id.org_cascade_check).performClick();
        rowOf(list, "计算机学院").findViewById(R.id.group_msg_add_view).performClick();
        // inside the department its people are already receivers
        clickRow(list, "计算机学院");
        assertTrue(shows(org, "软件工程系"));
        assertNotNull(rowOf(list, "张三"));
        assertEquals(View.VISIBLE, rowOf(list, "李四").findViewById(R.id.group_msg_added_view).getVisibility());

        org.findViewById(R.id.title_rightTv).performClick();
        // The organisation screen returns by starting the compose screen again with SINGLE_TOP.
        // The test hands that intent to the existing compose screen through onNewIntent.
        Intent back = shadowOf(org).getNextStartedActivity();
        assertEquals(GroupMsgEditContentActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(edit, back);
        // The receivers are revealed through nodata_receivers_layout, where the chip reads
        // "计算机学院(级联)".
        edit.findViewById(R.id.nodata_receivers_layout).performClick();
        assertTrue(shows(edit, "计算机学院(级联)"));

        String text = "级联通知-" + System.nanoTime();
        send(edit, text);
        JSONObject sent = sentMessage(text);
        assertEquals("[\"uc_o:(1)计算机学院:r\"]", sent.getJSONArray("recipients").toJSONString());
        // no channel ticked: the portal's message; both people of the school get a copy
        assertEquals("[1]", sent.getJSONArray("channels").toJSONString());
        // The department's two people each get a copy.
        assertEquals(2, store.findAll("groupMessageCopies", "messageId", sent.getString("id")).size());
    }

    @Test
    public void resendKeepsTheOldAuthorAndReceivers() {
        String old = "旧消息-" + System.nanoTime();
        historyOfLisi(old);
        AppHost.login("lisi", "123456");
        Activity history = host.launch(GroupMsgActivity.class);
        rowOf(history.findViewById(R.id.groupmessage_listView), old)
                .findViewById(R.id.send_group_msg_again).performClick();
        Activity edit = host.next(history, 2000);
        assertTrue(edit instanceof GroupMsgEditContentActivity);
        assertEquals("王五,计算机学院", ((TextView) edit.findViewById(R.id.receiver_end_view)).getText().toString());
        // the old author is a person: two channels
        assertTrue(shows(edit, "邮件"));
        assertTrue(!AppHost.describe(edit).contains("短信"));

        // the picker asks for the old author's recent receivers
        Activity picker = openPicker(edit);
        assertNotNull(rowOf(picker.findViewById(R.id.latest_contacter_lsitview), "张三"));
        // The picker is left through its back button and a result is delivered anyway. The
        // prefilled receivers must survive this, as the recipients checked below show.
        picker.findViewById(R.id.title_back).performClick();
        shadowOf(edit).receiveResult(picker.getIntent(), Activity.RESULT_OK, null);

        String text = "再发-" + System.nanoTime();
        send(edit, text);
        JSONObject sent = sentMessage(text);
        assertEquals("uc_u:(2)李四", sent.getString("sendAuthor"));
        assertEquals("[\"uc_u:(3)王五\",\"uc_o:(1)计算机学院:r\"]", sent.getJSONArray("recipients").toJSONString());
    }

    @Test
    public void sendWithoutTextOrReceiverIsRefused() {
        String old = "规则-" + System.nanoTime();
        historyOfLisi(old);
        AppHost.login("lisi", "123456");
        Activity history = host.launch(GroupMsgActivity.class);
        rowOf(history.findViewById(R.id.groupmessage_listView), old)
                .findViewById(R.id.send_group_msg_again).performClick();
        Activity edit = host.next(history, 2000);
        assertTrue(shows(edit, "邮件"));
        // The row count is taken first, to show later that neither refused send added a row.
        int before = store.table("groupMessages").size();

        // Text made only of spaces is refused as empty.
        send(edit, "   ");
        assertTrue(toasted("请输入群发内容"));

        // delete both receiver chips (child 0 is the label)
        edit.findViewById(R.id.nodata_receivers_layout).performClick();
        ViewGroup chips = edit.findViewById(R.id.reciver_layout_view);
        assertEquals(3, chips.getChildCount());
        chips.getChildAt(1).findViewById(R.id.receiver_delete).performClick();
        // Deleting a chip moves the next one into index 1, so deleting index 1 twice removes both
        // receivers.
        chips.getChildAt(1).findViewById(R.id.receiver_delete).performClick();
        assertTrue(GroupMsgSelectReceiverActivity.dataOption.isEmpty());
        send(edit, "有内容");
        assertTrue(toasted("请选择收信人"));
        assertEquals(before, store.table("groupMessages").size());
        // A refused send starts no activity, so the history is not brought back.
        assertNull(shadowOf(edit).getNextStartedActivity());
    }

    @Test
    public void historyReloadsWhenASendBringsItBack() throws Exception {
        GroupMsgEditContentActivity edit = compose(0);
        addZhangsan(edit);
        // The text contains '+' and '%', which URL encoding treats specially. It is looked up by
        // its exact characters both in the store and in the local database.
        String text = "C++ 出勤率100%-" + System.nanoTime();
        send(edit, text);
        String id = sentMessage(text).getString("id");
        // The compose screen finishes once the send goes through.
        assertTrue(AppHost.waitFor(edit::isFinishing, 5000));
        // the app's own copy is kept as typed
        assertEquals(text, DBHelper.getInstance(edit).getGroupMsgDao().queryForId(id).getContent());
        // Android brings the history back on top: a new intent, then resumed
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(history, shadowOf(edit).getNextStartedActivity());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(history);
        // The list must have reloaded to include the new message.
        assertNotNull(rowOf(history.findViewById(R.id.groupmessage_listView), text));
    }

    @Test
    public void plusAndPercentShowAsTyped() {
        // The same characters are read back from the store into the detail screen.
        String content = "C++期中考试，出勤率100% " + System.nanoTime();
        historyOfLisi(content);
        AppHost.login("lisi", "123456");
        Activity history = host.launch(GroupMsgActivity.class);
        clickRow(history.findViewById(R.id.groupmessage_listView), content);
        Activity detail = host.next(history, 2000);
        assertTrue(AppHost.describe(detail).contains(content));
    }

    @Test
    public void inAppReceiversGetTheMessageLiveAndInTheirConversations() throws Exception {
        // The client is connected before the send so that it receives the message live. It is
        // closed before the app logs in as the same user.
        ChatClient zhangsan = new ChatClient(AppHost.server(), "zhangsan");
        GroupMsgEditContentActivity edit = compose(0);
        addZhangsan(edit);
        String text = "站内通知-" + System.nanoTime();
        send(edit, text);
        assertTrue(AppHost.waitFor(() -> zhangsan.received().contains(text), 5000));
        zhangsan.close();

        AppHost.login("zhangsan", "123456");
        Activity main = host.launch(MainActivity.class);
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        View list = main.findViewById(R.id.msg_recy);
        // The app, now logged in as the receiver, must list the text in its conversations. The
        // view is laid out on each poll so that the list's rows exist to search.
        assertTrue(AppHost.waitFor(() -> {
            GroupScreens.layout(main);
            return findText(list, text) != null;
        }, 5000));
    }
}
