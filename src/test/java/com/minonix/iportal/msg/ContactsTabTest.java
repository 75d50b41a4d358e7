/*
 * Drives the contacts tab of the message centre inside MainActivity. The open helper taps the
 * message tab, then the contacts tab in the centre's tab strip, and returns the ContactsFragment.
 * The tests check the friend groups and their counts, opening a friend's detail and the directory,
 * and the group-message entry for an account with a sending role. They also check that the friend
 * search finds only the signed-in user's friends after another account has stored its own on the
 * phone. Test data comes from MsgTestData and AppHost's server.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.app.contact.ContactActivity;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.groupmsg.GroupMsgActivity;
import com.minonix.iportal.service.LoginService;
import com.minonix.iportal.util.FriendUtil;
import com.minonix.iportal.util.SeuMobileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The contacts tab of the message centre. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTabTest {
    private AppHost host;

    /**
     * The order matters: MsgMainFragment must exist before its tab strip tl_1 can be clicked.
     */
    private ContactsFragment open(Activity main) {
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        MsgMainFragment centre = MsgTestData.fragment(main, MsgMainFragment.class);
        MsgTestData.click(centre.getView().findViewById(R.id.tl_1), "联系人");
        return MsgTestData.fragment(main, ContactsFragment.class);
    }

    /**
     * Joins each group's name and count as "name count;", so two groups give "我的好友 1;同学 1;". That
     * lets the whole order be asserted as one string.
     */
    private static String groups(ExpandableListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // Group views are built straight from the adapter with no parent, so the text does not
            // depend on which rows the list has laid out.
            View row = adapter.getGroupView(i, false, null, null);
            sb.append(((TextView) row.findViewById(R.id.groupName)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.group_count)).getText()).append(';');
        }
        return sb.toString();
    }

    /** Friends by group, the system groups first and last; a friend opens the detail; the directory. */
    @Test
    public void friendsGrouped() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
        MsgTestData.ensureFriend(1, 2, -1, "");
        // Two friends are ensured, and the returned id of the second is kept to check the detail's
        // user extra.
        long wangwu = MsgTestData.ensureFriend(1, 3, 101, "小王");
        Activity main = host.launch(MainActivity.class);
        ContactsFragment contacts = open(main);
        ExpandableListView list = contacts.getView().findViewById(R.id.listView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The wait ends only when four groups exist and 同学 already counts its friend, so the full
        // comparison below is not run against a partly loaded list.
        assertTrue(AppHost.waitFor(() -> adapter.getGroupCount() == 4 && groups(adapter).contains("同学 1"), 5000));
        assertEquals("我的好友 1;同学 1;老师 0;黑名单 0;", groups(adapter));

        // the group 同学 opens; its friend shows the remark and opens the friend's detail
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.performItemClick(list.getChildAt(1), 1, adapter.getGroupId(1));
        assertTrue(list.isGroupExpanded(1));
        // The child row is built from the adapter and clicked through its remark text.
        View friend = adapter.getChildView(1, 0, true, null, list);
        assertTrue(MsgTestData.click(friend, "小王"));
        Activity detail = host.next(main, 2000);
        assertEquals(ContactUserDetailActivity.class, detail.getClass());
        assertEquals("friend", detail.getIntent().getStringExtra("fromType"));
        // The detail must be opened as a friend, with the friend's id as the user extra.
        assertEquals(wangwu, detail.getIntent().getLongExtra("user", 0));

        // conncat_top must open the directory screen.
        contacts.getView().findViewById(R.id.conncat_top).performClick();
        assertEquals(ContactActivity.class, host.next(main, 2000).getClass());
    }

    /** A user with a sending role gets the group-message entry, which opens the history. */
    @Test
    public void groupMessageEntryForARole() {
        host = new AppHost();
        AppHost.login("lisi", "123456");
        Activity main = host.launch(MainActivity.class);
        View entry = open(main).getView().findViewById(R.id.group_msg_top);
        // The entry's visibility is polled, since it may only become visible some time after
        // launch.
        assertTrue(AppHost.waitFor(() -> entry.getVisibility() == View.VISIBLE, 5000));
        entry.performClick();
        assertEquals(GroupMsgActivity.class, host.next(main, 2000).getClass());
    }

    /** The friend search (联系人 → search → 更多好友) lists the user's own friends, not those of another account. */
    @Test
    public void friendSearchKeepsToTheUsersFriends() throws Exception {
        host = new AppHost();
        AppHost.login("wangwu", "654321");
        // The other account's friends are loaded first, and the wait passes once friends owned by
        // user 3 are stored on the phone.
        FriendUtil.initFriendFomeNet(RuntimeEnvironment.getApplication());
        // wangwu's friend 张三 is stored on the phone
        assertTrue(AppHost.waitFor(() -> {
            try {
                return !DBHelper.getInstance(RuntimeEnvironment.getApplication()).getFriendDao().queryForEq("ownerId", 3L).isEmpty();
            } catch (Exception e) {
                return false;
            }
        }, 5000));
        // The test user then signs in through LoginService, and the wait confirms the current user
        // id has switched to 1.
        LoginService.getInstance().login("zhangsan", "123456", null);
        assertTrue(AppHost.waitFor(() -> SeuMobileUtil.getCurrentUserId() == 1, 10000));
        Activity main = host.launch(MainActivity.class);
        open(main).getView().findViewById(R.id.search_layout).performClick();
        Activity search = host.next(main, 2000);
        ((EditText) search.findViewById(R.id.search_editText)).setText("张");
        search.findViewById(R.id.search_more_friends).performClick();
        Activity friends = host.next(search, 2000);
        assertTrue(friends instanceof MsgFriendsSearchActivity);
        // Searching a name that belongs to the other account's friend must give 无结果, even though
        // that friend's row is still in the local database.
        assertEquals("无结果", ((TextView) friends.findViewById(R.id.empty_friend_search)).getText().toString());
    }
}
