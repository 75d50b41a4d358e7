/*
 * Drives the messages tab under Robolectric against the server reached through AppHost, checking
 * the conversation list's order, unread counts, swipe deletion, search by name and how a message
 * box row opens its chat. Every test goes through openList, which waits for the list to load in
 * the background. Rows are read through row, which lays the recycler out first. setUp seeds three
 * chats to u:1: one from u:2 and two from u:3, at t + 10, t + 20 and t + 30. Both senders were
 * marked read at t, so all three messages count as unread.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.db.msg.Conversation;
import com.minonix.iportal.msg.dialog.DialogPersonActivity;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The conversation list of the messages tab, deleting one, searching them. */
@RunWith(RobolectricTestRunner.class)
public class ConversationListTest {
    /**
     * Recreated in setUp, so each test gets its own host and activities.
     */
    private AppHost host;
    /**
     * Base time for the seeded messages; aMessageBoxOpensItsOwnChat adds one at t + 5 so that it
     * sorts below all the others.
     */
    private long t;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
        // wangwu's two messages are newer than lisi's one; all read before them
        t = MsgTestData.later();
        // Read marks at t come before every seeded message, so u:3 ends with 2 unread and u:2 with
        // 1.
        MsgTestData.markRead(1, "u:2", t);
        MsgTestData.markRead(1, "u:3", t);
        MsgTestData.addChat("u:2", "u:1", "第一条", t + 10);
        MsgTestData.addChat("u:3", "u:1", "第二条", t + 20);
        MsgTestData.addChat("u:3", "u:1", "第三条", t + 30);
    }

    /**
     * Opens MainActivity and switches to the "消息" tab. It then blocks until the recycler has at
     * least two rows and the top row shows the newest message, failing after 5 s.
     */
    private MessageFragment openList() {
        Activity main = host.launch(MainActivity.class);
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        MessageFragment list = MsgTestData.fragment(main, MessageFragment.class);
        SwipeRecyclerView recycler = list.getView().findViewById(R.id.msg_recy);
        assertTrue(AppHost.waitFor(() -> recycler.getOriginAdapter().getItemCount() >= 2
                && row(recycler, 0).contains("第三条"), 5000));
        // the tab asks for the list more than once: let every answer come in
        AppHost.waitFor(() -> false, 500);
        return list;
    }

    /**
     * Returns a row as "name|content|unread", or "" when no view is laid out at that position. It
     * measures and lays out at 1080×1920 on every call, because findViewByPosition only finds
     * children the layout manager has placed.
     */
    private static String row(SwipeRecyclerView recycler, int position) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        View v = recycler.getLayoutManager().findViewByPosition(position);
        if (v == null) {
            return "";
        }
        return ((TextView) v.findViewById(R.id.conv_name)).getText() + "|"
                + ((TextView) v.findViewById(R.id.conv_content)).getText() + "|"
                + ((TextView) v.findViewById(R.id.conv_unread)).getText();
    }

    @Test
    public void newestFirstWithUnreadCounts() {
        MessageFragment list = openList();
        SwipeRecyclerView recycler = list.getView().findViewById(R.id.msg_recy);
        // u:3's newest message at t + 30 puts it first with 2 unread; u:2's single message at t +
        // 10 follows with 1.
        assertEquals("王五|第三条|2", row(recycler, 0));
        assertEquals("李四|第一条|1", row(recycler, 1));
    }

    @Test
    public void swipeDeleteRemovesTheConversationHereAndOnTheServer() throws Exception {
        MessageFragment list = openList();
        SwipeRecyclerView recycler = list.getView().findViewById(R.id.msg_recy);
        // Opens row 0's swipe menu from code, then drains the main looper before the "删除" item is
        // looked up inside that row.
        recycler.smoothOpenRightMenu(0);
        AppHost.idle();
        assertTrue(MsgTestData.click(recycler.getLayoutManager().findViewByPosition(0), "删除"));
        Context app = RuntimeEnvironment.getApplication();
        // Polls the local conversation table until no u:1 to u:3 row is left; a query that throws
        // counts as not yet deleted.
        assertTrue(AppHost.waitFor(() -> {
            try {
                return DBHelper.getInstance(app).getConversationDao().queryBuilder().where()
                        .eq("userId", "u:1").and().eq("targetId", "u:3").query().isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The message at t + 10 is now the only conversation left, so it moves up to position 0.
        assertTrue(row(recycler, 0), row(recycler, 0).startsWith("李四"));
        // the server lists it no more
        com.minonix.iportal.util.ChatOperationUtil.httpQueryCons(app, "1");
        AppHost.waitFor(() -> false, 500);
        List<Conversation> stored = DBHelper.getInstance(app).getConversationDao().queryForEq("userId", "u:1");
        for (Conversation c : stored) {
            assertTrue(!"u:3".equals(c.getTargetId()));
        }
    }

    @Test
    public void searchFindsConversationsByName() {
        MessageFragment list = openList();
        // Tapping the search bar must bring up MsgConversationSearchActivity within 2 s.
        list.getView().findViewById(R.id.search_layout).performClick();
        Activity search = host.next(list.getActivity(), 2000);
        assertTrue(search instanceof MsgConversationSearchActivity);
        ((EditText) search.findViewById(R.id.search_editText)).setText("王");
        ListView found = search.findViewById(R.id.friend_search_listview);
        assertEquals(1, found.getAdapter().getCount());
        assertEquals("王五", ((Conversation) found.getAdapter().getItem(0)).getTargetName());
        ((EditText) search.findViewById(R.id.search_editText)).setText("赵");
        // A name that matches nothing must show the empty view's text.
        assertEquals("无结果", ((TextView) search.findViewById(R.id.empty_friend_search)).getText().toString());
    }

    /** An app's message box: its row has the box's name and opens the box's chat (全部已读). */
    @Test
    public void aMessageBoxOpensItsOwnChat() {
        // The box message at t + 5 is older than all three chats, so its row lands at position 2,
        // below u:3 at t + 30 and u:2 at t + 10.
        MsgTestData.addChat("b:7", "u:1", "选课通知", t + 5);
        MessageFragment list = openList();
        SwipeRecyclerView recycler = list.getView().findViewById(R.id.msg_recy);
        assertTrue(row(recycler, 2), row(recycler, 2).startsWith("教务通知|选课通知"));
        recycler.getLayoutManager().findViewByPosition(2).performClick();
        // Two hops: the row's click starts one activity, and that one must in turn start
        // DialogPersonActivity.
        Activity chat = host.next(host.next(list.getActivity(), 2000), 2000);
        assertTrue(String.valueOf(chat), chat instanceof DialogPersonActivity);
        TextView readAll = chat.findViewById(R.id.right_actionbar_text_base);
        // The right action text shows up only after the chat has loaded, so it is polled for up to
        // 5 s.
        assertTrue(AppHost.waitFor(() -> readAll.isShown() && "全部已读".equals(readAll.getText().toString()), 5000));
    }
}
