/*
 * Tests that the messages tab of the main screen holds a tabbed centre with messages and contacts
 * fragments, where only the selected one is visible. The add-friend button starts the
 * friend-adding screen. The same centre also opens as its own activity from the home toolbar, and
 * its back button finishes it.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.MainActivity;
import com.minonix.iportal.R;
import com.minonix.iportal.msg.friend.MsgFriendsAddActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messages tab is the message centre, messages and contacts side by side. */
@RunWith(RobolectricTestRunner.class)
public class MsgCentreTest {

    @Test
    public void twoTabsAndAddFriend() {
        AppHost host = new AppHost();
        AppHost.login("zhangsan", "123456");
        Activity main = host.launch(MainActivity.class);
        // The centre fragment exists only after the "消息" tab of the main tab bar is clicked.
        MsgTestData.click(main.findViewById(R.id.main_tab_bar), "消息");
        MsgMainFragment centre = MsgTestData.fragment(main, MsgMainFragment.class);
        View tabs = centre.getView().findViewById(R.id.tl_1);
        MessageFragment messages = MsgTestData.fragment(main, MessageFragment.class);
        // The messages fragment is the one shown first.
        assertTrue(messages.isVisible());

        // Switching tabs toggles visibility both ways, so each fragment is checked as shown and as
        // hidden.
        assertTrue(MsgTestData.click(tabs, "联系人"));
        ContactsFragment contacts = MsgTestData.fragment(main, ContactsFragment.class);
        assertNotNull(contacts);
        assertTrue(contacts.isVisible());
        assertFalse(messages.isVisible());
        assertTrue(MsgTestData.click(tabs, "消息"));
        assertTrue(messages.isVisible());
        assertFalse(contacts.isVisible());

        centre.getView().findViewById(R.id.add_friend).performClick();
        // getNextStartedActivity takes the intent the button started, without launching the
        // screen.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MsgFriendsAddActivity.class.getName(), started.getComponent().getClassName());
    }

    /** The home toolbar's message icon opens the same centre as a screen of its own. */
    @Test
    public void fromHomeToolbar() {
        AppHost host = new AppHost();
        AppHost.login("zhangsan", "123456");
        Activity main = host.launch(MainActivity.class);
        // The toolbar icon starts a separate MsgMainActivity. host.next then hands back that
        // started screen.
        main.findViewById(R.id.shiep_msg).performClick();
        Activity centre = host.next(main, 2000);
        assertEquals(MsgMainActivity.class, centre.getClass());
        assertTrue(MsgTestData.fragment(centre, MessageFragment.class).isVisible());
        assertTrue(MsgTestData.click(centre.findViewById(R.id.tl_1), "联系人"));
        assertTrue(MsgTestData.fragment(centre, ContactsFragment.class).isVisible());
        centre.findViewById(R.id.back).performClick();
        // The back button finishes the activity itself rather than only popping a fragment.
        assertTrue(centre.isFinishing());
    }
}
