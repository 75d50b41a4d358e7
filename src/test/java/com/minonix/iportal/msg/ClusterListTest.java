/*
 * Signs in, opens MsgClusterActivity and waits until its list shows the account's single group. It
 * then checks that the group's name appears and that three members are stored in the local
 * database under boxId "1".
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.widget.ListView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.db.DBHelper;
import com.minonix.iportal.msg.cluster.MsgClusterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's groups (the contacts tab's group entry), stored with their members. */
@RunWith(RobolectricTestRunner.class)
public class ClusterListTest {

    @Test
    public void listsTheGroupsTheUserIsIn() throws Exception {
        AppHost host = new AppHost();
        AppHost.login("zhangsan", "123456");
        Activity clusters = host.launch(MsgClusterActivity.class);
        ListView list = clusters.findViewById(R.id.cluster_listview);
        // The list fills after launch, so its count is polled for up to 5000 ms.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 1, 5000));
        // populateItems builds the row views, which makes their text searchable.
        shadowOf(list).populateItems();
        assertTrue(shadowOf(list).findIndexOfItemContainingText("计算机学院群") >= 0);
        assertEquals(3, DBHelper.getInstance(clusters).getClusterMemberDao().queryForEq("boxId", "1").size());
    }
}
