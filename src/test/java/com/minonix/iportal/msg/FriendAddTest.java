/*
 * Exercises the add-friend search as user 3 against the server's store. A person who is not yet a
 * friend is found by name, confirmed with a remark and saved on the server; a person who already
 * is a friend gets a toast and no confirm screen. setUp first deletes any server record of 3
 * befriending 2 and makes sure 3 has 1 as a friend with group -1 and no remark. This way both
 * tests start from the same state whatever ran before.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;
import com.minonix.iportal.msg.friend.MsgFriendsAddConfirmActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a friend found by name (the message centre's add button). */
@RunWith(RobolectricTestRunner.class)
public class FriendAddTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("wangwu", "654321");
        // Holding the store's lock keeps the lookup and the delete on one consistent view of the
        // shared store.
        synchronized (AppHost.server().getStore()) {
            if (MsgTestData.serverFriend(3, 2) != null) {
                AppHost.server().getStore().delete("friends", "id", MsgTestData.serverFriend(3, 2).get("id"));
            }
        }
        MsgTestData.ensureFriend(3, 1, -1, "");
    }

    /**
     * Types the name and presses the title's right action to search, then waits up to 5 s for
     * exactly one hit. populateItems builds the row views so that performItemClick has a child to
     * click.
     */
    private ListView find(Activity add, String name) {
        ((EditText) add.findViewById(R.id.friend_add_keyword)).setText(name);
        add.findViewById(R.id.title_rightTv).performClick();
        ListView list = add.findViewById(R.id.friend_add_listview);
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        shadowOf(list).populateItems();
        return list;
    }

    @Test
    public void aPersonFoundIsAddedWithARemark() {
        Activity add = host.launch(MsgFriendsAddActivity.class);
        // Precondition left by setUp: user 3 has no friend record for 2 yet.
        assertNull(MsgTestData.serverFriend(3, 2));
        shadowOf(find(add, "李")).performItemClick(0);
        Activity confirm = host.next(add, 5000);
        assertTrue(confirm instanceof MsgFriendsAddConfirmActivity);
        ((EditText) confirm.findViewById(R.id.friend_confirm_remark)).setText("小李");
        confirm.findViewById(R.id.title_rightTv).performClick();
        assertTrue(AppHost.waitFor(confirm::isFinishing, 5000));
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        // The server record holds the remark typed on the confirm screen and group -1.
        assertEquals("小李", MsgTestData.serverFriend(3, 2).getString("noteName"));
        assertEquals(-1, MsgTestData.serverFriend(3, 2).getLongValue("groupId"));
    }

    @Test
    public void aFriendAlreadyIsNotAddedAgain() {
        Activity add = host.launch(MsgFriendsAddActivity.class);
        shadowOf(find(add, "张")).performItemClick(0);
        assertTrue(AppHost.waitFor(() -> "你们已经是好友".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // No activity may have been started, so the confirm screen was never opened for an
        // existing friend.
        assertNull(shadowOf(add).getNextStartedActivity());
    }
}
