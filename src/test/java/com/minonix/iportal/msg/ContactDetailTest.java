/*
 * Tests the friend search and the contact detail screen. setUp signs in and calls
 * MsgTestData.ensureFriend with the remark 小王. It then reloads friends through FriendUtil and
 * waits for initDone, so the search has local friends to match. One test follows a search through
 * to the detail and checks name, remark, department and head picture. The other opens a detail
 * directly and clicks its phone and mail rows.
 */
package com.minonix.iportal.msg;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.minonix.iportal.AppHost;
import com.minonix.iportal.R;
import com.minonix.iportal.mine.CallMsgPopupWindow;
import com.minonix.iportal.util.FriendUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching friends and a friend's detail rows (call, mail). */
@RunWith(RobolectricTestRunner.class)
public class ContactDetailTest {
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        AppHost.login("zhangsan", "123456");
        MsgTestData.ensureFriend(1, 3, 101, "小王");
        // initDone is static, so it is cleared before the reload; otherwise the wait could pass on
        // an earlier test's load.
        FriendUtil.initDone = false;
        FriendUtil.initFriendFomeNet(RuntimeEnvironment.getApplication());
        assertTrue(AppHost.waitFor(() -> FriendUtil.initDone, 5000));
    }

    @Test
    public void searchFindsTheFriendAndOpensTheDetail() {
        Activity search = host.launch(MsgContactsSearchActivity.class);
        ((EditText) search.findViewById(R.id.search_editText)).setText("王");
        // The more-friends entry opens the full friend result list for the typed text, which must
        // hold exactly one match.
        search.findViewById(R.id.search_more_friends).performClick();
        Activity friends = host.next(search, 2000);
        assertTrue(friends instanceof MsgFriendsSearchActivity);
        ListView list = friends.findViewById(R.id.friend_search_listview);
        assertEquals(1, list.getAdapter().getCount());
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        Activity detail = host.next(friends, 2000);
        assertTrue(detail instanceof ContactUserDetailActivity);
        assertTrue(AppHost.waitFor(() -> ((TextView) detail.findViewById(R.id.contact_detail_org)).length() > 0, 5000));
        String shown = AppHost.describe(detail);
        assertTrue(shown, shown.contains("[王五]") && shown.contains("备注：小王") && shown.contains("外国语学院"));
        ImageView head = detail.findViewById(R.id.contact_detail_head);
        // The head starts as the user placeholder, and the wait ends when a loaded picture
        // replaces it.
        assertTrue(AppHost.waitFor(() -> shadowOf(head.getDrawable()).getCreatedFromResId() != R.drawable.user, 10000));

        ((EditText) friends.findViewById(R.id.search_editText)).setText("赵");
        assertEquals("无结果", ((TextView) friends.findViewById(R.id.empty_friend_search)).getText().toString());
    }

    @Test
    public void phoneRowOffersCallsAndMailRowAMailer() {
        // The detail is opened directly for user id 2 with fromType "user", without going through
        // the search.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactUserDetailActivity.class);
        intent.putExtra("fromType", "user");
        intent.putExtra("userName", "李四");
        intent.putExtra("user", 2L);
        Activity detail = host.launch(ContactUserDetailActivity.class, intent);
        ListView rows = detail.findViewById(R.id.contact_detail_listview);
        assertTrue(AppHost.waitFor(() -> ((TextView) detail.findViewById(R.id.contact_detail_org)).length() > 0, 5000));
        shadowOf(rows).populateItems();
        // Row 0 is the phone row: it must open CallMsgPopupWindow in callMsg mode with the user's
        // number.
        rows.getChildAt(0).findViewById(R.id.contactdetail_layout).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(CallMsgPopupWindow.class.getName(), call.getComponent().getClassName());
        assertEquals("callMsg", call.getStringExtra("type"));
        assertEquals("13800000002", call.getStringExtra("phoneNum"));

        rows.getChildAt(1).findViewById(R.id.contactdetail_layout).performClick();
        // Row 1 is the mail row, and with no mail app available it must show a toast instead of
        // starting one.
        assertEquals("请先安装邮件客户端", ShadowToast.getTextOfLatestToast());
    }
}
